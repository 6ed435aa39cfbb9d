/*
 * Checks the Specializer. residualize folds what the static parameters decide, and evaluate runs a
 * program directly on static and input words. Integer identities are applied, but f64
 * multiplication by 0 is kept. The residual trees are compared as compact strings built by show().
 * Both entry points refuse argument arrays of the wrong length.
 */
package research.catpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SpecializerTest {
    @Test
    void residualizeFoldsWhatTheStaticsFix() {
        String choice = "[\"if\",[\"eq\",[\"param\",\"a\"],0],[\"input\",0],[\"input\",1]]";
        // With a = 0 the test is true and only input 0 remains; with a = 1 only input 1 remains.
        assertEquals("in0", residual(choice, 0, 9));
        assertEquals("in1", residual(choice, 1, 9));
        // A let bound to a static value is substituted away, leaving in0 + 5.
        assertEquals("ADD(in0,5)", residual("[\"let\",\"y\",[\"param\",\"a\"],[\"add\",[\"input\",0],[\"local\",\"y\"]]]", 5, 9));
        // A let bound to a dynamic input is kept, so the input is computed once and read twice
        // through local 0.
        assertEquals("LET(in0,MUL(local0,local0))", residual("[\"let\",\"y\",[\"input\",0],[\"mul\",[\"local\",\"y\"],[\"local\",\"y\"]]]", 5, 9));
        String identities = "[\"add\",[\"mul\",[\"input\",0],[\"param\",\"a\"]],[\"sub\",[\"input\",1],[\"param\",\"b\"]]]";
        // With a = b = 0, in0 * 0 folds to 0, in1 - 0 to in1, and 0 + in1 to in1; with a = 1, in0
        // * 1 folds to in0.
        assertEquals("in1", residual(identities, 0, 0));
        assertEquals("ADD(in0,in1)", residual(identities, 1, 0));
        // 0 - in0 is not reduced, since only a right-hand 0 is an identity for subtraction.
        assertEquals("SUB(0,in0)", residual("[\"sub\",[\"param\",\"a\"],[\"input\",0]]", 0, 9));
        // With a = 3 and b = 4, (3 + 4) * 1 folds to 7.
        assertEquals("7", residual("[\"mul\",[\"add\",[\"param\",\"a\"],[\"param\",\"b\"]],1]", 3, 4));
    }

    @Test
    void floatingPointKeepsItsIdentities() {
        Spec.Program program = Spec.parse("{\"scalar\":\"f64\",\"params\":[],\"inputs\":1,\"body\":[\"mul\",[\"input\",0],0]}");
        // In IEEE arithmetic x * 0 is not always 0, because NaN, infinity and -0.0 differ, so the
        // MUL node remains.
        assertEquals(Spec.Op.MUL, Specializer.residualize(program, new long[0]).op());
    }

    @Test
    void evaluateGivesTheProgramsWord() {
        Spec.Program integer = Spec.parse("""
                {"params":["a"],"inputs":1,"body":["let","y",["mul",["param","a"],["input",0]],
                 ["if",["lt",["local","y"],10],["local","y"],["sub",0,["local","y"]]]]}""");
        // Here a = 3. For x = 2, y = 6 < 10 gives 6; for x = 5, y = 15 is not below 10, so the
        // result is 0 - 15 = -15.
        assertEquals(6, Specializer.evaluate(integer, new long[] {3}, new long[] {2}));
        assertEquals(-15, Specializer.evaluate(integer, new long[] {3}, new long[] {5}));
        Spec.Program real = Spec.parse("{\"scalar\":\"f64\",\"params\":[],\"inputs\":1,\"body\":[\"add\",[\"input\",0],0.5]}");
        // f64 inputs and results travel as raw bits: 1.5 + 0.5 = 2.0.
        assertEquals(Double.doubleToLongBits(2.0),
                Specializer.evaluate(real, new long[0], new long[] {Double.doubleToLongBits(1.5)}));
    }

    @Test
    void refusesAWrongCountOfArguments() {
        Spec.Program program = Spec.parse("{\"params\":[\"a\",\"b\"],\"inputs\":1,\"body\":[\"input\",0]}");
        // The program has two parameters and one input, so one static, or no inputs, is refused.
        assertThrows(IllegalArgumentException.class, () -> Specializer.residualize(program, new long[] {1}));
        assertThrows(IllegalArgumentException.class, () -> Specializer.evaluate(program, new long[] {1}, new long[] {1}));
        assertThrows(IllegalArgumentException.class, () -> Specializer.evaluate(program, new long[] {1, 2}, new long[0]));
    }

    /** Residualizes a body over params a, b and two inputs, and renders it as OP(args), inN, localN or a literal. */
    private static String residual(String body, long a, long b) {
        Spec.Program program = Spec.parse("{\"params\":[\"a\",\"b\"],\"inputs\":2,\"body\":" + body + "}");
        return show(Specializer.residualize(program, new long[] {a, b}));
    }

    /**
     * Renders a tree as a literal, inN, localN, or OP(args) with its arguments comma-separated,
     * which keeps the expected strings short.
     */
    private static String show(Spec.Expr expr) {
        return switch (expr.op()) {
            case CONST -> Long.toString(expr.literal());
            case INPUT -> "in" + expr.slot();
            case LOCAL -> "local" + expr.slot();
            default -> expr.op() + expr.args().stream().map(SpecializerTest::show).collect(Collectors.joining(",", "(", ")"));
        };
    }
}
