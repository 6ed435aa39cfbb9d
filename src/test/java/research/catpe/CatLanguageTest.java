/*
 * Tests the catpe language through the polyglot API. Evaluating a source gives a module; compiling
 * it with static arguments gives an executable kernel. Malformed programs surface as syntax errors
 * and bad arguments as IllegalArgumentException, and kernels built from the workload fixtures must
 * agree with their oracles. All tests in the class share one Context, which is closed after the
 * last test; the other test classes build theirs through context().
 */
package research.catpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class CatLanguageTest {
    /**
     * Shared by every test here, so each test must leave it usable; close() releases it only after
     * all of them have run.
     */
    static final Context CONTEXT = context();

    /** The one Context of a test class, without the fallback runtime's warning. */
    static Context context() {
        return Context.newBuilder("catpe").option("engine.WarnInterpreterOnly", "false").build();
    }

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    @Test
    void aSourceEvaluatesToAModuleThatCompilesKernels() {
        // With k as the only parameter and one input slot, the module reports staticArity 1 and
        // inputCount 1.
        Value module = CONTEXT.eval("catpe",
                "{\"params\":[\"k\"],\"inputs\":1,\"body\":[\"mul\",[\"param\",\"k\"],[\"input\",0]]}");
        assertEquals(Set.of("compile", "staticArity", "inputCount"), module.getMemberKeys());
        assertEquals(1, module.getMember("staticArity").asInt());
        assertEquals(1, module.getMember("inputCount").asInt());
        // Compiling with k = 3 leaves mul(3, input 0), which is three nodes, and executing it on 7
        // gives 3 * 7 = 21.
        Value kernel = module.invokeMember("compile", 3);
        assertEquals(3, kernel.getMember("nodeCount").asInt());
        assertEquals(21, kernel.execute(7).asLong());
        // Compiling again with the same static, here by executing the compile member, is expected
        // to give an equal kernel, while k = 4 gives a different one.
        assertEquals(kernel, module.getMember("compile").execute(3));
        assertNotEquals(kernel, module.invokeMember("compile", 4));
        // With k = 0 the integer product folds to the constant 0, so the kernel has a single node.
        assertEquals(1, module.invokeMember("compile", 0).getMember("nodeCount").asInt());
    }

    @Test
    void runsFloatingPointKernels() {
        Value module = CONTEXT.eval("catpe", """
                {"scalar":"f64","params":["s"],"inputs":2,
                 "body":["if",["lt",["input",0],["input",1]],["mul",["param","s"],["input",1]],["input",0]]}""");
        // Here s = 0.5: for inputs (1, 3), 1 < 3, so the result is 0.5 * 3 = 1.5; for (4, 3), the
        // comparison fails and input 0, which is 4.0, comes back.
        Value kernel = module.invokeMember("compile", 0.5);
        assertEquals(1.5, kernel.execute(1.0, 3.0).asDouble());
        assertEquals(4.0, kernel.execute(4.0, 3.0).asDouble());
    }

    @Test
    void refusesMalformedProgramsAndArguments() {
        // An unknown operator is a syntax error, and its message carries the JSON path of the
        // operator name, $.body[0].
        PolyglotException error = assertThrows(PolyglotException.class,
                () -> CONTEXT.eval("catpe", "{\"params\":[],\"inputs\":0,\"body\":[\"pow\",1,2]}"));
        assertTrue(error.isSyntaxError());
        assertEquals("$.body[0]: unknown operator 'pow'", error.getMessage());
        Value module = CONTEXT.eval("catpe", "{\"params\":[\"k\"],\"inputs\":1,\"body\":[\"param\",\"k\"]}");
        // The i64 parameter needs exactly one integer argument, so a missing argument, a string
        // and the non-integral 2.5 are all refused.
        assertThrows(IllegalArgumentException.class, () -> module.invokeMember("compile"));
        assertThrows(IllegalArgumentException.class, () -> module.invokeMember("compile", "x"));
        assertThrows(IllegalArgumentException.class, () -> module.invokeMember("compile", 2.5));
        Value kernel = module.invokeMember("compile", 2);
        // This kernel has one input slot, so two arguments or a string input are refused.
        assertThrows(IllegalArgumentException.class, () -> kernel.execute(1, 2));
        assertThrows(IllegalArgumentException.class, () -> kernel.execute("x"));
    }

    @ParameterizedTest
    @MethodSource("research.catpe.WorkloadsTest#fixtures")
    void kernelsOfWorkloadFixturesMatchTheirOracles(Workloads.Fixture fixture) {
        // The statics are boxed so that each one reaches compile as a separate polyglot argument;
        // the inputs are boxed in the same way for execute.
        Value kernel = CONTEXT.eval("catpe", fixture.source())
                .invokeMember("compile", Arrays.stream(fixture.statics()).boxed().toArray());
        long[] inputs = fixture.exampleInputs();
        assertEquals(fixture.oracle().applyAsLong(inputs), kernel.execute(Arrays.stream(inputs).boxed().toArray()).asLong());
    }
}
