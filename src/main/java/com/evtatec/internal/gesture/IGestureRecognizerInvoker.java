/*
 * Forwards gesture-recognizer calls from Java to a native engine interface. Each public method
 * null-checks its arguments, takes the engine handle from the object's Engine and the target
 * handle from the object itself, and looks up the recognizer interface with Library.getInterface.
 * It then packs the arguments into a ParameterList block and invokes one function slot by index.
 * Apart from constants, the class keeps no state, so it imposes no call order of its own. A
 * failure signalled by the native return value (false, a negative float or -1) is passed to
 * Library.getError with the engine reference.
 */
package com.evtatec.internal.gesture;

import com.evtatec.engine.EngineObject;
import com.evtatec.engine.InvalidOperationException;
import com.evtatec.gesture.GestureContext;
import com.evtatec.gesture.GestureGeometry;
import com.evtatec.gesture.GestureIntent;
import com.evtatec.internal.engine.Library;
import com.evtatec.internal.engine.ParameterList;

public final class IGestureRecognizerInvoker {
    /**
     * Interface identifier used by every method here; Library.getInterface combines it with the
     * engine and target handles to find the function table that the slot indices below select
     * from.
     */
    private final static int IFACE = VO_GESTURE_I.VO_IGestureRecognizer.getValue();

    /**
     * Argument block shared by enableIntent, disableIntent and isIntentEnabled, which take the
     * same four arguments; intent and context travel as the integer codes returned by getValue().
     */
    private final static class EnableDisableIntentParameters extends ParameterList {
        final OpaquePointer engine = new OpaquePointer();
        final OpaquePointer target = new OpaquePointer();
        final Int32 intent = new Int32();
        final Int32 context = new Int32();

        private EnableDisableIntentParameters() {
        }
    }

    /**
     * Argument block for reading a sensitivity: engine, target and the geometry code. It has no
     * output field because the float comes back as the call's return value.
     */
    private final static class GetDetectionSensitivityParameters extends ParameterList {
        final OpaquePointer engine = new OpaquePointer();
        final OpaquePointer target = new OpaquePointer();
        final Int32 geometry = new Int32();

        private GetDetectionSensitivityParameters() {
        }
    }

    /**
     * Same fields as the getter's block plus the requested sensitivity as a 32-bit float.
     */
    private final static class SetDetectionSensitivityParameters extends ParameterList {
        final OpaquePointer engine = new OpaquePointer();
        final OpaquePointer target = new OpaquePointer();
        final Int32 geometry = new Int32();
        final Float32 sensitivity = new Float32();

        private SetDetectionSensitivityParameters() {
        }
    }

    /**
     * The handler travels as a raw native reference rather than as an enum code, so it needs a
     * pointer-sized field.
     */
    private final static class SetHandlerParameters extends ParameterList {
        final OpaquePointer engine = new OpaquePointer();
        final OpaquePointer target = new OpaquePointer();
        final OpaquePointer handler = new OpaquePointer();

        private SetHandlerParameters() {
        }
    }

    /**
     * Function slot numbers within the recognizer interface; each invoke call passes one of them,
     * so changing a value makes that method call a different native function.
     */
    private final static int DISABLE_INTENT = 3;
    private final static int ENABLE_INTENT = 2;
    private final static int GET_DETECTION_SENSITIVITY = 1;
    private final static int IS_INTENT_ENABLED = 4;
    private final static int SET_DETECTION_SENSITIVITY = 0;
    private final static int SET_HANDLER = 5;

    /**
     * All null checks run before any native lookup, so a null argument throws NullPointerException
     * without the engine ever being touched.
     */
    public final void disableIntent(final EngineObject engineObject, final GestureIntent intent, final GestureContext context) throws NullPointerException, IllegalStateException, InvalidOperationException, IllegalArgumentException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");
        if (intent == null)
            throw new NullPointerException("invalid intent: null is not allowed");
        if (context == null)
            throw new NullPointerException("invalid context: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final EnableDisableIntentParameters params = new EnableDisableIntentParameters();
        params.engine.set(engine);
        params.target.set(target);
        params.intent.set(intent.getValue());
        params.context.set(context.getValue());

        // A false return is the only failure signal for this call; the engine reference is passed
        // so the error is reported against the engine that made the call.
        if (!Library.invokeBooleanInterfaceFunction(engine, iface, DISABLE_INTENT, params))
            Library.getError(engine);
    }

    /**
     * Same argument path as disableIntent, differing only in the ENABLE_INTENT slot index.
     */
    public final void enableIntent(final EngineObject engineObject, final GestureIntent intent, final GestureContext context) throws NullPointerException, IllegalStateException, InvalidOperationException, IllegalArgumentException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");
        if (intent == null)
            throw new NullPointerException("invalid intent: null is not allowed");
        if (context == null)
            throw new NullPointerException("invalid context: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final EnableDisableIntentParameters params = new EnableDisableIntentParameters();
        params.engine.set(engine);
        params.target.set(target);
        params.intent.set(intent.getValue());
        params.context.set(context.getValue());

        if (!Library.invokeBooleanInterfaceFunction(engine, iface, ENABLE_INTENT, params))
            Library.getError(engine);
    }

    public final float getDetectionSensitivity(final EngineObject engineObject, final GestureGeometry geometry) throws NullPointerException, IllegalStateException, InvalidOperationException, IllegalArgumentException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");
        if (geometry == null)
            throw new NullPointerException("invalid geometry: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final GetDetectionSensitivityParameters params = new GetDetectionSensitivityParameters();
        params.engine.set(engine);
        params.target.set(target);
        params.geometry.set(geometry.getValue());

        // The sensitivity is the call's return value, and any negative result is treated as the
        // failure marker. For example, 0.75 is returned unchanged, while -1.0 first goes to
        // Library.getError and is then still returned.
        final float result = Library.invokeFloatInterfaceFunction(engine, iface, GET_DETECTION_SENSITIVITY, params);
        if (result < 0f)
            Library.getError(engine);
        return result;
    }

    public final boolean isIntentEnabled(final EngineObject engineObject, final GestureIntent intent, final GestureContext context) throws NullPointerException, IllegalStateException, InvalidOperationException, IllegalArgumentException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");
        if (intent == null)
            throw new NullPointerException("invalid intent: null is not allowed");
        if (context == null)
            throw new NullPointerException("invalid context: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final EnableDisableIntentParameters params = new EnableDisableIntentParameters();
        params.engine.set(engine);
        params.target.set(target);
        params.intent.set(intent.getValue());
        params.context.set(context.getValue());

        // The native answer is an int tri-state. 1 yields true and 0 yields false. -1 is the
        // failure marker handed to Library.getError, and it then yields false because only 1 is
        // compared.
        final int result = Library.invokeIntInterfaceFunction(engine, iface, IS_INTENT_ENABLED, params);
        if (result == -1)
            Library.getError(engine);
        return result == 1;
    }

    public final void setDetectionSensitivity(final EngineObject engineObject, final GestureGeometry geometry, final float sensitivity) throws NullPointerException, IllegalStateException, InvalidOperationException, IllegalArgumentException {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");
        if (geometry == null)
            throw new NullPointerException("invalid geometry: null is not allowed");
        // Only NaN is rejected here; negative, zero and infinite values pass unchanged to the
        // native call.
        if (Float.isNaN(sensitivity))
            throw new IllegalArgumentException("invalid sensitivity: NaN is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final SetDetectionSensitivityParameters params = new SetDetectionSensitivityParameters();
        params.engine.set(engine);
        params.target.set(target);
        params.geometry.set(geometry.getValue());
        params.sensitivity.set(sensitivity);

        if (!Library.invokeBooleanInterfaceFunction(engine, iface, SET_DETECTION_SENSITIVITY, params))
            Library.getError(engine);
    }

    /**
     * Only the target must be non-null here; the handler may be null. Failures still go through
     * Library.getError, although no exceptions are declared.
     */
    public final void setHandler(final EngineObject engineObject, final EngineObject handler) {
        if (engineObject == null)
            throw new NullPointerException("invalid target: null is not allowed");

        final long engine = engineObject.getEngine().getNativeReference();
        final long target = engineObject.getNativeReference();
        // A null handler is sent as native reference 0, so passing null is a valid request rather
        // than an error.
        final long handlerRef = handler == null ? 0 : handler.getNativeReference();
        final long iface = Library.getInterface(engine, target, IFACE);

        final SetHandlerParameters params = new SetHandlerParameters();
        params.engine.set(engine);
        params.target.set(target);
        params.handler.set(handlerRef);

        if (!Library.invokeBooleanInterfaceFunction(engine, iface, SET_HANDLER, params))
            Library.getError(engine);
    }

}
