/*
 * Parses a JSON program description into a typed expression tree and rejects anything outside a
 * fixed grammar with an IllegalArgumentException whose message begins with a JSON path to the bad
 * value. parse first checks the top-level fields. It then builds a map from parameter names to
 * their positions and reads the input count and the scalar type. Finally it hands these to a
 * Reader, which walks the body recursively: it counts nodes and depth, resolves names to slots and
 * checks operand types. All mutable parsing state lives in the per-call Reader.
 */
package research.catpe;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class Spec {
    public enum Type { I64, F64, BOOL }

    public enum Op {
        CONST, INPUT, PARAM, ADD, SUB, MUL, EQ, LT, IF, LET, LOCAL
    }

    /**
     * Checked on the raw string before Jackson sees it, so oversized text is rejected without
     * being tokenized.
     */
    private static final int MAX_SOURCE_CHARS = 1_048_576;
    /**
     * Counted in expression levels: the body is at depth 1 and each operand adds one.
     */
    static final int MAX_DEPTH = 96;
    /**
     * Counts every expression visited by one Reader across the whole body, including literals and
     * leaves.
     */
    private static final int MAX_NODES = 10_000;
    /**
     * Caps both the parameter list length and the largest allowed input count, so inputs may be 0
     * through MAX_ARITY.
     */
    static final int MAX_ARITY = 256;
    private static final Set<String> PROGRAM_FIELDS = Set.of("params", "inputs", "body", "scalar");
    /**
     * Identifiers are 1 to 64 characters, so 'x1' and '_tmp' pass but '1x' does not.
     */
    private static final Pattern IDENTIFIER =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");
    /**
     * Duplicate keys, content after the root value, over-long strings or numbers, and over-deep
     * nesting are rejected by the parser itself. The nesting limit sits a little above MAX_DEPTH
     * to allow for the program object that encloses the body.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper(JsonFactory.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .streamReadConstraints(StreamReadConstraints.builder()
                    .maxNestingDepth(MAX_DEPTH + 2)
                    .maxStringLength(256)
                    .maxNumberLength(32)
                    .build())
            .build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    // F64 literals are stored as their raw IEEE 754 bits; BOOL literals as 0 or 1.
    public record Expr(Op op, Type type, long literal, int slot, List<Expr> args) {
        /**
         * slot is a position in the inputs, the parameters or the local table, depending on op,
         * and -1 where unused; args is copied so the tree cannot be changed through the caller's
         * list.
         */
        public Expr { args = List.copyOf(args); }
    }

    public record Program(List<String> params, int inputs, Expr body, Type scalar) {
        /**
         * params keeps declaration order, so the name at index i is the one whose PARAM nodes
         * carry slot i.
         */
        public Program { params = List.copyOf(params); }

        /**
         * Defaults the scalar type to I64.
         */
        public Program(List<String> params, int inputs, Expr body) {
            this(params, inputs, body, Type.I64);
        }
    }

    private Spec() {}

    /**
     * The returned body always has the program's scalar type. Any violation throws
     * IllegalArgumentException with a path prefix such as '$.body[2][1]'.
     */
    public static Program parse(String json) {
        if (json == null || json.length() > MAX_SOURCE_CHARS) {
            throw invalid("$", "expected JSON text of at most " + MAX_SOURCE_CHARS + " characters");
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(json);
        } catch (JsonProcessingException exception) {
            throw invalid("$", "invalid JSON: " + exception.getOriginalMessage());
        }
        // A root that is an array, a scalar or null is rejected here.
        if (root == null || !root.isObject()) {
            throw invalid("$", "expected a program object");
        }
        // Every field name is checked before any value is read, so a misspelt field fails rather
        // than being ignored.
        Iterator<String> fields = root.fieldNames();
        while (fields.hasNext()) {
            String field = fields.next();
            if (!PROGRAM_FIELDS.contains(field)) {
                throw invalid("$." + field, "unknown program field");
            }
        }
        JsonNode paramsNode = root.get("params");
        // params is required even when empty.
        if (paramsNode == null || !paramsNode.isArray() || paramsNode.size() > MAX_ARITY) {
            throw invalid("$.params", "expected an array of at most " + MAX_ARITY + " parameter names");
        }
        LinkedHashMap<String, Integer> parameters = new LinkedHashMap<>();
        for (int i = 0; i < paramsNode.size(); i++) {
            String path = "$.params[" + i + "]";
            String name = identifier(paramsNode.get(i), path);
            // The map value is the array position, which later becomes the PARAM slot; for
            // ['a','b','a'], putIfAbsent returns 0 at the third name and parsing fails at
            // $.params[2].
            if (parameters.putIfAbsent(name, i) != null) {
                throw invalid(path, "duplicate parameter '" + name + "'");
            }
        }
        // Allows 0 through MAX_ARITY input slots; a missing inputs field fails here because index
        // rejects null.
        int inputs = index(root.get("inputs"), "$.inputs", MAX_ARITY + 1);
        // The scalar type must be known before the Reader starts, because literal parsing and
        // operand checks depend on it.
        Type scalar = scalar(root.get("scalar"));
        Reader reader = new Reader(parameters, inputs, scalar);
        // The body must have the scalar type, so a Boolean-valued body such as ['lt', 1, 2] is
        // rejected.
        Expr body = requireType(reader.expression(root.get("body"), "$.body", 1), scalar, "$.body");
        return new Program(List.copyOf(parameters.keySet()), inputs, body, scalar);
    }

    /**
     * Holds the state for one parse: the node counter, the next fresh local slot and the local
     * names currently in scope.
     */
    private static final class Reader {
        private final Map<String, Integer> parameters;
        private final int inputs;
        private final Type scalar;
        /**
         * Maps each local name in scope to its slot and type; let restores the outer binding on
         * exit, which gives lexical shadowing.
         */
        private final Map<String, Binding> locals = new HashMap<>();
        /**
         * Slots are never reused within a program, so every LET in the tree has a distinct slot.
         */
        private int nextSlot;
        private int nodes;

        Reader(Map<String, Integer> parameters, int inputs, Type scalar) {
            this.parameters = parameters;
            this.inputs = inputs;
            this.scalar = scalar;
        }

        Expr expression(JsonNode node, String path, int depth) {
            // The counter rises before the null check, so even a missing operand counts toward
            // MAX_NODES.
            if (++nodes > MAX_NODES || depth > MAX_DEPTH) {
                throw invalid(path, "program exceeds its expression size or depth limit");
            }
            if (node == null) throw invalid(path, "missing expression");
            if (node.isBoolean()) {
                return new Expr(Op.CONST, Type.BOOL, node.booleanValue() ? 1 : 0, -1, List.of());
            }
            // Boolean literals are accepted under either scalar type. Under i64, a literal such as
            // 1.5 or 2^63 falls through to the final error. Under f64, any JSON number, integral
            // or not, becomes an F64 constant.
            if (scalar == Type.I64 && node.isIntegralNumber() && node.canConvertToLong()) {
                return new Expr(Op.CONST, Type.I64, node.longValue(), -1, List.of());
            }
            if (scalar == Type.F64 && node.isNumber()) {
                double value = node.doubleValue();
                // A literal beyond binary64 range, such as 1e400, converts to infinity and is
                // rejected here.
                if (!Double.isFinite(value)) {
                    throw invalid(path, "floating-point literal must be finite in binary64");
                }
                return new Expr(Op.CONST, Type.F64, Double.doubleToLongBits(value), -1, List.of());
            }
            // An operator is a non-empty array whose first element is a string, with operands from
            // index 1 on.
            if (node.isArray() && !node.isEmpty() && node.get(0).isTextual()) {
                String operator = node.get(0).textValue();
                return switch (operator) {
                    case "input" -> input(node, path);
                    case "param" -> parameter(node, path);
                    case "local" -> local(node, path);
                    case "let" -> let(node, path, depth);
                    case "if" -> conditional(node, path, depth);
                    case "add" -> binary(Op.ADD, scalar, node, path, depth);
                    case "sub" -> binary(Op.SUB, scalar, node, path, depth);
                    case "mul" -> binary(Op.MUL, scalar, node, path, depth);
                    // Comparisons take two operands of the scalar type and yield BOOL, so Booleans
                    // themselves cannot be compared.
                    case "eq" -> binary(Op.EQ, Type.BOOL, node, path, depth);
                    case "lt" -> binary(Op.LT, Type.BOOL, node, path, depth);
                    default -> throw invalid(path + "[0]", "unknown operator '" + operator + "'");
                };
            }
            String number = scalar == Type.I64 ? "a signed 64-bit integer" : "a finite binary64 number";
            throw invalid(path, "expected " + number + ", a Boolean or an operator array");
        }

        private Expr input(JsonNode node, String path) {
            requireArity(node, path, 1);
            // The operand is a literal slot number below the declared input count; with inputs 3,
            // only 0, 1 and 2 are accepted.
            int slot = index(node.get(1), path + "[1]", inputs);
            return new Expr(Op.INPUT, scalar, 0, slot, List.of());
        }

        private Expr parameter(JsonNode node, String path) {
            requireArity(node, path, 1);
            String name = identifier(node.get(1), path + "[1]");
            Integer slot = parameters.get(name);
            if (slot == null) throw invalid(path + "[1]", "unknown parameter '" + name + "'");
            // PARAM and INPUT nodes take the scalar type, so the word supplied for them is read as
            // that type.
            return new Expr(Op.PARAM, scalar, 0, slot, List.of());
        }

        private Expr local(JsonNode node, String path) {
            requireArity(node, path, 1);
            String name = identifier(node.get(1), path + "[1]");
            Binding binding = locals.get(name);
            if (binding == null) throw invalid(path + "[1]", "unbound local '" + name + "'");
            // The type comes from the binding, so a let-bound Boolean stays BOOL at each use.
            return new Expr(Op.LOCAL, binding.type(), 0, binding.slot(), List.of());
        }

        private Expr let(JsonNode node, String path, int depth) {
            requireArity(node, path, 3);
            String name = identifier(node.get(1), path + "[1]");
            // The value is read before the name is bound, so it sees only outer bindings and
            // cannot refer to the name itself.
            Expr value = expression(node.get(2), path + "[2]", depth + 1);
            // Every binding gets a fresh slot; the name is visible only inside the body.
            int slot = nextSlot++;
            Binding previous = locals.put(name, new Binding(slot, value.type()));
            Expr body = expression(node.get(3), path + "[3]", depth + 1);
            // Putting back the outer binding, rather than only removing, means that after an inner
            // let x ends, references to x resolve to the enclosing x again.
            if (previous == null) locals.remove(name);
            else locals.put(name, previous);
            return new Expr(Op.LET, body.type(), 0, slot, List.of(value, body));
        }

        private Expr conditional(JsonNode node, String path, int depth) {
            requireArity(node, path, 3);
            String conditionPath = path + "[1]";
            // The condition must be BOOL. The else branch is checked against the then branch's
            // type, which becomes the type of the if.
            Expr condition = requireType(expression(node.get(1), conditionPath, depth + 1), Type.BOOL, conditionPath);
            Expr yes = expression(node.get(2), path + "[2]", depth + 1);
            String noPath = path + "[3]";
            Expr no = requireType(expression(node.get(3), noPath, depth + 1), yes.type(), noPath);
            return new Expr(Op.IF, yes.type(), 0, -1, List.of(condition, yes, no));
        }

        private Expr binary(Op op, Type result, JsonNode node, String path, int depth) {
            requireArity(node, path, 2);
            String leftPath = path + "[1]";
            String rightPath = path + "[2]";
            // Both operands must have the scalar type, never BOOL, whichever operator is used.
            Expr left = requireType(expression(node.get(1), leftPath, depth + 1), scalar, leftPath);
            Expr right = requireType(expression(node.get(2), rightPath, depth + 1), scalar, rightPath);
            return new Expr(op, result, 0, -1, List.of(left, right));
        }
    }

    private record Binding(int slot, Type type) {}

    private static Type scalar(JsonNode node) {
        // A missing scalar field means I64.
        if (node == null) return Type.I64;
        if (!node.isTextual()) throw invalid("$.scalar", "expected 'i64' or 'f64'");
        return switch (node.textValue()) {
            case "i64" -> Type.I64;
            case "f64" -> Type.F64;
            default -> throw invalid("$.scalar", "expected 'i64' or 'f64'");
        };
    }

    private static Expr requireType(Expr expression, Type type, String path) {
        if (expression.type() != type) {
            throw invalid(path, "expected " + type + ", found " + expression.type());
        }
        return expression;
    }

    private static void requireArity(JsonNode node, String path, int arity) {
        // The operator name is not counted as an operand, so a binary operator needs an array of
        // size 3.
        if (node.size() != arity + 1) {
            throw invalid(path, "operator '" + node.get(0).textValue() + "' expects " + arity + " operand(s)");
        }
    }

    private static int index(JsonNode node, String path, int upperExclusive) {
        // Accepts only an integer within int range in [0, upperExclusive). The zero-bound case
        // gets its own message because its range is empty.
        if (node == null || !node.isIntegralNumber() || !node.canConvertToInt()
                || node.intValue() < 0 || node.intValue() >= upperExclusive) {
            throw invalid(path, upperExclusive == 0
                    ? "no input slots are declared"
                    : "expected an integer from 0 through " + (upperExclusive - 1));
        }
        return node.intValue();
    }

    private static String identifier(JsonNode node, String path) {
        if (node == null || !node.isTextual() || !IDENTIFIER.matcher(node.textValue()).matches()) {
            throw invalid(path, "expected an identifier matching " + IDENTIFIER.pattern());
        }
        return node.textValue();
    }

    private static IllegalArgumentException invalid(String path, String reason) {
        // Messages take the form '<path>: <reason>'.
        return new IllegalArgumentException(path + ": " + reason);
    }
}
