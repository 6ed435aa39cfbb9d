/*
 * Models a particle hopping on a ring of sites and evolves complex states on it in two ways. A
 * Grid validates the ring once. A Compilation compiles a kernel sized to that ring and, on every
 * bind, turns a time into a dense circulant propagator. evolveFourier gets the same result with a
 * forward DFT, a per-mode phase and an inverse DFT. States are interleaved real/imaginary arrays
 * of length 2 * sites: wavePacket builds normalized ones, and normSquared and energyExpectation
 * measure them.
 */
package research.catpe;

import java.util.List;
import java.util.Objects;

import org.graalvm.polyglot.Context;

/**
 * One-dimensional periodic-lattice free-electron kernel.
 *
 * <p>Each Fourier mode k has energy E(k) = bandwidth * sin^2(pi k / sites). Time evolution
 * multiplies every mode by exp(-iE(k)t). The compiled kernel applies this spectral propagator
 * as a dense circulant matrix; {@link #evolveFourier} is the direct Fourier reference.
 */
public final class FreeElectron {
  /** Periodic grid of sites with a lattice spacing and a particle mass. */
  public record Grid(int sites, double spacing, double mass) {
    /**
     * Sites are limited to [3, 128]. The bandwidth check catches spacing and mass that pass one by
     * one but overflow or underflow together. For example, spacing 1e-200 makes 2 / mass / spacing
     * / spacing infinite, while mass 1e308 with spacing 1e10 underflows to 0.
     */
    public Grid {
      if (sites < 3 || sites > MAX_SITES) {
        throw new IllegalArgumentException("sites must be between 3 and " + MAX_SITES);
      }
      if (!Double.isFinite(spacing) || spacing <= 0 || !Double.isFinite(mass) || mass <= 0) {
        throw new IllegalArgumentException("spacing and mass must be positive and finite");
      }
      double bandwidth = bandwidth(spacing, mass);
      if (!Double.isFinite(bandwidth) || bandwidth <= 0) {
        throw new IllegalArgumentException("grid bandwidth must be positive and finite");
      }
    }

    /**
     * Any int mode is accepted. floorMod maps it into [0, sites), and the min folds k and sites -
     * k onto the same index so both get bit-identical energies. Example with sites 8 and mode -3:
     * floorMod gives 5, min(5, 3) = 3, so energy is bandwidth * sin^2(3pi/8), about 0.854 *
     * bandwidth. Results always lie in [0, bandwidth].
     */
    public double energy(int mode) {
      int reduced = Math.floorMod(mode, sites);
      reduced = Math.min(reduced, sites - reduced);
      double projection = StrictMath.sin(Math.PI * reduced / sites);
      return bandwidth(spacing, mass) * (projection * projection);
    }
  }

  /** Cat compilation for a free-electron grid. */
  public static final class Compilation {
    private final Grid grid;
    private final QuantumKernels.Compilation kernel;

    /**
     * The kernel is compiled once here, sized by sites, and reused by every bind; grid must be
     * non-null.
     */
    private Compilation(Grid grid) {
      this.grid = Objects.requireNonNull(grid);
      this.kernel = QuantumKernels.compileComplex(grid.sites());
    }

    public Grid grid() {
      return grid;
    }

    public List<String> sources() {
      return kernel.sources();
    }

    /**
     * Each call rebuilds the full sites x sites propagator for the given time, which propagator
     * validates. It then binds the real and imaginary parts to the already compiled kernel, so one
     * Compilation serves any number of times.
     */
    public QuantumKernels.Bound bind(Context context, double time) {
      Matrix propagator = propagator(grid, time);
      return kernel.bind(
          context,
          propagator.real(),
          propagator.imaginary(),
          "free-electron");
    }
  }

  private static final double TAU = Math.PI * 2;
  /**
   * Caps the dense O(sites^2) work and keeps products such as k * displacement far below int
   * overflow (127 * 127 = 16129).
   */
  private static final int MAX_SITES = 128;

  private FreeElectron() {
  }

  public static Compilation compile(Grid grid) {
    return new Compilation(grid);
  }

  /**
   * Works in three O(sites^2) passes. First come the mode phases exp(-i time E(k)), then one value
   * per displacement, then a copy of those values into a circulant matrix. At time 0 every phase
   * is 1, so lag is 1 at displacement 0 and about 0 elsewhere, giving the identity.
   */
  private static Matrix propagator(Grid grid, double time) {
    validateTime(grid, time);
    int sites = grid.sites();
    double[] phaseReal = new double[sites];
    double[] phaseImaginary = new double[sites];
    for (int k = 0; k < sites; k++) {
      double theta = -time * grid.energy(k);
      phaseReal[k] = StrictMath.cos(theta);
      phaseImaginary[k] = StrictMath.sin(theta);
    }

    // Inverse transform of the mode phases gives the propagator as a function of displacement.
    double[] lagReal = new double[sites];
    double[] lagImaginary = new double[sites];
    for (int displacement = 0; displacement < sites; displacement++) {
      for (int k = 0; k < sites; k++) {
        // Reducing k * displacement modulo sites keeps the angle in [0, TAU) so cos and sin stay
        // accurate. The positive sign matches the inverse direction used by transform.
        double angle = TAU * ((k * displacement) % sites) / sites;
        double cosine = StrictMath.cos(angle);
        double sine = StrictMath.sin(angle);
        lagReal[displacement] += cosine * phaseReal[k] - sine * phaseImaginary[k];
        lagImaginary[displacement] += cosine * phaseImaginary[k] + sine * phaseReal[k];
      }
      // The 1/sites factor completes the inverse DFT, so the matrix has the unit-modulus phases as
      // its eigenvalues.
      lagReal[displacement] /= sites;
      lagImaginary[displacement] /= sites;
    }

    double[][] real = new double[sites][sites];
    double[][] imaginary = new double[sites][sites];
    for (int target = 0; target < sites; target++) {
      for (int source = 0; source < sites; source++) {
        // Entries depend only on (target - source) mod sites, so each row is the previous one
        // shifted by one. For example, sites 4, target 0, source 1 reads lag[3]. Multiplying a
        // state by this matrix therefore matches evolveFourier.
        int displacement = Math.floorMod(target - source, sites);
        real[target][source] = lagReal[displacement];
        imaginary[target][source] = lagImaginary[displacement];
      }
    }
    return new Matrix(real, imaginary);
  }

  /**
   * Both transforms are scaled by 1/sqrt(sites), so the norm is kept for any time and time 0
   * returns the input up to rounding. The input is left unchanged because transform returns a new
   * array.
   */
  public static double[] evolveFourier(Grid grid, double time, double[] input) {
    validateTime(grid, time);
    requireArity(input, grid.sites());

    double[] spectrum = transform(input, false);
    for (int k = 0; k < grid.sites(); k++) {
      double theta = -time * grid.energy(k);
      double cosine = StrictMath.cos(theta);
      double sine = StrictMath.sin(theta);
      double real = spectrum[2 * k];
      double imaginary = spectrum[2 * k + 1];
      // Multiplies the mode amplitude by cos(theta) + i sin(theta) = exp(-i time E(k)). spectrum
      // is a fresh array, so it can be overwritten in place.
      spectrum[2 * k] = real * cosine - imaginary * sine;
      spectrum[2 * k + 1] = real * sine + imaginary * cosine;
    }
    return transform(spectrum, true);
  }

  /**
   * Builds a Gaussian envelope exp(-(d / width)^2 / 4) around center, multiplies it by the plane
   * wave exp(2 pi i k site / sites) and scales the result to unit norm. The center site has
   * amplitude 1 before scaling, so the norm is never zero.
   */
  public static double[] wavePacket(Grid grid, int center, double widthInSites, int momentumMode) {
    int sites = grid.sites();
    Objects.checkIndex(center, sites);
    if (!Double.isFinite(widthInSites) || widthInSites <= 0) {
      throw new IllegalArgumentException("width must be positive and finite");
    }
    int k = Math.floorMod(momentumMode, sites);
    double[] state = new double[2 * sites];
    for (int site = 0; site < sites; site++) {
      int distance = Math.abs(site - center);
      // d takes the shorter way round the ring. Example with sites 8, center 1, site 7: distance 6
      // folds to 2, so width 1 gives amplitude exp(-1), about 0.368.
      double scaled = Math.min(distance, sites - distance) / widthInSites;
      double amplitude = StrictMath.exp(-0.25 * scaled * scaled);
      double angle = TAU * ((k * site) % sites) / sites;
      state[2 * site] = amplitude * StrictMath.cos(angle);
      state[2 * site + 1] = amplitude * StrictMath.sin(angle);
    }
    double norm = StrictMath.sqrt(normSquared(state));
    for (int i = 0; i < state.length; i++) {
      state[i] /= norm;
    }
    return state;
  }

  /**
   * Returns the squared 2-norm of the interleaved vector, or 0 for an empty array.
   */
  public static double normSquared(double[] state) {
    double norm = 0;
    for (double coordinate : state) {
      norm += coordinate * coordinate;
    }
    return norm;
  }

  /**
   * Sums |psi(n+1) - psi(n)|^2 around the ring, with the last site wrapping to site 0, and scales
   * by bandwidth / 4. For a unit-norm plane wave of mode k each term is 4 sin^2(pi k / sites) /
   * sites, so the result equals energy(k). The state is not normalized here, so an unnormalized
   * input scales the result by its norm squared.
   */
  public static double energyExpectation(Grid grid, double[] state) {
    requireArity(state, grid.sites());
    double differenceSquares = 0;
    for (int site = 0; site < grid.sites(); site++) {
      int next = (site + 1) % grid.sites();
      double realDifference = state[2 * next] - state[2 * site];
      double imaginaryDifference = state[2 * next + 1] - state[2 * site + 1];
      differenceSquares += realDifference * realDifference
          + imaginaryDifference * imaginaryDifference;
    }
    return 0.25 * bandwidth(grid.spacing(), grid.mass()) * differenceSquares;
  }

  /**
   * Dense DFT on an interleaved vector, scaled by 1/sqrt(sites) and costing O(sites^2). The
   * exponent sign picks forward (-) or inverse (+), so transform(transform(v, false), true) gives
   * back v up to rounding. The length must be even, and callers always pass 2 * sites.
   */
  private static double[] transform(double[] vector, boolean inverse) {
    int sites = vector.length / 2;
    double scale = 1 / StrictMath.sqrt(sites);
    double frequency = (inverse ? TAU : -TAU) / sites;
    double[] transformed = new double[vector.length];
    for (int row = 0; row < sites; row++) {
      double real = 0;
      double imaginary = 0;
      for (int column = 0; column < sites; column++) {
        double angle = frequency * ((row * column) % sites);
        double sine = StrictMath.sin(angle);
        double cosine = StrictMath.cos(angle);
        real += vector[2 * column] * cosine - vector[2 * column + 1] * sine;
        imaginary += vector[2 * column] * sine + vector[2 * column + 1] * cosine;
      }
      transformed[2 * row] = scale * real;
      transformed[2 * row + 1] = scale * imaginary;
    }
    return transformed;
  }

  /**
   * Example: spacing 0.5 and mass 1 give 2 / 1 / 0.5 / 0.5 = 8.
   */
  private static double bandwidth(double spacing, double mass) {
    return 2.0 / mass / spacing / spacing;
  }

  /**
   * No energy exceeds bandwidth, so a finite time * bandwidth bounds every phase angle. For
   * example, time 1e308 with bandwidth 2 overflows and is rejected. Negative times are accepted.
   */
  private static void validateTime(Grid grid, double time) {
    double bandwidth = bandwidth(grid.spacing(), grid.mass());
    if (!Double.isFinite(time) || !Double.isFinite(time * bandwidth)) {
      throw new IllegalArgumentException("time and the accumulated spectral phase must be finite");
    }
  }

  private static void requireArity(double[] input, int sites) {
    if (input.length != 2 * sites) {
      throw new IllegalArgumentException("expected " + sites + " interleaved complex amplitudes");
    }
  }

  private record Matrix(double[][] real, double[][] imaginary) {
  }
}
