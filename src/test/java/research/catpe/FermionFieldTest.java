/*
 * Checks FermionField's compilation of the example spec. The compilation yields a basis of
 * occupation patterns, a Hamiltonian matrix, basis states and a series reference evolution.
 * Kernels bound into the shared catpe Context must reproduce that reference for every basis state.
 * Invalid specs, out-of-basis states and non-finite compile arguments are refused.
 */
package research.catpe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.graalvm.polyglot.Context;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class FermionFieldTest {
    static final Context CONTEXT = CatLanguageTest.context();

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    @Test
    void boundKernelsEvolveLikeTheSeriesReference() {
        FermionField.Compilation compilation = FermionField.compile(FermionField.exampleSpec(), 0.5);
        // The six patterns are every 4-bit value with exactly two bits set: 0011, 0101, 0110,
        // 1001, 1010, 1100.
        assertArrayEquals(new int[] {3, 5, 6, 9, 10, 12}, compilation.basis());
        QuantumKernels.Bound bound = compilation.bind(CONTEXT);
        for (int occupation : compilation.basis()) {
            double[] state = compilation.basisState(occupation);
            // Agreement is required to 1e-12 in each component of the returned array.
            assertArrayEquals(compilation.reference(state), bound.evolve(state), 1e-12);
        }
    }

    @Test
    void hamiltonianHasOnsiteInteractionAndHoppingTerms() {
        double[][] hamiltonian = FermionField.compile(FermionField.exampleSpec(), 0).hamiltonian();
        // The expected diagonal entry of the first basis state (pattern 3) is a sum of three
        // terms, 0.1 - 0.2 + 1.25 = 1.15.
        assertEquals(0.1 - 0.2 + 1.25, hamiltonian[0][0], 1e-15);
        assertEquals(0.1 + 0.3, hamiltonian[1][1], 1e-15);
        // The coupling between patterns 3 and 5 is expected to be -0.8 in both directions, so the
        // matrix is symmetric there, while patterns 3 and 9 (index 3) are expected not to couple.
        assertEquals(-0.8, hamiltonian[1][0]);
        assertEquals(-0.8, hamiltonian[0][1]);
        assertEquals(0, hamiltonian[3][0]);
    }

    @Test
    void refusesStatesOutsideTheSectorAndInvalidSpecs() {
        FermionField.Compilation compilation = FermionField.compile(FermionField.exampleSpec(), 0.5);
        // 7 (0111) has three bits set and so is not in the basis.
        assertThrows(IllegalArgumentException.class, () -> compilation.basisState(7));
        assertThrows(IllegalArgumentException.class, () -> new FermionField.Spec(5, 1, 1, new double[4]));
        assertThrows(IllegalArgumentException.class, () -> new FermionField.Spec(0, 1, 1, new double[0]));
        assertThrows(IllegalArgumentException.class, () -> new FermionField.Spec(1, Double.NaN, 1, new double[4]));
        // Spec accepts 8 with 16 values, but compile refuses it.
        assertThrows(IllegalArgumentException.class, () -> FermionField.compile(new FermionField.Spec(8, 1, 1, new double[16]), 0));
        assertThrows(IllegalArgumentException.class, () -> FermionField.compile(FermionField.exampleSpec(), Double.POSITIVE_INFINITY));
        // Compiling with 100 succeeds; it is the reference evolution that refuses.
        assertThrows(IllegalArgumentException.class, () -> FermionField.compile(FermionField.exampleSpec(), 100).reference(compilation.basisState(3)));
    }
}
