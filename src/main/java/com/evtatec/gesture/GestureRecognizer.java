/*
 * Wraps a native gesture recognizer that belongs to an Engine and exposes its settings to Java. A
 * new recognizer comes from create, which asks the native library for an object of the recognizer
 * type under the engine's native handle. Intent switches, per-geometry sensitivity and the handler
 * are passed to one shared static invoker. The decision delay is read and written directly as a
 * 32-bit native property. The static initializer runs ServiceInitializer when the class loads,
 * before any of these calls.
 */
package com.evtatec.gesture;

import com.evtatec.engine.Engine;
import com.evtatec.engine.EngineObject;
import com.evtatec.engine.LimitExceededException;
import com.evtatec.engine.OutOfMemoryException;
import com.evtatec.internal.engine.Int32;
import com.evtatec.internal.engine.Library;
import com.evtatec.internal.engine.Pointer;
import com.evtatec.internal.gesture.IGestureRecognizerInvoker;
import com.evtatec.internal.gesture.ServiceInitializer;
import com.evtatec.internal.gesture.VO_GESTURERECOGNIZER_PROP;
import com.evtatec.internal.gesture.VO_GESTURE_T;

public final class GestureRecognizer extends EngineObject
{
  /**
   * One invoker is shared by every recognizer; each call passes this, so the invoker knows which
   * native object to act on.
   */
  private static final IGestureRecognizerInvoker iGestureRecognizerInvoker = new IGestureRecognizerInvoker();

  GestureRecognizer(final Engine engine, final long nativeReference) throws NullPointerException, IllegalArgumentException
  {
    super(engine, nativeReference);
  }

  /**
   * Runs once at class load, so service setup happens before the first create call or any invoker
   * call.
   */
  static
  {
    ServiceInitializer.initialize();
  }

  public static final GestureRecognizer create(final Engine engine) throws NullPointerException, IllegalStateException, LimitExceededException, OutOfMemoryException
  {
    // Checked before engine.getNativeReference is dereferenced, so a null engine fails with this
    // message instead.
    if (engine == null)
      throw new NullPointerException("invalid parent engine: null is not allowed");

    return new GestureRecognizer(engine, Library.createObject(engine.getNativeReference(), VO_GESTURE_T.VO_GestureRecognizer.getValue()));
  }

  public final void disableIntent(final GestureIntent gestureIntent, final GestureContext gestureContext) throws NullPointerException, IllegalArgumentException, IllegalStateException
  {
    iGestureRecognizerInvoker.disableIntent(this, gestureIntent, gestureContext);
  }

  public final void enableIntent(final GestureIntent gestureIntent, final GestureContext gestureContext) throws NullPointerException, IllegalArgumentException, IllegalStateException
  {
    iGestureRecognizerInvoker.enableIntent(this, gestureIntent, gestureContext);
  }

  public final int getDecisionDelay() throws IllegalStateException
  {
    // getProperty writes the native value into this Int32 holder through the Pointer, and the
    // value is read back only after that call returns.
    final Int32 delay = new Int32();
    Library.getProperty(this.getEngine().getNativeReference(), this.getNativeReference(), VO_GESTURERECOGNIZER_PROP.VO_GESTURE_DECISION_DELAY.getValue(), new Pointer(delay));
    return delay.get();
  }

  public final float getDetectionSensitivity(final GestureGeometry gestureGeometry) throws NullPointerException, IllegalArgumentException, IllegalStateException
  {
    return iGestureRecognizerInvoker.getDetectionSensitivity(this, gestureGeometry);
  }

  public final boolean isIntentEnabled(final GestureIntent gestureIntent, final GestureContext gestureContext) throws NullPointerException, IllegalArgumentException, IllegalStateException
  {
    return iGestureRecognizerInvoker.isIntentEnabled(this, gestureIntent, gestureContext);
  }

  public final void resetDecisionDelay() throws IllegalStateException
  {
    // Setting the property with Pointer.NULL rather than a value is how the reset is expressed, in
    // place of a specific delay.
    Library.setProperty(this.getEngine().getNativeReference(), this.getNativeReference(), VO_GESTURERECOGNIZER_PROP.VO_GESTURE_DECISION_DELAY.getValue(), Pointer.NULL);
  }

  public final void setDecisionDelay(final int delay) throws IllegalStateException, IllegalArgumentException
  {
    // Zero is accepted and only negative values are rejected in Java: -1 throws, while 0 is passed
    // on to native code.
    if (delay < 0)
      throw new IllegalArgumentException("invalid delay: must be >= 0");

    // The int is placed in a native Int32 so it can be passed by pointer, mirroring how
    // getDecisionDelay reads it.
    final Int32 nativeDelay = new Int32();
    nativeDelay.set(delay);
    Library.setProperty(this.getEngine().getNativeReference(), this.getNativeReference(), VO_GESTURERECOGNIZER_PROP.VO_GESTURE_DECISION_DELAY.getValue(), new Pointer(nativeDelay));
  }

  public final void setDetectionSensitivity(final GestureGeometry gestureGeometry, final float sensitivity) throws NullPointerException, IllegalArgumentException, IllegalStateException
  {
    iGestureRecognizerInvoker.setDetectionSensitivity(this, gestureGeometry, sensitivity);
  }

  public final void setHandler(final GestureHandler handler) throws IllegalStateException
  {
    iGestureRecognizerInvoker.setHandler(this, handler);
  }
}
