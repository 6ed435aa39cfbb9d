/*
 * The README's example: evaluates a catpe program, compiles it on a static argument and prints
 * what the kernel returns for a few inputs.
 */
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

public final class Example {
    public static void main(String[] args) {
        String program = "{\"params\":[\"k\"],\"inputs\":1,\"body\":[\"mul\",[\"param\",\"k\"],[\"input\",0]]}";
        try (Context context = Context.newBuilder("catpe").build()) {
            Value module = context.eval("catpe", program);
            Value kernel = module.invokeMember("compile", 3);
            System.out.println("k = 3, nodeCount = " + kernel.getMember("nodeCount"));
            for (long x = 1; x <= 4; x++) {
                System.out.println("kernel(" + x + ") = " + kernel.execute(x));
            }
        }
    }
}
