/*
 * Partially evaluates a parsed program against known parameter values, and can also interpret it
 * fully. residualize replaces parameters with constants, folds constant operations and
 * conditionals, substitutes constant let values and drops bindings that are no longer referenced.
 * The result is a residual expression over the remaining inputs and locals. evaluate computes the
 * whole result as a raw 64-bit word, with F64 as IEEE 754 bits and BOOL as 0 or 1. Both size their
 * local table with localCount and rely on every LET having its own slot.
 */
package research.catpe;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public final class Specializer {
    private Specializer() {}

    /**
     * statics holds one word per parameter in declaration order, with F64 values given as raw
     * bits. The locals array holds only the constant values of let bindings being specialized at
     * the moment.
     */
    public static Spec.Expr residualize(Spec.Program program, long[] statics) {
        if (statics.length != program.params().size()) {
            throw new IllegalArgumentException("Expected " + program.params().size()
                    + " static parameters, received " + statics.length);
        }
        return specialize(program.body(), statics, new Spec.Expr[localCount(program.body())]).expr();
    }

    /**
     * Returns the body's word, which for an f64 program is the result's IEEE 754 bits.
     */
    public static long evaluate(Spec.Program program, long[] statics, long[] inputs) {
        if (statics.length != program.params().size() || inputs.length != program.inputs()) {
            throw new IllegalArgumentException("Static or dynamic argument count differs from specification");
        }
        return evaluate(program.body(), statics, inputs, new long[localCount(program.body())]);
    }

    public static int nodeCount(Spec.Expr expression) {
        int count = 1;
        for (Spec.Expr child : expression.args()) count += nodeCount(child);
        return count;
    }

    /**
     * Returns one more than the highest slot on any LET or LOCAL node, or 0 when there are none;
     * for example, slots 0 and 2 give 3.
     */
    public static int localCount(Spec.Expr expression) {
        int count = expression.op() == Spec.Op.LET || expression.op() == Spec.Op.LOCAL
                ? expression.slot() + 1 : 0;
        for (Spec.Expr child : expression.args()) count = Math.max(count, localCount(child));
        return count;
    }

    /**
     * Returns the specialized expression together with the set of local slots it still reads
     * without binding them itself.
     */
    private static Residual specialize(Spec.Expr expression, long[] statics, Spec.Expr[] locals) {
        List<Spec.Expr> args = expression.args();
        return switch (expression.op()) {
            case CONST, INPUT -> leaf(expression);
            // The static word becomes the constant's literal unchanged, so it is read in the
            // program's scalar type.
            case PARAM -> leaf(constant(expression.type(), statics[expression.slot()]));
            case LOCAL -> specializeLocal(expression, locals);
            case IF -> {
                Residual condition = specialize(args.get(0), statics, locals);
                // A constant condition selects one branch, and the other is never specialized; a
                // static flag of 0, for instance, keeps only args[2].
                if (condition.expr().op() == Spec.Op.CONST) {
                    int selected = condition.expr().literal() != 0 ? 1 : 2;
                    yield specialize(args.get(selected), statics, locals);
                }
                yield rebuild(expression,
                        condition,
                        specialize(args.get(1), statics, locals),
                        specialize(args.get(2), statics, locals));
            }
            case LET -> {
                Residual value = specialize(args.get(0), statics, locals);
                int slot = expression.slot();
                // Constant values are substituted into the body directly.
                if (value.expr().op() == Spec.Op.CONST) locals[slot] = value.expr();
                // When the value is constant, every reference to this slot in the body is
                // replaced, so the binding is always dropped below.
                Residual body = specialize(args.get(1), statics, locals);
                // Cleared after the body so the constant is not seen outside its scope.
                locals[slot] = null;
                // Drop the binding when the residual body no longer refers to it.
                if (!body.free().get(slot)) yield body;
                // The rebuilt LET binds this slot, so it is no longer free outside the LET; the
                // value's own free slots still propagate.
                body.free().clear(slot);
                yield rebuild(expression, value, body);
            }
            case ADD, SUB, MUL, EQ, LT -> specializeBinary(expression,
                    specialize(args.get(0), statics, locals),
                    specialize(args.get(1), statics, locals));
        };
    }

    private static Residual specializeLocal(Spec.Expr expression, Spec.Expr[] locals) {
        Spec.Expr known = locals[expression.slot()];
        // A known constant replaces the reference; otherwise the reference stays and its slot is
        // recorded as free.
        if (known != null) return leaf(known);
        Residual residual = leaf(expression);
        residual.free().set(expression.slot());
        return residual;
    }

    private static Residual specializeBinary(Spec.Expr expr, Residual left, Residual right) {
        Spec.Expr a = left.expr();
        Spec.Expr b = right.expr();
        // Folding uses the operand type, because EQ and LT produce BOOL from I64 or F64 operands;
        // ['add', 2, 3] folds to 5.
        if (a.op() == Spec.Op.CONST && b.op() == Spec.Op.CONST) {
            return leaf(constant(expr.type(), binary(expr.op(), a.type(), a.literal(), b.literal())));
        }
        // Algebraic identities are applied to integer operands only.
        if (a.type() != Spec.Type.I64) return rebuild(expr, left, right);
        if (expr.op() == Spec.Op.MUL) {
            // ['mul', ['input', 0], 0] becomes the constant 0, and the input operand is discarded.
            if (isWord(a, 0) || isWord(b, 0)) return leaf(constant(Spec.Type.I64, 0));
            if (isWord(a, 1)) return right;
            if (isWord(b, 1)) return left;
        }
        // x+0 and x-0 yield x, and 0+x yields x, but 0-x is kept.
        if ((expr.op() == Spec.Op.ADD || expr.op() == Spec.Op.SUB) && isWord(b, 0)) return left;
        if (expr.op() == Spec.Op.ADD && isWord(a, 0)) return right;
        return rebuild(expr, left, right);
    }

    private static boolean isWord(Spec.Expr expr, long word) {
        // The I64 check stops BOOL constants, and F64 constants whose bits happen to equal the
        // word, from matching.
        return expr.op() == Spec.Op.CONST && expr.type() == Spec.Type.I64 && expr.literal() == word;
    }

    private static Spec.Expr constant(Spec.Type type, long word) {
        return new Spec.Expr(Spec.Op.CONST, type, word, 0, List.of());
    }

    private static Residual leaf(Spec.Expr expr) {
        return new Residual(expr, new BitSet());
    }

    /**
     * Keeps the original node's op, type, literal and slot with the new children, and the free set
     * is the union of the children's sets.
     */
    private static Residual rebuild(Spec.Expr original, Residual... residuals) {
        ArrayList<Spec.Expr> args = new ArrayList<>(residuals.length);
        BitSet free = new BitSet();
        for (Residual residual : residuals) {
            args.add(residual.expr());
            free.or(residual.free());
        }
        return new Residual(new Spec.Expr(original.op(), original.type(), original.literal(), original.slot(), args),
                free);
    }

    /**
     * Only the chosen branch of an IF is evaluated. LET writes its slot and then evaluates the
     * body without restoring it, since each LET has its own slot.
     */
    private static long evaluate(Spec.Expr expression, long[] statics, long[] inputs, long[] locals) {
        List<Spec.Expr> args = expression.args();
        return switch (expression.op()) {
            case CONST -> expression.literal();
            case INPUT -> inputs[expression.slot()];
            case PARAM -> statics[expression.slot()];
            case LOCAL -> locals[expression.slot()];
            case IF -> {
                long condition = evaluate(args.get(0), statics, inputs, locals);
                yield evaluate(args.get(condition != 0 ? 1 : 2), statics, inputs, locals);
            }
            case LET -> {
                locals[expression.slot()] = evaluate(args.get(0), statics, inputs, locals);
                yield evaluate(args.get(1), statics, inputs, locals);
            }
            // The operand type, not the result type, selects integer or floating arithmetic.
            case ADD, SUB, MUL, EQ, LT -> binary(expression.op(), args.get(0).type(),
                    evaluate(args.get(0), statics, inputs, locals),
                    evaluate(args.get(1), statics, inputs, locals));
        };
    }

    /**
     * Integer arithmetic wraps on overflow, so Long.MAX_VALUE + 1 gives Long.MIN_VALUE.
     * Comparisons return 1 or 0, and F64 ones follow Java double rules, so NaN is never equal to
     * or less than anything.
     */
    private static long binary(Spec.Op op, Spec.Type type, long a, long b) {
        if (type == Spec.Type.F64) {
            double x = Double.longBitsToDouble(a);
            double y = Double.longBitsToDouble(b);
            return switch (op) {
                case ADD -> Double.doubleToLongBits(x + y);
                case SUB -> Double.doubleToLongBits(x - y);
                case MUL -> Double.doubleToLongBits(x * y);
                case EQ -> x == y ? 1 : 0;
                case LT -> x < y ? 1 : 0;
                default -> throw new IllegalArgumentException("Expected a binary primitive");
            };
        }
        return switch (op) {
            case ADD -> a + b;
            case SUB -> a - b;
            case MUL -> a * b;
            case EQ -> a == b ? 1 : 0;
            case LT -> a < b ? 1 : 0;
            default -> throw new IllegalArgumentException("Expected a binary primitive");
        };
    }

    /**
     * free marks the local slots that expr references but does not bind within itself.
     */
    private record Residual(Spec.Expr expr, BitSet free) {}
}
