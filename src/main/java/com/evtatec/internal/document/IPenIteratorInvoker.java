/*
 * Reads and writes the pen settings and the identifier of an engine object through the
 * pen-iterator native interface. getData lets the native call fill a voPenData structure, then
 * turns its brush and smoothing string addresses into Java strings. getId uses a two-call pattern:
 * it first asks for the byte count, then passes a buffer of that size and decodes it as UTF-8.
 * setData copies the brush and smoothing strings into C-string buffers and sends them, with width
 * and color, in a voPenData2 structure.
 */
package com.evtatec.internal.document;

import com.evtatec.document.PenData;
import com.evtatec.engine.EngineObject;
import com.evtatec.internal.engine.Int8;
import com.evtatec.internal.engine.Library;
import com.evtatec.internal.engine.NativeUtils;
import com.evtatec.internal.engine.ParameterList;
import com.evtatec.internal.engine.voString;

import java.io.UnsupportedEncodingException;

public final class IPenIteratorInvoker
{
  private static final int IFACE = VO_DOCUMENT_I.VO_IPenIterator.getValue();
  /**
   * Function indices within the pen-iterator interface; here they start at 2.
   */
  private static final int GET_ID = 2;
  private static final int GET_DATA = 3;
  private static final int SET_DATA = 4;

  public final PenData getData(EngineObject item)
  {
    long engine_ = item.getEngine().getNativeReference();
    long item_ = item.getNativeReference();
    long iiface0_ = Library.getInterface(engine_, item_, IFACE);
    voPenData data = new voPenData();
    GetSetDataParameters parameters = new GetSetDataParameters();
    parameters.engine.set(engine_);
    parameters.target.set(item_);
    parameters.data.set(data);

    boolean ret = Library.invokeBooleanInterfaceFunction(engine_, iiface0_, GET_DATA, parameters);
    if (!ret)
    {
      Library.getError(engine_);
    }

    // A zero address maps to null rather than an empty string; any other address is read as a
    // UTF-8 string.
    String br = data.brush.get() == 0 ? null : Library.voNewStringUTF(data.brush.get());

    String smoth = data.smoothing.get() == 0 ? null : Library.voNewStringUTF(data.smoothing.get());

    return new PenData(br, smoth, data.width.get(), data.color.get());
  }

  public final String getId(EngineObject item)
  {
    long engine_ = item.getEngine().getNativeReference();
    long item_ = item.getNativeReference();
    long iiface0_ = Library.getInterface(engine_, item_, IFACE);
    voString string = new voString();
    // Setting the byte count to 0 with no buffer attached makes the first call report only the
    // size.
    string.byteCount.set(0);
    GetIdParameters parameters = new GetIdParameters();
    parameters.engine.set(engine_);
    parameters.target.set(item_);
    parameters.charset.set(0L);
    parameters.string.set(string);

    // first call only queries the byte count, second call fills the buffer
    boolean ret = Library.invokeBooleanInterfaceFunction(engine_, iiface0_, GET_ID, parameters);
    if (!ret)
    {
      Library.getError(engine_);
    }
    // The native count is narrowed to int to size the Java buffer.
    int byteCount = (int) string.byteCount.get();
    String javaString = "";
    // An id of zero bytes returns "" without a second call.
    if (byteCount != 0)
    {
      Int8[] buffer = Int8.newArray(byteCount);
      // The first element's address serves as the buffer pointer; for a 5-byte id, a 5-element
      // array is allocated and the second call fills all of it.
      string.bytes.set(buffer[0]);
      ret = Library.invokeBooleanInterfaceFunction(engine_, iiface0_, GET_ID, parameters);
      if (!ret)
      {
        Library.getError(engine_);
      }
      try
      {
        javaString = new String(Int8.toByteArray(buffer), "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        // The Java platform must support UTF-8, so this branch cannot be reached on a conforming
        // JVM.
        throw new AssertionError("Non comforming JVM");
      }

    }
    return javaString;
  }

  public void setData(EngineObject item, PenData data)
  {
    long engine_ = item.getEngine().getNativeReference();
    long item_ = item.getNativeReference();
    long iiface0_ = Library.getInterface(engine_, item_, IFACE);

    voPenData2 pen = new voPenData2();

    // A null brush leaves pen.brush unset; smoothing below is handled the same way.
    if (data.getBrush() != null)
    {
      Int8[] cStrBuff = NativeUtils.toCStr(data.getBrush());
      pen.brush.set(cStrBuff[0]);
    }

    if (data.getSmoothing() != null)
    {
      Int8[] cStrBuff = NativeUtils.toCStr(data.getSmoothing());
      pen.smoothing.set(cStrBuff[0]);
    }

    // Width and color are copied as they are, with no range check.
    pen.width.set(data.getWidth());
    pen.color.set(data.getColor());

    GetSetDataParameters parameters = new GetSetDataParameters();
    parameters.engine.set(engine_);
    parameters.target.set(item_);
    parameters.data.set(pen);

    boolean ret = Library.invokeBooleanInterfaceFunction(engine_, iiface0_, SET_DATA, parameters);
    if (!ret)
    {
      Library.getError(engine_);
    }
  }

  private static final class GetSetDataParameters extends ParameterList
  {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final Pointer data = new Pointer();
  }

  private static final class GetIdParameters extends ParameterList
  {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer charset = new OpaquePointer();
    final Pointer string = new Pointer();
  }
}
