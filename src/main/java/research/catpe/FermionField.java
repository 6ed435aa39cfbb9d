/*
 * Builds the many-body Hamiltonian of spinless fermions on an open chain, restricted to one
 * particle-number sector, and precomputes its time-evolution operator. compile enumerates the
 * occupation bitmasks with the requested particle count, fills a real symmetric matrix with
 * on-site, neighbour-interaction and hopping terms, and diagonalizes it. From the eigenpairs it
 * forms the real and imaginary parts of exp(-iHt). Compilation hands those matrices to
 * QuantumKernels for binding, and offers an independent Taylor-series reference. State vectors
 * interleave real and imaginary parts, two doubles per basis state.
 */
package research.catpe;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.graalvm.polyglot.Context;

public final class FermionField {
    /**
     * The site limit keeps the mask table at 2^16 ints, and the dimension limit bounds the dense
     * matrices; 16 sites at half filling would need 12870 states and is rejected.
     */
    private static final int MAX_SITES = 16;
    private static final int MAX_DIMENSION = 128;

    private FermionField() {
    }

    /**
     * The onsite array is cloned on the way in and again on read, so the caller and the record
     * never share an array. Zero particles is accepted and yields a one-state sector.
     */
    public record Spec(
            int particles,
            double hopping,
            double interaction,
            double[] onsite) {
        public Spec(int particles, double hopping, double interaction, double[] onsite) {
            this.onsite = onsite.clone();
            if (this.onsite.length == 0 || this.onsite.length > MAX_SITES
                    || particles < 0 || particles > this.onsite.length) {
                throw new IllegalArgumentException(
                        "Expected 1–16 sites and a particle count within the chain.");
            }
            requireFinite(hopping, "hopping");
            requireFinite(interaction, "interaction");
            for (double value : this.onsite) {
                requireFinite(value, "onsite potential");
            }
            this.particles = particles;
            this.hopping = hopping;
            this.interaction = interaction;
        }

        public double[] onsite() {
            return onsite.clone();
        }
    }

    /**
     * Holds the sorted basis masks, the Hamiltonian, and the real and imaginary parts of the
     * evolution matrix for one time. Each accessor hands out a copy of the arrays it returns.
     */
    public static final class Compilation {
        private final int[] basis;
        private final double[][] hamiltonian;
        private final double time;
        private final double[][] real;
        private final double[][] imag;
        private final QuantumKernels.Compilation compiler;

        private Compilation(
                int[] basis,
                double[][] hamiltonian,
                double time,
                double[][] real,
                double[][] imag) {
            this.basis = basis;
            this.hamiltonian = hamiltonian;
            this.time = time;
            this.real = real;
            this.imag = imag;
            this.compiler = QuantumKernels.compileComplex(basis.length);
        }

        public int[] basis() {
            return basis.clone();
        }

        public double[][] hamiltonian() {
            return Arrays.stream(hamiltonian).map(double[]::clone).toArray(double[][]::new);
        }

        public QuantumKernels.Compilation kernels() {
            return compiler;
        }

        public QuantumKernels.Bound bind(Context context) {
            return compiler.bind(context, real, imag, "fermion-field");
        }

        /**
         * @param occupation an occupation number in {@link #basis()}
         */
        public double[] basisState(int occupation) {
            // The binary search is valid because compile emits the masks in ascending order.
            int index = Arrays.binarySearch(basis, occupation);
            if (index < 0) {
                throw new IllegalArgumentException(
                        "Occupation is outside this particle-number sector.");
            }
            // Only the real slot of the matching state is set, giving the unit vector for that
            // occupation.
            double[] initial = new double[2 * basis.length];
            initial[2 * index] = 1.0;
            return initial;
        }

        /**
         * Recomputes the evolution by a power series instead of the eigendecomposition, so the two
         * results can be compared; it has its own precondition on t times H.
         */
        public double[] reference(double[] initial) {
            return applySeries(hamiltonian, time, initial);
        }
    }

    public static Spec exampleSpec() {
        return new Spec(2, 0.8, 1.25, new double[] { 0.1, -0.2, 0.3, -0.1 });
    }

    /**
     * Masks are enumerated as ascending integers and kept if their bit count matches. For the
     * example spec with four sites and two particles that gives the six masks 3, 5, 6, 9, 10 and
     * 12. indexByMask maps each mask back to its row, or to -1 if it is outside the sector.
     */
    public static Compilation compile(Spec spec, double time) {
        requireFinite(time, "time");
        double[] onsite = spec.onsite();
        int universe = 1 << onsite.length;
        int[] indexByMask = new int[universe];
        Arrays.fill(indexByMask, -1);
        int[] buffer = new int[MAX_DIMENSION];
        int dimension = 0;
        for (int mask = 0; mask < universe; mask++) {
            if (Integer.bitCount(mask) == spec.particles()) {
                // The check runs before each insert, so a sector of exactly 128 states still fits.
                if (dimension == buffer.length) {
                    throw new IllegalArgumentException(
                            "The sector is too large for the dense compiler.");
                }
                indexByMask[mask] = dimension;
                buffer[dimension++] = mask;
            }
        }
        int[] basis = Arrays.copyOf(buffer, dimension);
        double[][] hamiltonian = new double[dimension][dimension];
        // The matrix is filled column by column: the diagonal gets the energy of that state, and
        // the off-diagonal entries are the states reached by one hop.
        for (int column = 0; column < dimension; column++) {
            int mask = basis[column];
            double energy = 0;
            for (int site = 0; site < onsite.length; site++) {
                if (occupied(mask, site)) {
                    energy += onsite[site];
                    // Each adjacent occupied pair adds the interaction once, counted from its
                    // lower site. For mask 3 in the example this gives 0.1 - 0.2 + 1.25 = 1.15.
                    if (site + 1 < onsite.length && occupied(mask, site + 1)) {
                        energy += spec.interaction();
                    }
                }
                // Both hop directions are tried for every bond, so each pair of connected states
                // receives matching entries and the matrix stays symmetric, as the real symmetric
                // eigensolver needs.
                if (site + 1 < onsite.length) {
                    addHop(hamiltonian, indexByMask, column, mask, site, site + 1,
                            spec.hopping());
                    addHop(hamiltonian, indexByMask, column, mask, site + 1, site,
                            spec.hopping());
                }
            }
            // Sums of finite inputs can still overflow to infinity, so the total is checked again.
            requireFinite(energy, "Hamiltonian energy");
            hamiltonian[column][column] = energy;
        }
        var spectrum = new EigenDecomposition(new Array2DRowRealMatrix(hamiltonian));
        double[][] vectors = spectrum.getV().getData();
        double[][] real = new double[dimension][dimension];
        double[][] imag = new double[dimension][dimension];
        // Builds U = V diag(exp(-i E t)) V^T one mode at a time. Each mode adds the outer product
        // of its eigenvector, weighted by cos(-Et) to the real part and by sin(-Et) to the
        // imaginary part. At t = 0 every angle is zero, so real becomes V V^T, the identity, and
        // imag stays zero.
        for (int mode = 0; mode < dimension; mode++) {
            double angle = -time * spectrum.getRealEigenvalue(mode);
            requireFinite(angle, "eigenmode phase");
            // StrictMath makes the phases reproducible across platforms.
            double cosine = StrictMath.cos(angle);
            double sine = StrictMath.sin(angle);
            for (int row = 0; row < dimension; row++) {
                for (int column = 0; column < dimension; column++) {
                    double weight = vectors[row][mode] * vectors[column][mode];
                    real[row][column] += weight * cosine;
                    imag[row][column] += weight * sine;
                }
            }
        }
        return new Compilation(basis, hamiltonian, time, real, imag);
    }

    private static boolean occupied(int mask, int site) {
        return (mask & (1 << site)) != 0;
    }

    /**
     * Returns the Jordan-Wigner sign: +1 if an even number of sites below the given site are
     * occupied, and -1 otherwise. For example, with mask 0b1011 and site 3, two lower sites are
     * occupied, so the sign is +1.
     */
    private static int paritySign(int mask, int site) {
        int lowerBits = mask & ((1 << site) - 1);
        return Integer.bitCount(lowerBits) % 2 == 0 ? 1 : -1;
    }

    /**
     * Applies one hop from source to destination on a basis state and writes the amplitude into
     * the target row of the given column. It does nothing unless source is occupied and
     * destination is empty.
     */
    private static void addHop(
            double[][] matrix,
            int[] indexByMask,
            int column,
            int mask,
            int source,
            int destination,
            double hopping) {
        if (!occupied(mask, source) || occupied(mask, destination)) {
            return;
        }
        int afterAnnihilation = mask ^ (1 << source);
        // The destination sign is taken after the source bit is cleared, which matches
        // annihilating first and then creating. The target state is inside the sector because the
        // hop keeps the particle count.
        int amplitude = paritySign(mask, source)
                * paritySign(afterAnnihilation, destination);
        int afterCreation = afterAnnihilation | (1 << destination);
        // c_dest† c_source has Hermitian conjugate c_source† c_dest.
        matrix[indexByMask[afterCreation]][column] -= hopping * amplitude;
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite.");
        }
    }

    /**
     * Sums the Taylor series of exp(-iHt) applied to the interleaved state, truncated after order
     * 48. The row-sum bound of 4 keeps the truncation error negligible for that many terms.
     */
    private static double[] applySeries(double[][] hamiltonian, double time, double[] initial) {
        int dimension = hamiltonian.length;
        if (initial.length != 2 * dimension) {
            throw new IllegalArgumentException(
                    "Expected two components for each occupation basis state.");
        }
        // This is the infinity norm of tH; exceeding 4 is rejected rather than silently giving an
        // inaccurate reference.
        for (double[] row : hamiltonian) {
            double sum = 0;
            for (double coefficient : row) {
                sum += Math.abs(coefficient * time);
            }
            if (sum > 4) {
                throw new IllegalArgumentException(
                        "The short-time reference needs ||tH||_infinity <= 4.");
            }
        }
        double[] term = initial.clone();
        double[] result = initial.clone();
        for (int order = 1; order <= 48; order++) {
            double[] next = new double[initial.length];
            for (int row = 0; row < dimension; row++) {
                for (int column = 0; column < dimension; column++) {
                    // Each term is the previous one times -i t H / order. Multiplying a + ib by -i
                    // gives b - ia, so the new real part comes from the old imaginary part and the
                    // new imaginary part is minus the old real part.
                    double factor = time / order * hamiltonian[row][column];
                    next[2 * row] += factor * term[2 * column + 1];
                    next[2 * row + 1] -= factor * term[2 * column];
                }
                result[2 * row] += next[2 * row];
                result[2 * row + 1] += next[2 * row + 1];
            }
            term = next;
        }
        return result;
    }
}
