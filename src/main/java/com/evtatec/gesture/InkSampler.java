/*
 * Turns pointer input into ink strokes through a native sampler object, which is created against
 * either a Page or an Ink target. Devices and pointers are registered by numeric id. Pointer down,
 * move, up and cancel events are then passed on with those ids, and coordinates come as either a
 * float array or an Object array. Strokes held by the sampler are read back through the
 * IInkStrokeSet methods, listeners can be attached, and setHandler links the sampler to a
 * GestureRecognizer. Pen width and view transform are native properties, read and written by value
 * through Library, and Pointer.NULL resets them. Most other calls go to two shared static
 * invokers.
 */
package com.evtatec.gesture;

import com.evtatec.document.Page;
import com.evtatec.engine.Engine;
import com.evtatec.engine.EngineObject;
import com.evtatec.engine.LimitExceededException;
import com.evtatec.engine.OutOfMemoryException;
import com.evtatec.geometry.Transform;
import com.evtatec.ink.IInkStrokeSet;
import com.evtatec.ink.Ink;
import com.evtatec.ink.InkStroke;
import com.evtatec.ink.InkStrokeFormat;
import com.evtatec.internal.engine.EngineObjectFactory;
import com.evtatec.internal.engine.Float32;
import com.evtatec.internal.engine.Library;
import com.evtatec.internal.engine.Pointer;
import com.evtatec.internal.geometry.voTransform;
import com.evtatec.internal.gesture.IInkSamplerInvoker;
import com.evtatec.internal.gesture.ServiceInitializer;
import com.evtatec.internal.gesture.VO_GESTURE_T;
import com.evtatec.internal.gesture.VO_INKSAMPLER_PROP;
import com.evtatec.internal.gesture.voInkSamplerInitializer;
import com.evtatec.internal.ink.IInkStrokeSetInvoker;

import java.util.NoSuchElementException;

public final class InkSampler extends EngineObject implements IInkStrokeSet
{
  /**
   * Handles listeners, devices, pointers, pointer events, stroke detachment and the handler. It is
   * shared by all samplers, and each call passes this.
   */
  private static final IInkSamplerInvoker iInkSamplerInvoker = new IInkSamplerInvoker();
  /**
   * Handles the stroke-count and stroke-at reads that IInkStrokeSet requires, kept apart from the
   * sampler invoker.
   */
  private static final IInkStrokeSetInvoker iInkStrokeSetInvoker = new IInkStrokeSetInvoker();

  InkSampler(final Engine engine, final long nativeReference) throws NullPointerException, IllegalArgumentException
  {
    super(engine, nativeReference);
  }

  static
  {
    ServiceInitializer.initialize();
  }

  /**
   * Builds a voInkSamplerInitializer whose target is the page's native reference, then creates the
   * native sampler under the page's engine. The new wrapper is bound to that same engine.
   */
  public static final InkSampler create(final Page page) throws NullPointerException, IllegalStateException, LimitExceededException, OutOfMemoryException
  {
    if (page == null)
      throw new NullPointerException("invalid ink: null is not allowed");

    // This is the engine's handle, used to create the object; the page's own handle goes into the
    // initializer target on the next lines.
    final long nativeReference = page.getEngine().getNativeReference();
    final voInkSamplerInitializer nativeInitializer = new voInkSamplerInitializer();
    nativeInitializer.target.set(page.getNativeReference());
    return new InkSampler(page.getEngine(), Library.createObject(nativeReference, VO_GESTURE_T.VO_InkSampler.getValue(), new Pointer(nativeInitializer)));
  }

  /**
   * Same construction as the Page overload, but the ink's native reference is the initializer
   * target and the ink's engine owns the result.
   */
  public static final InkSampler create(final Ink ink) throws NullPointerException, IllegalStateException, LimitExceededException, OutOfMemoryException
  {
    if (ink == null)
      throw new NullPointerException("invalid ink: null is not allowed");

    final long nativeReference = ink.getEngine().getNativeReference();
    final voInkSamplerInitializer nativeInitializer = new voInkSamplerInitializer();
    nativeInitializer.target.set(ink.getNativeReference());
    return new InkSampler(ink.getEngine(), Library.createObject(nativeReference, VO_GESTURE_T.VO_InkSampler.getValue(), new Pointer(nativeInitializer)));
  }

  public final void addListener(final InkSamplerListener listener) throws NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.addListener(this, listener);
  }

  public void clearStrokes() throws IllegalStateException
  {
    iInkSamplerInvoker.clearStrokes(this);
  }

  /**
   * Goes to the sampler invoker rather than the stroke-set invoker, and does no bounds check in
   * Java, unlike getStrokeAt.
   */
  public final InkStroke detachStrokeAt(final int index) throws IllegalStateException, IndexOutOfBoundsException, NoSuchElementException
  {
    return iInkSamplerInvoker.detachStrokeAt(this, index);
  }

  public final float getPenWidth() throws IllegalStateException
  {
    // getProperty fills this Float32 holder through the Pointer, and it is read only after that
    // call returns.
    final Float32 nativePenWidth = new Float32();
    Library.getProperty(this.getEngine().getNativeReference(), this.getNativeReference(), VO_INKSAMPLER_PROP.VO_INKSAMPLER_PEN_WIDTH.getValue(), new Pointer(nativePenWidth));
    return nativePenWidth.get();
  }

  public InkStroke getStrokeAt(final int index) throws IndexOutOfBoundsException
  {
    // Bounds are checked in Java before the native call: with 3 strokes, index -1 or 3 throws and
    // 0 through 2 proceed. The count is fetched again on each call, so it reflects the current
    // stroke set.
    if (index < 0 || index >= this.getStrokeCount())
      throw new IndexOutOfBoundsException();

    // The invoker returns a native reference, EngineObjectFactory wraps it under this sampler's
    // engine, and the cast expects that wrapper to be an InkStroke.
    return (InkStroke)EngineObjectFactory.create(this.getEngine(), iInkStrokeSetInvoker.getStrokeAt(this, index));
  }

  public int getStrokeCount()
  {
    return iInkStrokeSetInvoker.getStrokeCount(this);
  }

  public final Transform getViewTransform() throws IllegalStateException
  {
    // getProperty fills the native transform struct, which is then converted into a Java
    // Transform.
    final voTransform nativeTransform = new voTransform();
    Library.getProperty(this.getEngine().getNativeReference(), this.getNativeReference(), VO_INKSAMPLER_PROP.VO_INKSAMPLER_VIEW_TRANSFORM.getValue(), new Pointer(nativeTransform));
    return nativeTransform.toTransform();
  }

  public final boolean isDeviceRegistered(final long deviceId) throws IllegalStateException
  {
    return iInkSamplerInvoker.isDeviceRegistered(this, deviceId);
  }

  public final boolean isPointerRegistered(final long deviceId, final long pointerId) throws IllegalArgumentException, IllegalStateException
  {
    return iInkSamplerInvoker.isPointerRegistered(this, deviceId, pointerId);
  }

  public void pointerCancel(final long deviceId, final long pointerId) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.pointerCancel(this, deviceId, pointerId);
  }

  /**
   * Each pointer event has a float-array overload and an Object-array overload. Both pass their
   * array unchanged to the invoker with the device and pointer ids.
   */
  public void pointerDown(final long deviceId, final long pointerId, final float[] xy) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.pointerDown(this, deviceId, pointerId, xy);
  }

  public void pointerDown(final long deviceId, final long pointerId, final Object[] rt) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.pointerDown(this, deviceId, pointerId, rt);
  }

  public void pointerMove(final long deviceId, final long pointerId, final float[] xy) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.pointerMove(this, deviceId, pointerId, xy);
  }

  public void pointerMove(final long deviceId, final long pointerId, final Object[] rt) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.pointerMove(this, deviceId, pointerId, rt);
  }

  /**
   * This overload ends the pointer without coordinates, while the other two pointerUp overloads
   * also pass an xy or Object array.
   */
  public void pointerUp(final long deviceId, final long pointerId) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.pointerUp(this, deviceId, pointerId);
  }

  public void pointerUp(final long deviceId, final long pointerId, final float[] xy) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.pointerUp(this, deviceId, pointerId, xy);
  }

  public void pointerUp(final long deviceId, final long pointerId, final Object[] rt) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.pointerUp(this, deviceId, pointerId, rt);
  }

  /**
   * Passes the device id, DeviceType and InkStrokeFormat to the invoker. registerPointer takes the
   * same device id, and isDeviceRegistered checks it.
   */
  public final void registerDevice(final long deviceId, final DeviceType deviceType, final InkStrokeFormat strokeFormat) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.registerDevice(this, deviceId, deviceType, strokeFormat);
  }

  public final void registerPointer(final long deviceId, final long pointerId, final PointerType pointerType) throws IllegalArgumentException, NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.registerPointer(this, deviceId, pointerId, pointerType);
  }

  public final void removeListener(final InkSamplerListener listener) throws NullPointerException, IllegalStateException
  {
    iInkSamplerInvoker.removeListener(this, listener);
  }

  public final void resetPenWidth() throws IllegalStateException
  {
    // Setting the property with Pointer.NULL instead of a Float32 value is how the reset is
    // expressed.
    Library.setProperty(this.getEngine().getNativeReference(), this.getNativeReference(), VO_INKSAMPLER_PROP.VO_INKSAMPLER_PEN_WIDTH.getValue(), Pointer.NULL);
  }

  public final void resetViewTransform() throws IllegalStateException
  {
    Library.setProperty(this.getEngine().getNativeReference(), this.getNativeReference(), VO_INKSAMPLER_PROP.VO_INKSAMPLER_VIEW_TRANSFORM.getValue(), Pointer.NULL);
  }

  /**
   * Links this sampler to the given GestureRecognizer through the invoker, passing the recognizer
   * as given.
   */
  public final void setHandler(final GestureRecognizer recognizer) throws IllegalStateException
  {
    iInkSamplerInvoker.setHandler(this, recognizer);
  }

  public final void setPenWidth(final float penWidth) throws IllegalStateException, IllegalArgumentException
  {
    // Zero and negative widths are rejected before any native call: 0.0f throws, while 0.5f is
    // passed on.
    if (penWidth <= 0.0f)
      throw new IllegalArgumentException("invalid penWidth: must be > 0");

    final Float32 nativePenWidth = new Float32();
    nativePenWidth.set(penWidth);
    Library.setProperty(this.getEngine().getNativeReference(), this.getNativeReference(), VO_INKSAMPLER_PROP.VO_INKSAMPLER_PEN_WIDTH.getValue(), new Pointer(nativePenWidth));
  }

  public final void setViewTransform(final Transform viewTransform) throws IllegalStateException, NullPointerException
  {
    // Rejects null before any native struct is built or any property call is made.
    if (viewTransform == null)
      throw new NullPointerException("invalid transform: null is not allowed");

    final voTransform nativeTransform = new voTransform();
    // The Java Transform is copied into a native struct so it can be passed to setProperty by
    // pointer.
    nativeTransform.copyFrom(viewTransform);
    Library.setProperty(this.getEngine().getNativeReference(), this.getNativeReference(), VO_INKSAMPLER_PROP.VO_INKSAMPLER_VIEW_TRANSFORM.getValue(), new Pointer(nativeTransform));
  }
}
