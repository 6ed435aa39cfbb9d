/*
 * Supplies the InteropLibrary implementation for CatLanguage.CompileMethod, which answers only
 * isExecutable and execute and forwards both to the object's own methods. A cached and an uncached
 * variant exist. Each is stateless, so one instance of each serves every receiver. Registration
 * happens in the static initializer, which runs when this class is loaded.
 */
package research.catpe;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(CatLanguage.CompileMethod.class)
final class CompileMethodGen {

    /**
     * Used only inside assertions, to confirm that no receiver declares dynamic dispatch, which
     * this export does not expect.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Ties the export to CompileMethod, so that library lookups on a CompileMethod receiver
        // resolve to the instances below.
        LibraryExport.register(CatLanguage.CompileMethod.class, new InteropLibraryExports());
    }

    private CompileMethodGen() {
    }

    @GeneratedBy(CatLanguage.CompileMethod.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private static final Uncached UNCACHED = new Uncached();
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, CatLanguage.CompileMethod.class, false, false, 0);
        }

        /**
         * Returns the same shared instance whatever the receiver; the assertion only checks the
         * type when assertions are on.
         */
        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof CatLanguage.CompileMethod;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof CatLanguage.CompileMethod;
            return CACHE;
        }

        /**
         * Used for calls made without a node. Every message sits behind a boundary so the cast and
         * delegation stay out of compiled code. The node is marked so it cannot be adopted or
         * replaced, which lets one instance be shared.
         */
        @GeneratedBy(CatLanguage.CompileMethod.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof CatLanguage.CompileMethod)
                        || DYNAMIC_DISPATCH_LIBRARY_.getUncached()
                        .dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Acceptance is a plain type test, so any CompileMethod is accepted, whichever
                // Module it wraps.
                return receiver instanceof CatLanguage.CompileMethod;
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.CompileMethod compileMethod = (CatLanguage.CompileMethod) receiver;
                return compileMethod.isExecutable();
            }

            @CompilerDirectives.TruffleBoundary
            public Object execute(Object receiver, Object... arguments)
                            throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.CompileMethod compileMethod = (CatLanguage.CompileMethod) receiver;
                // Arity and type errors from Module.compile propagate unchanged to the caller.
                return compileMethod.execute(arguments);
            }
        }

        /**
         * The variant for nodes. It carries no per-receiver state, so it can be inlined, and it is
         * not adopted, which is why createCached can return one shared instance.
         */
        @GeneratedBy(CatLanguage.CompileMethod.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            public boolean accepts(Object receiver) {
                assert !(receiver instanceof CatLanguage.CompileMethod)
                        || DYNAMIC_DISPATCH_LIBRARY_.getUncached()
                        .dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof CatLanguage.CompileMethod;
            }

            public boolean isExecutable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.CompileMethod compileMethod = (CatLanguage.CompileMethod) receiver;
                return compileMethod.isExecutable();
            }

            public Object execute(Object receiver, Object... arguments)
                            throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                CatLanguage.CompileMethod compileMethod = (CatLanguage.CompileMethod) receiver;
                return compileMethod.execute(arguments);
            }
        }
    }
}
