/*
 * Checks FreeElectron on an 8-point grid. The compiled propagator, bound to a time of 0.3, must
 * match the Fourier reference evolution and keep a normalized packet at norm 1. Plane-wave packets
 * must carry their mode energy. Bad grids, non-finite or huge times, and wrongly sized states are
 * refused.
 */
package research.catpe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.graalvm.polyglot.Context;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class FreeElectronTest {
    static final Context CONTEXT = CatLanguageTest.context();
    /**
     * Shared by every test here.
     */
    static final FreeElectron.Grid GRID = new FreeElectron.Grid(8, 0.5, 1.0);

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    @Test
    void compiledPropagatorMatchesTheFourierReference() {
        double[] packet = FreeElectron.wavePacket(GRID, 2, 1.5, 1);
        double[] evolved = FreeElectron.compile(GRID).bind(CONTEXT, 0.3).evolve(packet);
        assertArrayEquals(FreeElectron.evolveFourier(GRID, 0.3, packet), evolved, 1e-12);
        assertEquals(1, FreeElectron.normSquared(evolved), 1e-12);
    }

    @Test
    void planeWavesCarryTheirModeEnergy() {
        for (int mode : new int[] {3, -3}) {
            // Each test packet is built with 1e12 as its third argument and then must have exactly
            // the energy of its mode, whether the mode is +3 or -3.
            double[] wave = FreeElectron.wavePacket(GRID, 0, 1e12, mode);
            assertEquals(GRID.energy(mode), FreeElectron.energyExpectation(GRID, wave), 1e-12);
        }
        assertEquals(GRID.energy(3), GRID.energy(5));
        assertEquals(8 * Math.pow(Math.sin(Math.PI * 3 / 8), 2), GRID.energy(3), 1e-12);
    }

    @Test
    void refusesInvalidGridsAndTimes() {
        // Grids with 2 or 129 points are refused, and so are a second argument of 0 or 1e-200 and
        // a NaN third argument.
        assertThrows(IllegalArgumentException.class, () -> new FreeElectron.Grid(2, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new FreeElectron.Grid(129, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new FreeElectron.Grid(8, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new FreeElectron.Grid(8, 1, Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> new FreeElectron.Grid(8, 1e-200, 1));
        FreeElectron.Compilation compilation = FreeElectron.compile(GRID);
        // Binding refuses a NaN time and the very large time 1e308.
        assertThrows(IllegalArgumentException.class, () -> compilation.bind(CONTEXT, Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> compilation.bind(CONTEXT, 1e308));
        assertThrows(IllegalArgumentException.class, () -> FreeElectron.evolveFourier(GRID, 1e308, new double[16]));
        assertThrows(IllegalArgumentException.class, () -> FreeElectron.evolveFourier(GRID, 1, new double[14]));
    }
}
