/*
 * Turns a program description into a polyglot-visible module whose compile member specializes that
 * program on fixed static arguments and returns a callable kernel. Parsing happens once, in parse,
 * and each run of the returned call target builds a fresh Module with its own kernel cache.
 * Module.compile converts the static arguments to a long[], reuses a cached Kernel for the same
 * values, or residualizes the program through Specializer and lowers the residual through
 * KernelRoot. Kernel execution converts the runtime inputs the same way and passes them to the
 * lowered call target. All scalars travel as long values, with F64 carried as raw IEEE bits.
 */
package research.catpe;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.ExceptionType;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.DirectCallNode;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.source.Source;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@TruffleLanguage.Registration(
        id = "catpe",
        name = "Categorical Partial Evaluation",
        defaultMimeType = "application/x-catpe+json",
        characterMimeTypes = "application/x-catpe+json",
        version = "0.1")
public final class CatLanguage extends TruffleLanguage<CatLanguage.Context> {
    /**
     * Holds no per-context state; every piece of runtime state lives in the Module objects.
     */
    static final class Context {
    }

    @Override
    protected Context createContext(Env environment) {
        return new Context();
    }

    /**
     * The source is parsed eagerly, so a malformed program fails at parse time rather than on the
     * first call. The root node only captures the parsed program, and every execution hands out a
     * new Module, so separate evaluations never share kernels.
     */
    @Override
    protected CallTarget parse(ParsingRequest request) {
        Source source = request.getSource();
        String sourceName = source.getName();
        Spec.Program program;
        try {
            program = Spec.parse(source.getCharacters().toString());
        } catch (IllegalArgumentException error) {
            // Only IllegalArgumentException is translated; it becomes a guest parse error whose
            // message is the original one.
            throw new InvalidSpecification(error.getMessage());
        }
        return new RootNode(this) {
            @Override
            public Object execute(VirtualFrame frame) {
                return new Module(CatLanguage.this, sourceName, program);
            }

            @Override
            public String getName() {
                return "catpe/module/" + sourceName;
            }
        }.getCallTarget();
    }

    /**
     * Exposed through interop as a parse error, so embedders see a syntax-style failure rather
     * than an internal host exception.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class InvalidSpecification extends AbstractTruffleException {
        private static final long serialVersionUID = 1L;

        InvalidSpecification(String message) {
            super(message);
        }

        @ExportMessage
        ExceptionType getExceptionType() {
            return ExceptionType.PARSE_ERROR;
        }

        /**
         * Reporting false tells interactive hosts that adding more source text will not fix the
         * error.
         */
        @ExportMessage
        boolean isExceptionIncompleteSource() {
            return false;
        }
    }

    /**
     * Shared by Module.compile (with the uncached library) and by Kernel execution (with a cached
     * one). The argument count must equal arity exactly, because the minimum and maximum passed to
     * ArityException are both arity. For F64 each value is read as a double and stored as its bit
     * pattern. Any other scalar type is read with asLong, so a host value such as 2.5 fails for an
     * integer program and becomes an UnsupportedTypeException that names the argument index.
     */
    private static long[] scalarArguments(
            Object[] arguments,
            int arity,
            Spec.Type scalar,
            InteropLibrary interop) throws ArityException, UnsupportedTypeException {
        if (arguments.length != arity) {
            throw ArityException.create(arity, arity, arguments.length);
        }
        long[] result = new long[arity];
        for (int i = 0; i < arity; i++) {
            try {
                result[i] = scalar == Spec.Type.F64
                        ? Double.doubleToLongBits(interop.asDouble(arguments[i]))
                        : interop.asLong(arguments[i]);
            } catch (UnsupportedMessageException error) {
                String target = scalar == Spec.Type.F64
                        ? "a binary64 number"
                        : "a signed 64-bit integer";
                throw UnsupportedTypeException.create(
                        arguments, "Argument " + i + " must fit exactly in " + target + ".");
            }
        }
        return result;
    }

    /**
     * The interop object a parsed source evaluates to. It exposes compile as both a readable and
     * an invocable member, plus two read-only counts. It owns an LRU cache of compiled kernels
     * keyed by the exact static argument values.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Module implements TruffleObject {
        /**
         * Bounds how many specializations one module keeps; the 65th distinct key evicts the least
         * recently used entry.
         */
        private static final int CACHE_LIMIT = 64;
        private static final MemberNames MEMBERS = new MemberNames(
                "compile", "staticArity", "inputCount");

        private final CatLanguage language;
        private final String sourceName;
        private final Spec.Program program;
        private final CompileMethod compileMethod;
        /**
         * Passing true as the third argument gives access order, so every get moves a hit to the
         * end and the first key in iteration order is always the least recently used. The map is
         * touched only inside the synchronized compile.
         */
        private final Map<StaticKey, Kernel> kernels =
                new LinkedHashMap<>(16, 0.75f, true);

        Module(CatLanguage language, String sourceName, Spec.Program program) {
            this.language = language;
            this.sourceName = sourceName;
            this.program = program;
            compileMethod = new CompileMethod(this);
        }

        @ExportMessage
        boolean hasMembers() {
            return true;
        }

        @ExportMessage
        Object getMembers(boolean includeInternal) {
            return MEMBERS;
        }

        @ExportMessage
        boolean isMemberReadable(String member) {
            return member.equals("compile") || member.equals("staticArity")
                    || member.equals("inputCount");
        }

        @ExportMessage
        Object readMember(String member) throws UnknownIdentifierException {
            return switch (member) {
                case "compile" -> compileMethod;
                // Reports the number of static parameters, which is the arity compile demands.
                case "staticArity" -> program.params().size();
                case "inputCount" -> program.inputs();
                default -> throw UnknownIdentifierException.create(member);
            };
        }

        @ExportMessage
        boolean isMemberInvocable(String member) {
            return member.equals("compile");
        }

        @ExportMessage
        Object invokeMember(String member, Object[] arguments)
                throws UnknownIdentifierException, ArityException, UnsupportedTypeException {
            if (!isMemberInvocable(member)) {
                throw UnknownIdentifierException.create(member);
            }
            return compile(arguments);
        }

        /**
         * Runs behind a boundary because it uses a HashMap, a monitor and the uncached interop
         * library, none of which belong in compiled code. Synchronizing makes the lookup, eviction
         * and insertion one step, so two threads compiling the same key cannot both insert.
         */
        @CompilerDirectives.TruffleBoundary
        synchronized Kernel compile(Object[] arguments)
                throws ArityException, UnsupportedTypeException {
            long[] staticArguments = scalarArguments(
                    arguments, program.params().size(), program.scalar(),
                    InteropLibrary.getUncached());
            // The key holds the converted longs, so for F64 programs 0.0 and -0.0 are distinct
            // keys, while two NaNs with identical bits share a kernel.
            StaticKey key = new StaticKey(staticArguments);
            Kernel existing = kernels.get(key);
            if (existing != null) {
                return existing;
            }

            // Each cache miss creates a new call target, so the identity of Kernel.target is
            // unique per cached entry.
            Spec.Expr residual = Specializer.residualize(program, staticArguments);
            CallTarget target =
                    KernelRoot.lower(language, sourceName, residual).getCallTarget();
            Kernel compiled = new Kernel(
                    target, program.inputs(), program.scalar(),
                    Specializer.nodeCount(residual));
            // Eviction runs before put, which keeps the map at 64 entries or fewer; a kernel that
            // was already returned stays usable after it is evicted.
            if (kernels.size() == CACHE_LIMIT) {
                kernels.remove(kernels.keySet().iterator().next());
            }
            kernels.put(key, compiled);
            return compiled;
        }

        /**
         * A record's generated equals compares array references, so content equality and hashing
         * are redefined here; without this every compile call would miss the cache.
         */
        private record StaticKey(long[] values) {
            @Override
            public boolean equals(Object other) {
                return other instanceof StaticKey key
                        && Arrays.equals(values, key.values);
            }

            @Override
            public int hashCode() {
                return Arrays.hashCode(values);
            }
        }
    }

    /**
     * Gives the result of reading the compile member an executable form that forwards to the same
     * Module, so calling it shares that module's cache and lock.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class CompileMethod implements TruffleObject {
        private final Module module;

        CompileMethod(Module module) {
            this.module = module;
        }

        @ExportMessage
        boolean isExecutable() {
            return true;
        }

        @ExportMessage
        Object execute(Object[] arguments) throws ArityException, UnsupportedTypeException {
            return module.compile(arguments);
        }
    }

    /**
     * A compiled specialization. Executing it checks the runtime inputs against arity and scalar
     * type, then calls the lowered target. nodeCount is the size of the residual expression and is
     * exposed as a read-only member.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class Kernel implements TruffleObject {
        private static final MemberNames MEMBERS = new MemberNames("nodeCount");

        final CallTarget target;
        final int arity;
        final Spec.Type scalar;
        private final int nodeCount;

        Kernel(CallTarget target, int arity, Spec.Type scalar, int nodeCount) {
            this.target = target;
            this.arity = arity;
            this.scalar = scalar;
            this.nodeCount = nodeCount;
        }

        @ExportMessage
        boolean isExecutable() {
            return true;
        }

        /**
         * The first three distinct kernel targets seen at a call site each get a DirectCallNode,
         * which can be inlined. A fourth replaces them all with one IndirectCallNode. Both
         * specializations share one interop library that handles up to four argument shapes.
         */
        @ExportMessage
        static final class Execute {
            @Specialization(guards = "receiver.target == call.getCallTarget()", limit = "3")
            static Object direct(
                    Kernel receiver,
                    Object[] arguments,
                    @Cached("create(receiver.target)") DirectCallNode call,
                    @Cached.Shared("arguments")
                    @CachedLibrary(limit = "4") InteropLibrary interop)
                    throws ArityException, UnsupportedTypeException {
                long[] inputs = scalarArguments(
                        arguments, receiver.arity, receiver.scalar, interop);
                // The target receives exactly one frame argument: the long[] of converted inputs.
                return call.call(new Object[] { inputs });
            }

            @Specialization(replaces = "direct")
            static Object indirect(
                    Kernel receiver,
                    Object[] arguments,
                    @Cached IndirectCallNode call,
                    @Cached.Shared("arguments")
                    @CachedLibrary(limit = "4") InteropLibrary interop)
                    throws ArityException, UnsupportedTypeException {
                long[] inputs = scalarArguments(
                        arguments, receiver.arity, receiver.scalar, interop);
                return call.call(receiver.target, new Object[] { inputs });
            }
        }

        @ExportMessage
        boolean hasMembers() {
            return true;
        }

        @ExportMessage
        Object getMembers(boolean includeInternal) {
            return MEMBERS;
        }

        @ExportMessage
        boolean isMemberReadable(String member) {
            return member.equals("nodeCount");
        }

        @ExportMessage
        Object readMember(String member) throws UnknownIdentifierException {
            if (!isMemberReadable(member)) {
                throw UnknownIdentifierException.create(member);
            }
            return nodeCount;
        }
    }

    /**
     * A read-only string array returned as the member list. Index checks reject negatives and
     * values at or past the length before the long is narrowed to int.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class MemberNames implements TruffleObject {
        private final String[] names;

        MemberNames(String... names) {
            this.names = names;
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return names.length;
        }

        @ExportMessage
        boolean isArrayElementReadable(long index) {
            return index >= 0 && index < names.length;
        }

        @ExportMessage
        String readArrayElement(long index) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                throw InvalidArrayIndexException.create(index);
            }
            return names[(int) index];
        }
    }
}
