/*
 * Registers an InteropLibrary export for CatLanguage.Module so that interop callers can list, read
 * and invoke its members. Each message checks that the receiver is a Module, casts it and forwards
 * the call with its arguments unchanged to the Module method of the same name, which means return
 * values and thrown interop exceptions come straight from the Module. Registration happens in the
 * static initializer when the class loads. The export hands out two shared singletons: an uncached
 * variant whose methods run behind TruffleBoundary and stay out of partial evaluation, and a
 * cached variant whose forwarding calls can be inlined. Neither stores per-receiver state, so one
 * instance serves all modules.
 */
package research.catpe;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(CatLanguage.Module.class)
final class ModuleGen {

    /**
     * Resolved once; it is consulted only in assertions, which require that a Module receiver
     * supplies no dynamic dispatch of its own.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs once, during class initialization, and binds the Module class to the export created
        // here.
        LibraryExport.register(CatLanguage.Module.class,
                        new InteropLibraryExports());
    }

    /**
     * Never instantiated; all of its work happens in static state.
     */
    private ModuleGen() {
    }

    @GeneratedBy(CatLanguage.Module.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Created eagerly and shared, since the forwarding below reads nothing but its arguments.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, CatLanguage.Module.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // Only an assertion guards the receiver, so the same instance is returned for any
            // object when assertions are disabled.
            assert receiver instanceof CatLanguage.Module;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof CatLanguage.Module;
            // The cached variant is also a single shared instance rather than one per call site,
            // because it has no per-receiver state to specialize on.
            return CACHE;
        }

        @DenyReplace
        @GeneratedBy(CatLanguage.Module.class)
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                // A pure class test: every Module is accepted and anything else, including null,
                // is rejected.
                assert !(receiver instanceof CatLanguage.Module) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof CatLanguage.Module;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean hasMembers(Object receiverValue) {
                // Callers must have checked accepts already. With assertions off, a foreign
                // receiver fails at the cast with ClassCastException instead.
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                return receiver.hasMembers();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object getMembers(Object receiverValue, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                // includeInternal is passed through as given, so whether internal members are
                // listed is decided entirely by the Module.
                return receiver.getMembers(includeInternal);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isMemberReadable(Object receiverValue, String identifier) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                // Readability is answered by the Module alone, and nothing here caches it between
                // calls.
                return receiver.isMemberReadable(identifier);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object readMember(Object receiverValue, String identifier) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                // The identifier string goes through without checking, so an unknown name surfaces
                // as whatever the Module throws, such as UnknownIdentifierException.
                return receiver.readMember(identifier);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isMemberInvocable(Object receiverValue, String identifier) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                // Invocability is decided by the Module per identifier, with the answer not
                // recorded here.
                return receiver.isMemberInvocable(identifier);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object invokeMember(Object receiverValue, String identifier, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                // The varargs array is handed over as is, so argument count and types are
                // validated only by the Module, which may raise ArityException or
                // UnsupportedTypeException.
                return receiver.invokeMember(identifier, arguments);
            }

        }

        @GeneratedBy(CatLanguage.Module.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Uses the same class test as the uncached variant, so both serve exactly the same
                // receivers.
                assert !(receiver instanceof CatLanguage.Module) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof CatLanguage.Module;
            }

            @Override
            public boolean hasMembers(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                return receiver.hasMembers();
            }

            @Override
            public Object getMembers(Object receiverValue, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                // As in the uncached path, the Module alone decides what a member listing
                // contains.
                return receiver.getMembers(includeInternal);
            }

            @Override
            public boolean isMemberReadable(Object receiverValue, String identifier) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                return receiver.isMemberReadable(identifier);
            }

            @Override
            public Object readMember(Object receiverValue, String identifier) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                return receiver.readMember(identifier);
            }

            @Override
            public boolean isMemberInvocable(Object receiverValue, String identifier) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                return receiver.isMemberInvocable(identifier);
            }

            @Override
            public Object invokeMember(Object receiverValue, String identifier, Object... arguments) throws UnsupportedMessageException, ArityException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.Module receiver = (CatLanguage.Module) receiverValue;
                // Invocation is a direct call on the Module, with no argument conversion or
                // caching in between.
                return receiver.invokeMember(identifier, arguments);
            }

        }
    }
}
