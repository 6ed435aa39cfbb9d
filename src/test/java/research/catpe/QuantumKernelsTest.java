/*
 * Checks QuantumKernels on small complex matrices. A compilation for a given dimension is bound to
 * a real part and an imaginary part, and evolve multiplies a state by that matrix. A state is laid
 * out as interleaved real and imaginary pairs. Wrongly shaped or non-finite matrices, wrongly
 * sized states and dimension 0 are refused.
 */
package research.catpe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.graalvm.polyglot.Context;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class QuantumKernelsTest {
    static final Context CONTEXT = CatLanguageTest.context();

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    @Test
    void evolveMultipliesAStateByAComplexMatrix() {
        // The 1x1 matrix is i, so the state 3 + 2i becomes i(3 + 2i) = -2 + 3i, returned as {-2,
        // 3}.
        QuantumKernels.Bound times = QuantumKernels.compileComplex(1)
                .bind(CONTEXT, new double[][] {{0}}, new double[][] {{1}});
        assertArrayEquals(new double[] {-2, 3}, times.evolve(new double[] {3, 2}));
        // The matrix is [[0, 1], [2i, 0]]. On z0 = 3 + 2i and z1 = 5 + 7i, row 0 gives z1 = 5 + 7i
        // and row 1 gives 2i * z0 = -4 + 6i.
        QuantumKernels.Bound shift = QuantumKernels.compileComplex(2)
                .bind(CONTEXT, new double[][] {{0, 1}, {0, 0}}, new double[][] {{0, 0}, {2, 0}});
        assertArrayEquals(new double[] {5, 7, -4, 6}, shift.evolve(new double[] {3, 2, 5, 7}));
    }

    @Test
    void refusesMatricesOfTheWrongShapeOrWithNonFiniteEntries() {
        QuantumKernels.Compilation compilation = QuantumKernels.compileComplex(2);
        double[][] zero = new double[2][2];
        // A missing row, a ragged row and a NaN entry are each refused at bind time.
        assertThrows(IllegalArgumentException.class, () -> compilation.bind(CONTEXT, new double[1][2], zero));
        assertThrows(IllegalArgumentException.class, () -> compilation.bind(CONTEXT, zero, new double[][] {{0, 0}, {0}}));
        assertThrows(IllegalArgumentException.class, () -> compilation.bind(CONTEXT, new double[][] {{0, Double.NaN}, {0, 0}}, zero));
        // Dimension 2 needs four doubles, so a state of two doubles is refused.
        assertThrows(IllegalArgumentException.class, () -> compilation.bind(CONTEXT, zero, zero).evolve(new double[2]));
        assertThrows(IllegalArgumentException.class, () -> QuantumKernels.compileComplex(0));
    }
}
