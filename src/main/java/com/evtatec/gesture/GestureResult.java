/*
 * Gives a read-only Java view of a native gesture result that belongs to an Engine. Each getter
 * passes this to one shared static invoker. The invoker returns the selections, stroke range,
 * geometry, intent, score or type of the native object behind this instance. The constructor is
 * package-private, so instances are made inside this package and not by outside callers.
 */
package com.evtatec.gesture;

import com.evtatec.engine.Engine;
import com.evtatec.engine.EngineObject;
import com.evtatec.internal.gesture.IGestureResultInvoker;
import com.evtatec.internal.gesture.ServiceInitializer;

public final class GestureResult extends EngineObject
{
  private static final IGestureResultInvoker iGestureResultInvoker = new IGestureResultInvoker();

  GestureResult(final Engine engine, final long nativeReference) throws NullPointerException, IllegalArgumentException
  {
    super(engine, nativeReference);
  }

  static
  {
    // Service setup at class load, as in the other gesture classes, before any invoker call.
    ServiceInitializer.initialize();
  }

  public final EngineObject getAfterSelection() throws IllegalStateException
  {
    return iGestureResultInvoker.getAfterSelection(this);
  }

  public final EngineObject getBeforeSelection() throws IllegalStateException
  {
    return iGestureResultInvoker.getBeforeSelection(this);
  }

  /**
   * Together with getLastStroke, this gives the first and last stroke indices covered by the
   * gesture.
   */
  public final int getFirstStroke() throws IllegalStateException
  {
    return iGestureResultInvoker.getFirstStroke(this);
  }

  public final GestureGeometry getGeometry() throws IllegalStateException
  {
    return iGestureResultInvoker.getGeometry(this);
  }

  public final GestureIntent getIntent() throws IllegalStateException
  {
    return iGestureResultInvoker.getIntent(this);
  }

  public final int getLastStroke() throws IllegalStateException
  {
    return iGestureResultInvoker.getLastStroke(this);
  }

  public final float getScore() throws IllegalStateException
  {
    return iGestureResultInvoker.getScore(this);
  }

  public final EngineObject getSelection() throws IllegalStateException
  {
    return iGestureResultInvoker.getSelection(this);
  }

  public final GestureType getType() throws IllegalStateException
  {
    return iGestureResultInvoker.getType(this);
  }
}
