/*
 * Reads the fields of a native gesture result through its result interface. Each getter
 * null-checks the target, resolves engine and target handles, looks up the interface, and calls
 * one function slot with a block holding just those two handles. Integer answers either pass
 * through as stroke indices or become GestureGeometry, GestureIntent or GestureType constants via
 * TypeSafeEnum. Pointer answers are wrapped into EngineObjects by EngineObjectFactory, and the
 * score comes back as a float. The three enum classes are loaded by name on first use and cached
 * in static fields, and a sentinel return (-1, a negative float or a zero pointer) sends the
 * failure to Library.getError.
 */
package com.evtatec.internal.gesture;

import com.evtatec.engine.Engine;
import com.evtatec.engine.EngineObject;
import com.evtatec.engine.InvalidOperationException;
import com.evtatec.engine.LimitExceededException;
import com.evtatec.gesture.GestureGeometry;
import com.evtatec.gesture.GestureIntent;
import com.evtatec.gesture.GestureType;
import com.evtatec.internal.engine.EngineObjectFactory;
import com.evtatec.internal.engine.Library;
import com.evtatec.internal.engine.ParameterList;
import com.evtatec.internal.engine.TypeSafeEnum;

public final class IGestureResultInvoker {
    /**
     * Identifies the result interface to Library.getInterface; all nine getters use it.
     */
    private final static int IFACE = VO_GESTURE_I.VO_IGestureResult.getValue();

    /**
     * Every getter takes only engine and target, so this single block type serves all nine slots.
     */
    private final static class DefaultParameters extends ParameterList {
        final OpaquePointer engine = new OpaquePointer();
        final OpaquePointer target = new OpaquePointer();

        private DefaultParameters() {
        }
    }

    /**
     * Function slot numbers within the result interface; each getter passes exactly one, and
     * changing a value makes that getter call a different native function.
     */
    private final static int GET_AFTER_SELECTION = 6;
    private final static int GET_BEFORE_SELECTION = 5;
    private final static int GET_FIRST_STROKE = 7;
    private final static int GET_GEOMETRY = 2;
    private final static int GET_INTENT = 0;
    private final static int GET_LAST_STROKE = 8;
    private final static int GET_SCORE = 3;
    private final static int GET_SELECTION = 4;
    private final static int GET_TYPE = 1;

    public final EngineObject getAfterSelection(final EngineObject engineObject) throws NullPointerException, IllegalStateException, InvalidOperationException, IndexOutOfBoundsException, LimitExceededException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        // The Engine itself is kept, not only its reference, because EngineObjectFactory.create
        // takes it as its first argument when wrapping the returned pointer.
        final Engine engine = engineObject.getEngine();
        final long engineRef = engine.getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engineRef, target, IFACE);

        final DefaultParameters params = new DefaultParameters();
        params.engine.set(engineRef);
        params.target.set(target);

        final long object = Library.invokePointerInterfaceFunction(engineRef, iface, GET_AFTER_SELECTION, params);
        // A zero pointer is the failure marker. Otherwise the object's native type is read with
        // Library.getType, so the factory receives the type together with the pointer it wraps.
        if (object == 0L)
            Library.getError(engineRef);
        return EngineObjectFactory.create(engine, Library.getType(engineRef, object), object);
    }

    /**
     * Same pointer-and-factory path as getAfterSelection, using the GET_BEFORE_SELECTION slot.
     */
    public final EngineObject getBeforeSelection(final EngineObject engineObject) throws NullPointerException, IllegalStateException, InvalidOperationException, IndexOutOfBoundsException, LimitExceededException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        final Engine engine = engineObject.getEngine();
        final long engineRef = engine.getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engineRef, target, IFACE);

        final DefaultParameters params = new DefaultParameters();
        params.engine.set(engineRef);
        params.target.set(target);

        final long object = Library.invokePointerInterfaceFunction(engineRef, iface, GET_BEFORE_SELECTION, params);
        if (object == 0L)
            Library.getError(engineRef);
        return EngineObjectFactory.create(engine, Library.getType(engineRef, object), object);
    }

    public final int getFirstStroke(final EngineObject engineObject) throws NullPointerException, IllegalStateException, InvalidOperationException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final DefaultParameters params = new DefaultParameters();
        params.engine.set(engine);
        params.target.set(target);

        // The stroke index is returned as-is, and -1 is reserved as the failure marker. For
        // example, 3 passes straight through, while -1 first goes to Library.getError.
        final int result = Library.invokeIntInterfaceFunction(engine, iface, GET_FIRST_STROKE, params);
        if (result == -1)
            Library.getError(engine);
        return result;
    }

    public final GestureGeometry getGeometry(final EngineObject engineObject) throws NullPointerException, IllegalStateException, InvalidOperationException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final DefaultParameters params = new DefaultParameters();
        params.engine.set(engine);
        params.target.set(target);

        final int result = Library.invokeIntInterfaceFunction(engine, iface, GET_GEOMETRY, params);
        if (result == -1)
            Library.getError(engine);
        // The int code is looked up in GestureGeometry with TypeSafeEnum.valueOf, and element 0 of
        // the returned array is cast and returned. The class is loaded on the first call and
        // reused from geometryClass afterwards.
        return (GestureGeometry) TypeSafeEnum.valueOf(geometryClass == null ? geometryClass = loadClass("com.evtatec.gesture.GestureGeometry") : geometryClass, result)[0];
    }

    public final GestureIntent getIntent(final EngineObject engineObject) throws NullPointerException, IllegalStateException, InvalidOperationException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final DefaultParameters params = new DefaultParameters();
        params.engine.set(engine);
        params.target.set(target);

        final int result = Library.invokeIntInterfaceFunction(engine, iface, GET_INTENT, params);
        if (result == -1)
            Library.getError(engine);
        // Same lazy-load-and-cache pattern as getGeometry, keeping the class in intentClass.
        return (GestureIntent) TypeSafeEnum.valueOf(intentClass == null ? intentClass = loadClass("com.evtatec.gesture.GestureIntent") : intentClass, result)[0];
    }

    public final int getLastStroke(final EngineObject engineObject) throws NullPointerException, IllegalStateException, InvalidOperationException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final DefaultParameters params = new DefaultParameters();
        params.engine.set(engine);
        params.target.set(target);

        // Same sentinel rule as getFirstStroke: -1 means failure, and every other value is
        // returned unchanged.
        final int result = Library.invokeIntInterfaceFunction(engine, iface, GET_LAST_STROKE, params);
        if (result == -1)
            Library.getError(engine);
        return result;
    }

    public final float getScore(final EngineObject engineObject) throws NullPointerException, IllegalStateException, InvalidOperationException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final DefaultParameters params = new DefaultParameters();
        params.engine.set(engine);
        params.target.set(target);

        // Any negative score is treated as failure. For example, 0.9 passes through, while -0.5
        // goes to Library.getError before being returned.
        final float result = Library.invokeFloatInterfaceFunction(engine, iface, GET_SCORE, params);
        if (result < 0f)
            Library.getError(engine);
        return result;
    }

    /**
     * Same pointer-and-factory path as getAfterSelection, using the GET_SELECTION slot.
     */
    public final EngineObject getSelection(final EngineObject engineObject) throws NullPointerException, IllegalStateException, InvalidOperationException, IndexOutOfBoundsException, LimitExceededException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        final Engine engine = engineObject.getEngine();
        final long engineRef = engine.getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engineRef, target, IFACE);

        final DefaultParameters params = new DefaultParameters();
        params.engine.set(engineRef);
        params.target.set(target);

        final long object = Library.invokePointerInterfaceFunction(engineRef, iface, GET_SELECTION, params);
        if (object == 0L)
            Library.getError(engineRef);
        return EngineObjectFactory.create(engine, Library.getType(engineRef, object), object);
    }

    public final GestureType getType(final EngineObject engineObject) throws NullPointerException, IllegalStateException, InvalidOperationException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final DefaultParameters params = new DefaultParameters();
        params.engine.set(engine);
        params.target.set(target);

        final int result = Library.invokeIntInterfaceFunction(engine, iface, GET_TYPE, params);
        if (result == -1)
            Library.getError(engine);
        // Caches the GestureType class in typeClass on first use, the same way getGeometry caches
        // its class.
        return (GestureType) TypeSafeEnum.valueOf(typeClass == null ? typeClass = loadClass("com.evtatec.gesture.GestureType") : typeClass, result)[0];
    }

    // enum classes, loaded on first use
    static Class geometryClass;

    /**
     * Holds GestureIntent's Class once getIntent has loaded it; it stays null until then.
     */
    static Class intentClass;

    /**
     * Holds GestureType's Class once getType has loaded it; it stays null until then.
     */
    static Class typeClass;

    /**
     * Resolves a class by name for the enum lookups. A missing class is rethrown as
     * NoClassDefFoundError with the ClassNotFoundException kept as its cause, so callers need no
     * checked-exception handling.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException ex) {
            // initCause returns Throwable, so the cast restores the NoClassDefFoundError type that
            // the throw statement needs.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
