/*
 * Forwards page-selection requests for an engine object to a native interface. Each method reads
 * the native engine and target handles, looks up the interface given by IFACE, fills a
 * ParameterList subclass with the handles and any call arguments, and then invokes one function
 * index on that interface. The getter methods return the raw native handle they get back. The
 * select and hit methods return nothing and only check the boolean result. No state is kept
 * between calls, so the methods can be called in any order.
 */
package com.evtatec.internal.document;

import com.evtatec.engine.EngineObject;
import com.evtatec.internal.engine.Library;
import com.evtatec.internal.engine.ParameterList;
import com.evtatec.internal.geometry.voCircle;

public final class IPageSelectionInvoker
{
  /**
   * Interface id used in every Library.getInterface lookup in this class.
   */
  private static final int IFACE = VO_DOCUMENT_I.VO_IPageSelection.getValue();
  /**
   * Function indices within the interface, passed as the function-number argument of each invoke
   * call; values 0 to 5 pick which native function runs.
   */
  private static final int GET_PAGE = 0;
  private static final int HIT = 1;
  private static final int SELECT_LAYER = 2;
  private static final int SELECT_ITEM = 3;
  private static final int GET_SELECTED_SEGMENT_FOR_ITEM = 4;
  private static final int GET_INK_SELECTION = 5;

  public final long getInkSelection(EngineObject target)
  {
    long engine_ = target.getEngine().getNativeReference();
    long target_ = target.getNativeReference();
    long iiface0_ = Library.getInterface(engine_, target_, IFACE);
    DefaultParameters parameters = new DefaultParameters();
    parameters.engine.set(engine_);
    parameters.target.set(target_);

    // A zero handle marks failure: getError is then called with the engine handle, but the zero is
    // still returned, so callers must check for 0 themselves.
    long ret = Library.invokePointerInterfaceFunction(engine_, iiface0_, GET_INK_SELECTION, parameters);
    if (ret == 0)
    {
      Library.getError(engine_);
    }

    return ret;
  }

  public final long getPage(EngineObject target)
  {
    long engine_ = target.getEngine().getNativeReference();
    long target_ = target.getNativeReference();
    long iiface0_ = Library.getInterface(engine_, target_, IFACE);
    DefaultParameters parameters = new DefaultParameters();
    parameters.engine.set(engine_);
    parameters.target.set(target_);

    long ret = Library.invokePointerInterfaceFunction(engine_, iiface0_, GET_PAGE, parameters);
    if (ret == 0)
    {
      Library.getError(engine_);
    }

    return ret;
  }

  /**
   * Both target and item must be non-null, because their native references are read without a
   * check.
   */
  public final long getSelectedSegmentForItem(EngineObject target, EngineObject item)
  {
    long engine_ = target.getEngine().getNativeReference();
    long target_ = target.getNativeReference();
    long item_ = item.getNativeReference();
    long iiface0_ = Library.getInterface(engine_, target_, IFACE);
    GetSelectedSegmentForItemParameters parameters = new GetSelectedSegmentForItemParameters();
    parameters.engine.set(engine_);
    parameters.target.set(target_);
    parameters.item.set(item_);

    long ret = Library.invokePointerInterfaceFunction(engine_, iiface0_, GET_SELECTED_SEGMENT_FOR_ITEM, parameters);
    if (ret == 0)
    {
      Library.getError(engine_);
    }

    return ret;
  }

  public final void hit(EngineObject target, voCircle circle, EngineObject layer, int modifierFlags)
  {
    long engine_ = target.getEngine().getNativeReference();
    long target_ = target.getNativeReference();
    // A null layer is sent as handle 0 rather than rejected.
    long layer_ = layer == null ? 0 : layer.getNativeReference();
    long iiface0_ = Library.getInterface(engine_, target_, IFACE);
    HitParameters parameters = new HitParameters();
    parameters.engine.set(engine_);
    parameters.target.set(target_);
    // The circle goes in as a pointer to the geometry structure, not as a handle.
    parameters.circle.set(circle);
    parameters.layer.set(layer_);
    // Modifier flags are passed unchanged as a 32-bit int.
    parameters.modifier.set(modifierFlags);

    // A false result leads to getError being called, and the method still returns normally.
    boolean ret = Library.invokeBooleanInterfaceFunction(engine_, iiface0_, HIT, parameters);
    if (!ret)
    {
      Library.getError(engine_);
    }
  }

  public final void selectItem(EngineObject target, EngineObject item, int modifierFlags)
  {
    long engine_ = target.getEngine().getNativeReference();
    long target_ = target.getNativeReference();
    // Unlike layer, item has no null check, so a null item fails here in Java before any native
    // call.
    long item_ = item.getNativeReference();
    long iiface0_ = Library.getInterface(engine_, target_, IFACE);
    SelectItemParameters parameters = new SelectItemParameters();
    parameters.engine.set(engine_);
    parameters.target.set(target_);
    parameters.item.set(item_);
    parameters.modifier.set(modifierFlags);

    boolean ret = Library.invokeBooleanInterfaceFunction(engine_, iiface0_, SELECT_ITEM, parameters);
    if (!ret)
    {
      Library.getError(engine_);
    }
  }

  public final void selectLayer(EngineObject target, EngineObject layer, int modifierFlags)
  {
    long engine_ = target.getEngine().getNativeReference();
    long target_ = target.getNativeReference();
    // As in hit, a null layer becomes handle 0.
    long layer_ = layer == null ? 0 : layer.getNativeReference();
    long iiface0_ = Library.getInterface(engine_, target_, IFACE);
    SelectLayerParameters parameters = new SelectLayerParameters();
    parameters.engine.set(engine_);
    parameters.target.set(target_);
    parameters.layer.set(layer_);
    parameters.modifier.set(modifierFlags);

    boolean ret = Library.invokeBooleanInterfaceFunction(engine_, iiface0_, SELECT_LAYER, parameters);
    if (!ret)
    {
      Library.getError(engine_);
    }
  }
  /**
   * Argument block for calls that need only the engine and target handles; the other parameter
   * classes start with the same two fields and then add the arguments of one call.
   */
  private static final class DefaultParameters extends ParameterList
  {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
  }

  private static final class HitParameters extends ParameterList
  {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final Pointer circle = new Pointer();
    final OpaquePointer layer = new OpaquePointer();
    final Int32 modifier = new Int32();
  }

  private static final class SelectLayerParameters extends ParameterList
  {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer layer = new OpaquePointer();
    final Int32 modifier = new Int32();
  }

  private static final class SelectItemParameters extends ParameterList
  {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer item = new OpaquePointer();
    final Int32 modifier = new Int32();
  }

  private static final class GetSelectedSegmentForItemParameters extends ParameterList
  {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer item = new OpaquePointer();
  }
}
