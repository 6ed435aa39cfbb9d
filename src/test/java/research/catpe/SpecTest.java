/*
 * Checks Spec.parse. A program parses into a typed expression tree with parameter, input and local
 * slots resolved; f64 literals are kept as raw bits. Malformed programs are rejected with a
 * message giving the JSON path of the fault and the reason. Bodies of depth up to MAX_DEPTH are
 * accepted, and any deeper body is refused.
 */
package research.catpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static research.catpe.Spec.Op.*;
import static research.catpe.Spec.Type.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SpecTest {
    @Test
    void parsesParamsInputsLetIfAndComparison() {
        Spec.Program program = Spec.parse("""
                {"params":["k"],"inputs":2,
                 "body":["let","x",["input",0],["if",["lt",["local","x"],["param","k"]],["local","x"],["input",1]]]}""");
        // The tree is built as Expr(op, type, literal, slot, args). The local x and the parameter
        // k both resolve to slot 0, and input 1 to slot 1.
        Spec.Expr x = new Spec.Expr(LOCAL, I64, 0, 0, List.of());
        Spec.Expr k = new Spec.Expr(PARAM, I64, 0, 0, List.of());
        // LT and IF carry slot -1 because they name no slot; LET holds slot 0, the slot it binds.
        Spec.Expr less = new Spec.Expr(LT, BOOL, 0, -1, List.of(x, k));
        Spec.Expr choice = new Spec.Expr(IF, I64, 0, -1, List.of(less, x, new Spec.Expr(INPUT, I64, 0, 1, List.of())));
        Spec.Expr body = new Spec.Expr(LET, I64, 0, 0, List.of(new Spec.Expr(INPUT, I64, 0, 0, List.of()), choice));
        assertEquals(new Spec.Program(List.of("k"), 2, body), program);
    }

    @Test
    void readsF64LiteralsAsBits() {
        Spec.Program program = Spec.parse("{\"scalar\":\"f64\",\"params\":[],\"inputs\":0,\"body\":2}");
        assertEquals(F64, program.body().type());
        // The f64 literal is stored as the IEEE bit pattern of 2.0, even though the JSON wrote the
        // integer 2.
        assertEquals(Double.doubleToLongBits(2.0), program.body().literal());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            {"params":[],"inputs":0,"body":1,"extra":1}           | $.extra: unknown program field
            {"params":["a","b","a"],"inputs":0,"body":1}           | $.params[2]: duplicate parameter 'a'
            {"params":[],"inputs":0,"body":["pow",1,2]}            | $.body[0]: unknown operator 'pow'
            {"params":[],"inputs":0,"body":["add",true,1]}         | $.body[1]: expected I64, found BOOL
            {"params":[],"inputs":0,"body":["lt",1,2]}             | $.body: expected I64, found BOOL
            {"params":[],"inputs":0,"body":["add",1]}              | $.body: operator 'add' expects 2 operand(s)
            {"params":[],"inputs":2,"body":["input",2]}            | $.body[1]: expected an integer from 0 through 1
            {"params":[],"inputs":0,"body":["input",0]}            | $.body[1]: no input slots are declared
            {"params":[],"inputs":0,"body":["param","k"]}          | $.body[1]: unknown parameter 'k'
            {"params":[],"inputs":0,"body":["local","y"]}          | $.body[1]: unbound local 'y'
            {"params":[],"inputs":0,"body":["add",["let","y",1,["local","y"]],["local","y"]]} | $.body[2][1]: unbound local 'y'
            {"params":[],"inputs":0,"body":1.5}                    | $.body: expected a signed 64-bit integer, a Boolean or an operator array
            {"scalar":"f64","params":[],"inputs":0,"body":1e400}   | $.body: floating-point literal must be finite in binary64
            {"params":[],"body":1}                                 | $.inputs: expected an integer from 0 through 256
            """)
    void rejectsWithPathAndReason(String json, String message) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> Spec.parse(json)).getMessage());
    }

    @Test
    void enforcesTheDepthLimit() {
        // Exactly MAX_DEPTH parses. One level more is reported at the innermost literal, which
        // sits MAX_DEPTH operand steps ([1] each) below $.body.
        Spec.parse(nested(Spec.MAX_DEPTH));
        String message = assertThrows(IllegalArgumentException.class, () -> Spec.parse(nested(Spec.MAX_DEPTH + 1))).getMessage();
        assertEquals("$.body" + "[1]".repeat(Spec.MAX_DEPTH) + ": program exceeds its expression size or depth limit", message);
    }

    /** A program whose body has the given expression depth: subtractions of 0 around the literal 1. */
    private static String nested(int depth) {
        String body = "1";
        // The loop wraps depth - 1 times, so nested(1) is 1 and nested(3) is
        // ["sub",["sub",1,0],0].
        for (int level = 1; level < depth; level++) body = "[\"sub\"," + body + ",0]";
        return "{\"params\":[],\"inputs\":0,\"body\":" + body + "}";
    }
}
