/*
 * Registers an InteropLibrary export for CatLanguage.MemberNames so that interop callers can treat
 * such a value as an array. Each array message is first checked against the receiver's class and
 * then handed to the method of the same name on the MemberNames object. The static initializer
 * performs the registration when the class is loaded. The export hands out one of two shared
 * singletons: an uncached variant whose methods sit behind TruffleBoundary, and a cached variant
 * that compiled code can inline. Neither variant keeps any per-receiver state, so one instance
 * serves every MemberNames value.
 */
package research.catpe;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(CatLanguage.MemberNames.class)
final class MemberNamesGen {

    /**
     * Resolved once and used only inside assertions, to confirm that a MemberNames receiver does
     * not also supply dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs exactly once, during class initialization; the class keeps no other state.
        LibraryExport.register(CatLanguage.MemberNames.class,
                        new InteropLibraryExports());
    }

    /**
     * Never instantiated; all of its work happens in static state.
     */
    private MemberNamesGen() {
    }

    @GeneratedBy(CatLanguage.MemberNames.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Both instances are created eagerly. createUncached and createCached return them whatever
         * the receiver, which works because they hold no fields.
         */
        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, CatLanguage.MemberNames.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // Only this assertion checks the receiver, so with assertions off any object receives
            // the shared instance.
            assert receiver instanceof CatLanguage.MemberNames;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof CatLanguage.MemberNames;
            return CACHE;
        }

        @DenyReplace
        @GeneratedBy(CatLanguage.MemberNames.class)
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                // Acceptance is a pure class test: every MemberNames is accepted, and anything
                // else, including null, is rejected.
                assert !(receiver instanceof CatLanguage.MemberNames) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof CatLanguage.MemberNames;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean hasArrayElements(Object receiverValue) {
                // Callers must check accepts first; with assertions off, the cast below throws
                // ClassCastException on a foreign receiver.
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.MemberNames receiver = (CatLanguage.MemberNames) receiverValue;
                return receiver.hasArrayElements();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.MemberNames receiver = (CatLanguage.MemberNames) receiverValue;
                // Any UnsupportedMessageException comes from the receiver itself and reaches the
                // caller unchanged.
                return receiver.getArraySize();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isArrayElementReadable(Object receiverValue, long index) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.MemberNames receiver = (CatLanguage.MemberNames) receiverValue;
                return receiver.isArrayElementReadable(index);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object readArrayElement(Object receiverValue, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.MemberNames receiver = (CatLanguage.MemberNames) receiverValue;
                // The index is passed on without checking, so range errors are left to the
                // receiver's readArrayElement and propagate as thrown.
                return receiver.readArrayElement(index);
            }

        }

        @GeneratedBy(CatLanguage.MemberNames.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Identical to the uncached test, so both variants agree on which receivers they
                // serve.
                assert !(receiver instanceof CatLanguage.MemberNames) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof CatLanguage.MemberNames;
            }

            @Override
            public boolean hasArrayElements(Object receiverValue) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.MemberNames receiver = (CatLanguage.MemberNames) receiverValue;
                return receiver.hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiverValue) throws UnsupportedMessageException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.MemberNames receiver = (CatLanguage.MemberNames) receiverValue;
                return receiver.getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiverValue, long index) {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.MemberNames receiver = (CatLanguage.MemberNames) receiverValue;
                // isArrayElementReadable is answered by the receiver alone; no bounds logic is
                // added here.
                return receiver.isArrayElementReadable(index);
            }

            @Override
            public Object readArrayElement(Object receiverValue, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiverValue) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.MemberNames receiver = (CatLanguage.MemberNames) receiverValue;
                return receiver.readArrayElement(index);
            }

        }
    }
}
