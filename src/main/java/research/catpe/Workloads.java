/*
 * Compiles typed descriptions of FIR filter banks and decision forests into a JSON expression tree
 * made of nested lists, each led by an operator name. Static parameter names are recorded in the
 * order the compilers first meet them. compilation serializes the parameters, input count and
 * body, then passes the result to Spec.parse. Compilation.staticArguments turns named values into
 * a positional array in that same order. fir and forest build fixtures that pair a compiled source
 * and concrete parameter values with a plain Java lambda that computes the expected result
 * directly.
 */
package research.catpe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToLongFunction;

/**
 * Typed workload compilers. Users describe the workload; generated strings are internal encodings.
 */
public final class Workloads {
  /**
   * One shared mapper, used only to serialize Document in compilation.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  private Workloads() {}

  public enum Symmetry { SYMMETRIC, ANTISYMMETRIC }

  public record FirSpec(int taps, List<Symmetry> bank) {
    public FirSpec {
      // Copying before the emptiness check means the check sees the stored list; List.copyOf also
      // rejects null elements.
      bank = List.copyOf(bank);
      if (taps < 2 || bank.isEmpty()) throw new IllegalArgumentException("FIR needs at least two taps and one filter");
    }
  }

  public record Feature(int left, int right) {}

  public sealed interface Tree permits Leaf, Split {}

  public record Leaf() implements Tree {}

  /**
   * feature indexes ForestSpec.features, not the inputs; TreeCompiler checks it against the
   * feature count.
   */
  public record Split(int feature, Tree lower, Tree upper) implements Tree {
    public Split {
      Objects.requireNonNull(lower, "lower subtree");
      Objects.requireNonNull(upper, "upper subtree");
    }
  }

  public record ForestSpec(int inputs, List<Feature> features, List<Tree> trees) {
    public ForestSpec {
      features = List.copyOf(features);
      trees = List.copyOf(trees);
      if (inputs < 1 || trees.isEmpty()) throw new IllegalArgumentException("forest needs at least one input and one tree");
      for (Feature feature : features) {
        // Each feature's left and right must lie in [0, inputs), or an IndexOutOfBoundsException
        // is thrown.
        Objects.checkIndex(feature.left(), inputs);
        Objects.checkIndex(feature.right(), inputs);
      }
    }
  }

  /** Generated source plus the complete static-parameter order it expects. */
  public static final class Compilation {
    private final String source;
    private final List<String> parameters;
    private final int bankSize;

    private Compilation(String source, List<String> parameters, int bankSize) {
      this.source = source;
      this.parameters = List.copyOf(parameters);
      this.bankSize = bankSize;
    }

    public String source() { return source; }

    public List<String> parameters() { return parameters; }

    /**
     * The size check plus the per-name lookup require exactly the declared names: a map with one
     * name swapped for a stray key has the right size but fails as missing.
     */
    public long[] staticArguments(Map<String, Long> values) {
      if (values.size() != parameters.size()) {
        throw new IllegalArgumentException("expected exactly these static parameters: " + parameters);
      }
      long[] arguments = new long[parameters.size()];
      for (int i = 0; i < arguments.length; i++) {
        String name = parameters.get(i);
        Long value = values.get(name);
        if (value == null) throw new IllegalArgumentException("missing static parameter: " + name);
        arguments[i] = value;
      }
      // Position 0 holds "bank" for FIR compilations, while forests pass bankSize 0 to skip this
      // check. With two filters, bank must be 0 or 1.
      if (bankSize > 0 && (arguments[0] < 0 || arguments[0] >= bankSize)) {
        throw new IllegalArgumentException("filter bank index out of range: " + arguments[0]);
      }
      return arguments;
    }
  }

  public record Fixture(
      String source,
      long[] statics,
      long[] exampleInputs,
      ToLongFunction<long[]> oracle) {
    public Fixture {
      // Arrays are cloned on the way in and again by each accessor, so callers never share the
      // stored copies.
      statics = statics.clone();
      exampleInputs = exampleInputs.clone();
    }

    public long[] statics() { return statics.clone(); }

    public long[] exampleInputs() { return exampleInputs.clone(); }
  }

  public static Compilation compileFir(FirSpec specification) {
    List<String> parameters = new ArrayList<>();
    parameters.add("bank");
    List<Object> filters = new ArrayList<>();
    int taps = specification.taps();
    requireInputs(taps);
    // Counts "bank" plus one coefficient per input pair in every filter; centre coefficients are
    // checked after each filter instead.
    checkBudget(1 + (long) specification.bank().size() * (taps / 2));
    for (int filter = 0; filter < specification.bank().size(); filter++) {
      Symmetry symmetry = specification.bank().get(filter);
      List<Object> terms = new ArrayList<>();
      for (int i = 0; i < taps / 2; i++) {
        String coefficient = coefficient(filter, i);
        parameters.add(coefficient);
        String operation = symmetry == Symmetry.SYMMETRIC ? "add" : "sub";
        // Pairs mirrored inputs, e.g. with 5 taps, i=1 joins input 1 with input 3; antisymmetric
        // filters subtract the pair.
        Object pair = op(operation, input(i), input(taps - 1 - i));
        terms.add(weighted(coefficient, pair));
      }
      // Only symmetric filters with an odd tap count get a weighted centre input.
      if (taps % 2 != 0 && symmetry == Symmetry.SYMMETRIC) {
        String center = coefficient(filter, taps / 2);
        parameters.add(center);
        terms.add(weighted(center, input(taps / 2)));
      }
      checkBudget(parameters.size());
      filters.add(sum(terms, 0, terms.size()));
    }
    Object result = 0L;
    // Built from the last filter backwards so filter 0 is the outermost test, e.g. two filters
    // give if(bank==0, f0, if(bank==1, f1, 0)).
    for (int filter = filters.size() - 1; filter >= 0; filter--) {
      result = op("if", op("eq", param("bank"), (long) filter), filters.get(filter), result);
    }
    return compilation(parameters, taps, result, filters.size());
  }

  public static Compilation compileForest(ForestSpec specification) {
    List<String> parameters = new ArrayList<>();
    List<Feature> features = specification.features();
    requireInputs(specification.inputs());
    // Counts two parameters per feature and one active flag per tree; cuts and leaves are counted
    // one at a time in TreeCompiler.parameter.
    checkBudget(2L * features.size() + specification.trees().size());
    for (int i = 0; i < features.size(); i++) {
      parameters.add(featureName(i) + "_scale");
      parameters.add(featureName(i) + "_bias");
    }
    List<Object> trees = new ArrayList<>();
    for (int i = 0; i < specification.trees().size(); i++) {
      String active = treeName(i) + "_active";
      parameters.add(active);
      checkBudget(parameters.size());
      // The compiler appends to the shared list, so tree order fixes where each tree's cuts and
      // leaves sit in the argument array.
      TreeCompiler compiler = new TreeCompiler(treeName(i), features.size(), parameters);
      Object body = compiler.lower(specification.trees().get(i));
      // An active value of 0 makes the whole tree contribute 0.
      trees.add(op("if", op("eq", param(active), 0L), 0L, body));
    }
    Object result = sum(trees, 0, trees.size());
    // Wrapping from the last feature backwards makes f0 the outermost let. Every feature reads
    // only inputs, computing input[left] + scale*input[right] + bias.
    for (int i = features.size() - 1; i >= 0; i--) {
      Feature feature = features.get(i);
      String name = featureName(i);
      Object scaled = op("mul", param(name + "_scale"), input(feature.right()));
      Object biased = op("add", op("add", input(feature.left()), scaled), param(name + "_bias"));
      result = op("let", name, biased, result);
    }
    return compilation(parameters, specification.inputs(), result, 0);
  }

  public static Fixture fir(int taps) { return fir(taps, 0); }

  /**
   * Uses a two-filter bank, symmetric then antisymmetric, and expands the chosen filter into a
   * full tap vector for the lambda's dot product.
   */
  public static Fixture fir(int taps, int selectedBank) {
    FirSpec spec = new FirSpec(taps, List.of(Symmetry.SYMMETRIC, Symmetry.ANTISYMMETRIC));
    Compilation compilation = compileFir(spec);
    Map<String, Long> values = new LinkedHashMap<>();
    values.put("bank", (long) selectedBank);
    long[] expanded = new long[taps];
    long[] example = new long[taps];
    // Example inputs are -13, -6, 1, 8 and so on.
    for (int i = 0; i < taps; i++) example[i] = 7L * i - 13;
    for (int bank = 0; bank < spec.bank().size(); bank++) {
      for (int i = 0; i < taps / 2; i++) {
        // Every i with i%4==1 gets 0, which exercises weighted's zero branch. For example, bank 1
        // with i=0 gives 2*1-3 = -1.
        long coefficient = i % 4 == 1 ? 0 : 2L * (i + bank) - 3;
        values.put(coefficient(bank, i), coefficient);
        if (bank == selectedBank) {
          expanded[i] = coefficient;
          // Symmetric filters copy the coefficient to the mirrored tap; antisymmetric filters
          // negate it.
          expanded[taps - 1 - i] = bank == 0 ? coefficient : -coefficient;
        }
      }
    }
    // Only bank 0 is symmetric, so only it has a centre parameter.
    if (taps % 2 != 0) {
      values.put(coefficient(0, taps / 2), 5L);
      if (selectedBank == 0) expanded[taps / 2] = 5;
    }
    // staticArguments also rejects a selectedBank outside 0..1.
    return new Fixture(compilation.source(), compilation.staticArguments(values), example, input -> {
      requireArity(input, expanded.length);
      long result = 0;
      for (int i = 0; i < expanded.length; i++) result += expanded[i] * input[i];
      return result;
    });
  }

  public static Fixture forest() {
    Leaf leaf = new Leaf();
    ForestSpec spec = new ForestSpec(4, List.of(new Feature(0, 1), new Feature(1, 2), new Feature(3, 0)), List.of(
        new Split(0, new Split(1, leaf, leaf), leaf),
        new Split(1, leaf, new Split(2, leaf, leaf)),
        new Split(2, new Split(0, leaf, leaf), leaf),
        new Split(0, leaf, new Split(1, leaf, leaf))));
    Compilation compilation = compileForest(spec);
    Map<String, Long> parameters = new LinkedHashMap<>();
    parameters.put("f0_scale", 2L);
    parameters.put("f0_bias", -3L);
    parameters.put("f1_scale", -1L);
    parameters.put("f1_bias", 4L);
    parameters.put("f2_scale", 3L);
    parameters.put("f2_bias", 0L);
    // Arguments are active, cut0, cut1, leaf0, leaf1, leaf2, in the preorder TreeCompiler assigns.
    // For tree 0, cut0 tests f0, cut1 tests f1, leaves 0 and 1 hang under the lower branch and
    // leaf 2 under the upper. Tree 2 is inactive, which is why the lambda has no third term.
    model(parameters, 0, 1, -6, 7, 11, -5, 19);
    model(parameters, 1, 1, -2, 9, 23, -13, 31);
    model(parameters, 2, 0, 17, 8, -101, 103, -107);
    model(parameters, 3, -1, 21, 8, 37, 41, -17);
    return new Fixture(compilation.source(), compilation.staticArguments(parameters),
        new long[] {7, -4, 2, -1}, input -> {
          requireArity(input, 4);
          // a, b and c mirror f0, f1 and f2. For the example inputs {7,-4,2,-1}: a=-4, b=-2, c=20.
          // So first=19, second=31 (because -2 is not below -2 and c is not below 9), fourth=37,
          // giving a total of 87.
          long a = input[0] + 2 * input[1] - 3;
          long b = input[1] - input[2] + 4;
          long c = input[3] + 3 * input[0];
          long first = a < -6 ? (b < 7 ? 11 : -5) : 19;
          long second = b < -2 ? 23 : (c < 9 ? -13 : 31);
          long fourth = a < 21 ? 37 : (b < 8 ? 41 : -17);
          return first + second + fourth;
        });
  }

  /**
   * Names must match TreeCompiler's prefix_cutN and prefix_leafN, and this covers trees with
   * exactly two splits and three leaves.
   */
  private static void model(Map<String, Long> values, int index, long active, long cut0, long cut1,
      long leaf0, long leaf1, long leaf2) {
    String prefix = treeName(index);
    values.put(prefix + "_active", active);
    values.put(prefix + "_cut0", cut0);
    values.put(prefix + "_cut1", cut1);
    values.put(prefix + "_leaf0", leaf0);
    values.put(prefix + "_leaf1", leaf1);
    values.put(prefix + "_leaf2", leaf2);
  }

  private static void requireArity(long[] inputs, int expected) {
    if (inputs.length != expected) throw new IllegalArgumentException("expected " + expected + " inputs");
  }

  private static void requireInputs(int inputs) {
    if (inputs > Spec.MAX_ARITY) throw new IllegalArgumentException("too many input ports: " + inputs);
  }

  private static void checkBudget(long parameters) {
    // The limit covers the total count of static parameters, including bank, scales, biases,
    // flags, cuts and leaves.
    if (parameters > Spec.MAX_ARITY) {
      throw new IllegalArgumentException("generated specification exceeds " + Spec.MAX_ARITY + " static parameters");
    }
  }

  private static String coefficient(int filter, int index) {
    return "b" + filter + "_c" + index;
  }

  private static String featureName(int index) {
    return "f" + index;
  }

  private static String treeName(int index) {
    return "t" + index;
  }

  private static Object weighted(String coefficient, Object input) {
    // A zero coefficient yields 0 without evaluating the multiply.
    return op("if", op("eq", param(coefficient), 0L), 0L, op("mul", param(coefficient), input));
  }

  /**
   * Splits the range in halves so nesting depth grows logarithmically, e.g. 5 terms become add(sum
   * of 2, sum of 3).
   */
  private static Object sum(List<Object> terms, int start, int end) {
    return switch (end - start) {
      case 0 -> 0L;
      case 1 -> terms.get(start);
      default -> {
        int middle = start + (end - start) / 2;
        yield op("add", sum(terms, start, middle), sum(terms, middle, end));
      }
    };
  }

  private static List<Object> input(int index) { return op("input", index); }

  private static List<Object> param(String name) { return op("param", name); }

  /**
   * List.of rejects null operands.
   */
  private static List<Object> op(Object... terms) { return List.of(terms); }

  private static Compilation compilation(List<String> params, int inputs, Object body, int bankSize) {
    try {
      String source = JSON.writeValueAsString(new Document(params, inputs, body));
      // Any exception from Spec.parse propagates, so no Compilation is returned for source it
      // refuses.
      Spec.parse(source);
      return new Compilation(source, params, bankSize);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("could not encode generated program", e);
    }
  }

  /**
   * The JSON field names follow these components: params, inputs and body.
   */
  private record Document(List<String> params, int inputs, Object body) {}

  /**
   * One instance per tree, so the cut and leaf counters restart at 0 for each tree.
   */
  private static final class TreeCompiler {
    private final String prefix;
    private final int features;
    private final List<String> parameters;
    private int cut;
    private int leaf;

    private TreeCompiler(String prefix, int features, List<String> parameters) {
      this.prefix = prefix;
      this.features = features;
      this.parameters = parameters;
    }

    /**
     * The lower subtree is lowered completely before the upper one, so numbering follows preorder
     * with the lower side first.
     */
    private Object lower(Tree tree) {
      return switch (tree) {
        case Leaf ignored -> parameter(prefix + "_leaf" + leaf++);
        case Split split -> {
          Objects.checkIndex(split.feature(), features);
          Object threshold = parameter(prefix + "_cut" + cut++);
          String feature = featureName(split.feature());
          // Compares the let-bound feature value, taking the lower branch when it is strictly
          // below the threshold.
          Object condition = op("lt", op("local", feature), threshold);
          yield op("if", condition, lower(split.lower()), lower(split.upper()));
        }
      };
    }

    private Object parameter(String name) {
      // Checks the budget before appending, so the list never exceeds 256 names.
      checkBudget(parameters.size() + 1L);
      parameters.add(name);
      return param(name);
    }
  }
}
