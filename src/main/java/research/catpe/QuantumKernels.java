/*
 * Builds catpe sources that multiply a complex matrix by a complex vector using only real scalar
 * arithmetic, with the vector stored as interleaved real and imaginary parts. compileComplex
 * writes two JSON texts, one per output part, that every row shares. Compilation.bind then
 * evaluates each text once per row in a polyglot Context and calls the module's compile member
 * with that row's coefficients, producing 2·dimension kernels. Bound.evolve runs kernel k on the
 * whole state to obtain component k of the next state, so bind must come before evolve.
 */
package research.catpe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

/// Exact mechanism for compiling complex-matrix evolution into real scalar kernels.
public final class QuantumKernels {

    private static final ObjectMapper JSON = new ObjectMapper();

    private QuantumKernels() {
    }

    /// Build the row specifications of a complex matrix, each parameterized on the row's real and imaginary coefficients shared by both output parts.
    public static Compilation compileComplex(int dimension) {
        // Values outside 1 through 128 are rejected before any text is built.
        if (dimension <= 0 || dimension > 128) {
            throw new IllegalArgumentException("Expected complex dimension from 1 through 128");
        }
        // Parameters alternate r0, i0, r1, i1, …, and bind supplies coefficients in exactly this
        // order.
        var parameters = new ArrayList<String>(2 * dimension);
        var realTerms = new ArrayList<Object>(dimension);
        var imagTerms = new ArrayList<Object>(dimension);
        for (int column = 0; column < dimension; column++) {
            var realName = "r" + column;
            var imagName = "i" + column;
            parameters.add(realName);
            parameters.add(imagName);
            var a = List.of("param", realName);
            var b = List.of("param", imagName);
            var x = List.of("input", 2 * column);
            var y = List.of("input", 2 * column + 1);
            // Expands the complex product (a+bi)(x+yi) into its real part ax−by and its imaginary
            // part ay+bx.
            realTerms.add(List.of("sub", List.of("mul", a, x), List.of("mul", b, y)));
            imagTerms.add(List.of("add", List.of("mul", a, y), List.of("mul", b, x)));
        }
        // No row-specific value appears in the text, so the same two bodies are repeated for every
        // row and differ only in the coefficients bound later.
        var realBody = source(parameters, sum(realTerms, 0, dimension));
        var imagBody = source(parameters, sum(imagTerms, 0, dimension));
        var sources = new ArrayList<String>(2 * dimension);
        for (int row = 0; row < dimension; row++) {
            sources.add(realBody);
            sources.add(imagBody);
        }
        return new Compilation(dimension, sources);
    }

    private static Object sum(List<Object> terms, int begin, int end) {
        // Requires end > begin, which holds because dimension is at least 1.
        if (end - begin == 1) {
            return terms.get(begin);
        }
        // Builds a balanced tree of additions. For 3 terms, middle is 1, which gives add(t0,
        // add(t1, t2)).
        int middle = (begin + end) / 2;
        return List.of("add", sum(terms, begin, middle), sum(terms, middle, end));
    }

    private static String source(List<String> params, Object body) {
        try {
            // inputs equals params.size(), which is 2·dimension, the same as the interleaved state
            // length.
            var text = JSON.writeValueAsString(Map.of(
                    "scalar", "f64",
                    "params", params,
                    "inputs", params.size(),
                    "body", body));
            // The text is passed through Spec.parse before it is returned; the parse result itself
            // is discarded.
            Spec.parse(text);
            return text;
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Cannot serialize complex row specification", exception);
        }
    }

    public static final class Compilation {

        private final int dimension;
        private final List<String> sources;

        private Compilation(int dimension, List<String> sources) {
            this.dimension = dimension;
            this.sources = List.copyOf(sources);
        }

        public int dimension() {
            return dimension;
        }

        public List<String> sources() {
            return sources;
        }

        public Bound bind(Context context, double[][] real, double[][] imag) {
            return bind(context, real, imag, "complex");
        }

        public Bound bind(Context context, double[][] real, double[][] imag, String label) {
            checkMatrix(real, dimension);
            checkMatrix(imag, dimension);
            var kernels = new ArrayList<Value>(2 * dimension);
            for (int row = 0; row < dimension; row++) {
                // Holds one row's coefficients interleaved so that they line up with the r0, i0, …
                // parameter order.
                var coefficients = new Object[2 * dimension];
                for (int column = 0; column < dimension; column++) {
                    coefficients[2 * column] = real[row][column];
                    coefficients[2 * column + 1] = imag[row][column];
                }
                for (int part = 0; part < 2; part++) {
                    // part 0 yields the real kernel and part 1 the imaginary one, so kernel index
                    // 2·row+part matches the state's component position.
                    int kernel = 2 * row + part;
                    var source = Source.newBuilder("catpe", sources.get(kernel), label + "-row-" + kernel + ".catpe").buildLiteral();
                    var module = context.eval(source);
                    kernels.add(module.invokeMember("compile", coefficients));
                }
            }
            return new Bound(dimension, kernels);
        }
    }

    public static final class Bound {

        private final int dimension;
        private final List<Value> kernels;

        private Bound(int dimension, List<Value> kernels) {
            this.dimension = dimension;
            this.kernels = List.copyOf(kernels);
        }

        public List<Value> kernels() {
            return kernels;
        }

        /// Evolve a state stored as {@code [real0, imag0, real1, imag1, ...]}.
        public double[] evolve(double[] interleavedState) {
            // A state of any other length is rejected, because each kernel reads every component.
            if (interleavedState.length != 2 * dimension) {
                throw new IllegalArgumentException("Expected " + 2 * dimension + " real components");
            }
            var arguments = new Object[interleavedState.length];
            for (int i = 0; i < interleavedState.length; i++) {
                arguments[i] = interleavedState[i];
            }
            var next = new double[2 * dimension];
            for (int component = 0; component < next.length; component++) {
                // Kernel k produces component k. With dimension 1, real [[0]] and imag [[1]] map
                // [x, y] to [−y, x], which is multiplication by i.
                next[component] = kernels.get(component).execute(arguments).asDouble();
            }
            return next;
        }
    }

    private static void checkMatrix(double[][] matrix, int dimension) {
        if (matrix.length != dimension) {
            throw new IllegalArgumentException("Coefficient matrix height differs from complex dimension");
        }
        for (double[] row : matrix) {
            if (row.length != dimension) {
                throw new IllegalArgumentException("Coefficient matrix width differs from complex dimension");
            }
            for (double value : row) {
                // NaN and infinite coefficients are rejected, while jagged rows fail the width
                // check above.
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("Complex coefficient must be finite");
                }
            }
        }
    }
}
