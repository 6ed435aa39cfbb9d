/*
 * Turns a specialized Spec.Expr tree into a Truffle root whose nodes all compute raw long values,
 * then converts the final long to a Boolean, Long or Double according to the expression's result
 * type. lower sizes a frame with one static slot per local, using Specializer.localCount, and
 * recursively maps each operation to a node; no PARAM may remain. At run time Input reads from a
 * long[] passed as the first call argument, Let writes a static long slot before running its body,
 * and Local reads that slot back, so a Local only sees a value once an enclosing Let has filled
 * its slot.
 */
package research.catpe;

import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.frame.FrameSlotKind;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.CountingConditionProfile;

/** Final frame-backed lowering of a partially evaluated expression. */
final class KernelRoot extends RootNode {

    private final String name;
    private final Spec.Type resultType;
    @Child private ExprNode body;

    private KernelRoot(CatLanguage language, String name, Spec.Type resultType, FrameDescriptor descriptor, ExprNode body) {
        super(language, descriptor);
        this.name = name;
        this.resultType = resultType;
        this.body = body;
    }

    static KernelRoot lower(CatLanguage language, String sourceName, Spec.Expr expr) {
        FrameDescriptor.Builder descriptor = FrameDescriptor.newBuilder();
        // The slots are declared Static, so they may only be read and written through the
        // getLongStatic and setLongStatic calls that Local and Let use.
        descriptor.addSlots(Specializer.localCount(expr), FrameSlotKind.Static);
        return new KernelRoot(language, "catpe/kernel/" + sourceName, expr.type(), descriptor.build(), lowerExpression(expr));
    }

    private static ExprNode lowerExpression(Spec.Expr expr) {
        return switch (expr.op()) {
            case CONST -> new Constant(expr.literal());
            case INPUT -> new Input(expr.slot());
            case LOCAL -> new Local(expr.slot());
            case ADD, SUB, MUL, EQ, LT -> new Binary(
                    expr.op(), expr.args().getFirst().type(), lowerExpression(expr.args().get(0)), lowerExpression(expr.args().get(1)));
            case IF -> new Select(
                    lowerExpression(expr.args().get(0)), lowerExpression(expr.args().get(1)), lowerExpression(expr.args().get(2)));
            case LET -> new Let(expr.slot(), lowerExpression(expr.args().get(0)), lowerExpression(expr.args().get(1)));
            // There is no node for parameters, so a PARAM still in the tree aborts lowering
            // instead of producing a kernel.
            case PARAM -> throw new IllegalStateException("A parameter remained after specialization.");
        };
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Object execute(VirtualFrame frame) {
        // Every value travels as a long: booleans as 0 or 1 and doubles as their bit patterns. An
        // F64 result of 1.0 arrives as Double.doubleToLongBits(1.0) and is decoded back to 1.0,
        // and any non-zero BOOL result becomes true.
        long result = body.eval(frame);
        return switch (resultType) {
            case BOOL -> result != 0;
            case I64 -> result;
            case F64 -> Double.longBitsToDouble(result);
        };
    }

    private abstract static class ExprNode extends Node {
        abstract long eval(VirtualFrame frame);
    }

    private static final class Constant extends ExprNode {

        private final long value;

        Constant(long value) {
            this.value = value;
        }

        @Override
        long eval(VirtualFrame frame) {
            return value;
        }
    }

    private static final class Input extends ExprNode {

        private final int slot;

        Input(int slot) {
            this.slot = slot;
        }

        @Override
        long eval(VirtualFrame frame) {
            // The first call argument must be a long[], and slot indexes straight into it.
            return ((long[]) frame.getArguments()[0])[slot];
        }
    }

    private static final class Local extends ExprNode {

        private final int slot;

        Local(int slot) {
            this.slot = slot;
        }

        @Override
        long eval(VirtualFrame frame) {
            return frame.getLongStatic(slot);
        }
    }

    private static final class Binary extends ExprNode {

        private final Spec.Op op;
        private final Spec.Type operandType;
        @Child private ExprNode left;
        @Child private ExprNode right;

        Binary(Spec.Op op, Spec.Type operandType, ExprNode left, ExprNode right) {
            this.op = op;
            this.operandType = operandType;
            this.left = left;
            this.right = right;
        }

        @Override
        long eval(VirtualFrame frame) {
            long a = left.eval(frame);
            long b = right.eval(frame);
            // Double operands are decoded before comparing because bit equality differs from
            // double equality: -0.0 and 0.0 have different bits yet EQ gives 1, and NaN compares
            // equal to nothing, not even itself.
            if (operandType == Spec.Type.F64) {
                return evalDouble(Double.longBitsToDouble(a), Double.longBitsToDouble(b));
            }
            return switch (op) {
                // Integer arithmetic wraps on overflow, as Java long arithmetic does.
                case ADD -> a + b;
                case SUB -> a - b;
                case MUL -> a * b;
                case EQ -> a == b ? 1 : 0;
                case LT -> a < b ? 1 : 0;
                default -> throw new IllegalStateException("Unexpected binary operation " + op);
            };
        }

        private long evalDouble(double a, double b) {
            return switch (op) {
                // Arithmetic results are re-encoded as bits, while the comparisons below return a
                // plain 0 or 1, so a comparison's result must be read as BOOL, not as F64.
                case ADD -> Double.doubleToLongBits(a + b);
                case SUB -> Double.doubleToLongBits(a - b);
                case MUL -> Double.doubleToLongBits(a * b);
                case EQ -> a == b ? 1 : 0;
                case LT -> a < b ? 1 : 0;
                default -> throw new IllegalStateException("Unexpected binary operation " + op);
            };
        }
    }

    private static final class Select extends ExprNode {

        /**
         * Counts how often each branch is taken so the compiler can weigh them. Only the chosen
         * branch is evaluated.
         */
        private final CountingConditionProfile profile = CountingConditionProfile.create();
        @Child private ExprNode condition;
        @Child private ExprNode whenTrue;
        @Child private ExprNode whenFalse;

        Select(ExprNode condition, ExprNode whenTrue, ExprNode whenFalse) {
            this.condition = condition;
            this.whenTrue = whenTrue;
            this.whenFalse = whenFalse;
        }

        @Override
        long eval(VirtualFrame frame) {
            if (profile.profile(condition.eval(frame) != 0)) {
                return whenTrue.eval(frame);
            }
            return whenFalse.eval(frame);
        }
    }

    private static final class Let extends ExprNode {

        private final int slot;
        @Child private ExprNode value;
        @Child private ExprNode body;

        Let(int slot, ExprNode value, ExprNode body) {
            this.slot = slot;
            this.value = value;
            this.body = body;
        }

        @Override
        long eval(VirtualFrame frame) {
            // The slot is written before the body runs so that Local nodes in the body read this
            // value. The slot still holds it after the body returns.
            frame.setLongStatic(slot, value.eval(frame));
            return body.eval(frame);
        }
    }
}
