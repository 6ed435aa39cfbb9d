/*
 * Checks Workloads. The FIR and forest compilers must emit sources that Spec accepts, with
 * matching parameter order. staticArguments maps named values into that order and refuses stray,
 * missing or out-of-range names. Invalid workloads are refused. fixtures() also feeds
 * CatLanguageTest, and here each fixture's oracle must agree with Specializer.evaluate.
 */
package research.catpe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class WorkloadsTest {
    /**
     * Three taps across two banks. The test expects two coefficient parameters for bank 0 and one
     * for bank 1.
     */
    static final Workloads.FirSpec FIR = new Workloads.FirSpec(3,
            List.of(Workloads.Symmetry.SYMMETRIC, Workloads.Symmetry.ANTISYMMETRIC));

    @Test
    void compilersGiveSourcesThatSpecAccepts() {
        Workloads.Compilation fir = Workloads.compileFir(FIR);
        assertEquals(List.of("bank", "b0_c0", "b0_c1", "b1_c0"), fir.parameters());
        // The parameter list must equal the parsed params in the same order, because static
        // arguments are passed positionally.
        assertEquals(fir.parameters(), Spec.parse(fir.source()).params());
        Workloads.Leaf leaf = new Workloads.Leaf();
        Workloads.Compilation forest = Workloads.compileForest(new Workloads.ForestSpec(2,
                List.of(new Workloads.Feature(0, 1)), List.of(new Workloads.Split(0, leaf, leaf))));
        assertEquals(List.of("f0_scale", "f0_bias", "t0_active", "t0_cut0", "t0_leaf0", "t0_leaf1"), forest.parameters());
        assertEquals(forest.parameters(), Spec.parse(forest.source()).params());
    }

    @Test
    void staticArgumentsOrderNamedValuesAndRefuseBadOnes() {
        Workloads.Compilation fir = Workloads.compileFir(FIR);
        // Values are placed by parameter position: bank 1, b0_c0 2, b0_c1 3, b1_c0 4.
        assertArrayEquals(new long[] {1, 2, 3, 4},
                fir.staticArguments(Map.of("b1_c0", 4L, "b0_c1", 3L, "bank", 1L, "b0_c0", 2L)));
        // An unknown name, a missing name and a bank of 2 (with two banks declared, while 1 is
        // accepted) are all refused.
        assertThrows(IllegalArgumentException.class,
                () -> fir.staticArguments(Map.of("b1_c0", 4L, "b0_c1", 3L, "bank", 1L, "stray", 2L)));
        assertThrows(IllegalArgumentException.class,
                () -> fir.staticArguments(Map.of("b1_c0", 4L, "b0_c1", 3L, "bank", 1L)));
        assertThrows(IllegalArgumentException.class,
                () -> fir.staticArguments(Map.of("b1_c0", 4L, "b0_c1", 3L, "bank", 2L, "b0_c0", 2L)));
    }

    @Test
    void refusesInvalidWorkloads() {
        Workloads.Leaf leaf = new Workloads.Leaf();
        // One tap is refused when the FirSpec is built; 257 taps, or 40 taps across 14 banks, pass
        // the FirSpec but are refused when compiled.
        assertThrows(IllegalArgumentException.class, () -> new Workloads.FirSpec(1, List.of(Workloads.Symmetry.SYMMETRIC)));
        assertThrows(IllegalArgumentException.class, () -> Workloads.compileFir(
                new Workloads.FirSpec(257, List.of(Workloads.Symmetry.SYMMETRIC))));
        assertThrows(IllegalArgumentException.class, () -> Workloads.compileFir(
                new Workloads.FirSpec(40, Collections.nCopies(14, Workloads.Symmetry.SYMMETRIC))));
        // A feature reading input 2 of two, or a split on feature 1 when only feature 0 exists,
        // raises IndexOutOfBoundsException rather than IllegalArgumentException.
        assertThrows(IndexOutOfBoundsException.class, () -> new Workloads.ForestSpec(2,
                List.of(new Workloads.Feature(0, 2)), List.of(leaf)));
        assertThrows(IndexOutOfBoundsException.class, () -> Workloads.compileForest(new Workloads.ForestSpec(2,
                List.of(new Workloads.Feature(0, 1)), List.of(new Workloads.Split(1, leaf, leaf)))));
    }

    /**
     * CatLanguageTest reads these same fixtures by method reference, so they are checked both by
     * the evaluator and by compiled kernels.
     */
    static Stream<Workloads.Fixture> fixtures() {
        return Stream.of(Workloads.fir(5), Workloads.fir(6, 1), Workloads.forest());
    }

    @ParameterizedTest
    @MethodSource("fixtures")
    void evaluatingAFixtureMatchesItsOracle(Workloads.Fixture fixture) {
        long[] inputs = fixture.exampleInputs();
        // The direct evaluator must agree with the oracle on the fixture's example inputs.
        assertEquals(fixture.oracle().applyAsLong(inputs),
                Specializer.evaluate(Spec.parse(fixture.source()), fixture.statics(), inputs));
    }
}
