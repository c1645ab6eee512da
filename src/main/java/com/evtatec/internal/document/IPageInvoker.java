/*
 * Bridges page operations on engine objects to a native page interface: each public method takes
 * the engine and native reference of the target, looks up the interface selected by IFACE through
 * Library.getInterface, fills a nested ParameterList subclass, and invokes one native function by
 * its integer index. Each return value is checked against a failure value (false, 0 or -1), and on
 * failure Library.getError is called with the engine reference. Methods that take a
 * voDocumentAsyncCommandCompletionCallback pass its address, or 0 for null, together with a user
 * parameter that is always 0. getId calls the same native function twice, once to learn the byte
 * length and once to fill a buffer. The class keeps no state beyond its constants, so calls may
 * come in any order.
 */
package com.evtatec.internal.document;

import com.evtatec.document.ContentField;
import com.evtatec.document.ContentProcessor;
import com.evtatec.document.TypesetData;
import com.evtatec.engine.Engine;
import com.evtatec.engine.EngineObject;
import com.evtatec.geometry.Transform;
import com.evtatec.internal.engine.EngineObjectFactory;
import com.evtatec.internal.engine.Int8;
import com.evtatec.internal.engine.Library;
import com.evtatec.internal.engine.ParameterList;
import com.evtatec.internal.engine.voString;
import com.evtatec.internal.geometry.voTransform;

import java.io.UnsupportedEncodingException;

/**
 * Holds no instance state; every public method looks up the interface again and builds a fresh
 * parameter object on each call.
 */
public final class IPageInvoker {
  /**
   * Each constant is passed as the function index to a Library invoke call, so changing a value
   * makes its method call a different native function; the values follow neither alphabetical nor
   * declaration order.
   */
  private static final int ADD_LISTENER = 2;
  private static final int BRING_TO_FRONT = 19;
  private static final int CLEANUP = 22;
  private static final int DISCARD_CHANGES = 7;
  private static final int ERASE = 13;
  private static final int GET_CONTENT = 12;
  private static final int GET_DOCUMENT = 0;
  private static final int GET_ID = 1;
  private static final int GET_INK = 10;
  private static final int GET_INK_SEGMENT_FOR_OBJECT = 25;
  private static final int GET_INK_TAG_ID_FOR_OBJECT = 27;
  private static final int GET_LAYOUT = 11;
  private static final int GET_METADATA = 8;
  private static final int GET_TYPESET_DATA = 28;
  private static final int GROUP = 16;
  private static final int IS_MODIFIED = 4;
  private static final int IS_OBJECT_ASSOCIATED_WITH_INK_SEGMENT = 24;
  private static final int IS_OBJECT_ASSOCIATED_WITH_INK_TAG_ID = 26;
  private static final int MOVE_TO_LAYER = 21;
  private static final int PASTE = 15;
  private static final int PUSH_TO_BACK = 20;
  private static final int REMOVE_LISTENER = 3;
  private static final int SAVE = 5;
  private static final int SAVE_TO_TEMP = 6;
  private static final int SET_METADATA = 9;
  private static final int SYNC = 23;
  private static final int TRANSFORM = 14;
  private static final int UNGROUP = 17;
  private static final int UNGROUP_ALL = 18;
  /**
   * Computed once when the class loads; every method passes it to Library.getInterface to pick the
   * page interface of the target.
   */
  private static final int IFACE = VO_DOCUMENT_I.VO_IPage.getValue();

  /**
   * Registers a listener on the page target; listener must be non-null because its native
   * reference is read at once, and removeListener sends the same three-value parameter layout.
   */
  public final void addListener(final EngineObject target, final EngineObject listener) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long listenerReference = listener.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AddRemoveListenerParameters parameters = new AddRemoveListenerParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.listener.set(listenerReference);
    
    // A false result is the failure signal; the method still returns normally if Library.getError
    // does not throw.
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, ADD_LISTENER, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Sends the selection to the BRING_TO_FRONT function; it shares its parameter class with erase,
   * group, pushToBack and ungroup, which differ only in the function index.
   */
  public final void bringToFront(final EngineObject target, final EngineObject selection) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long selectionReference = selection.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodWithSelectionParameters parameters = new SyncMethodWithSelectionParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.selection.set(selectionReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, BRING_TO_FRONT, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Needs only the engine and target references; a false result routes to Library.getError.
   */
  public final void cleanup(final EngineObject target) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodDefaultParameters parameters = new SyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, CLEANUP, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Starts an asynchronous command, so this call returning says only that the native side accepted
   * the request; completion is reported through the callback, if one is given.
   */
  public final void discardChanges(final EngineObject target, final voDocumentAsyncCommandCompletionCallback callback) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AsyncMethodDefaultParameters parameters = new AsyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    // A null callback is sent as address 0 rather than rejected, so the command is still issued
    // without completion notification.
    parameters.callback.set(callback == null ? 0 : callback.getAddress());
    // The user parameter is fixed at 0, so a callback shared by several commands gets no per-call
    // value from here to tell them apart.
    parameters.userParam.set(0);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, DISCARD_CHANGES, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Passes the selection to ERASE in the same shape as bringToFront; selection and target are both
   * dereferenced, so neither may be null.
   */
  public final void erase(final EngineObject target, final EngineObject selection) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long selectionReference = selection.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodWithSelectionParameters parameters = new SyncMethodWithSelectionParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.selection.set(selectionReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, ERASE, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Asynchronous like discardChanges, differing only in the GET_CONTENT index; any result arrives
   * via the callback, not a return value.
   */
  public final void getContent(final EngineObject target, final voDocumentAsyncCommandCompletionCallback callback) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AsyncMethodDefaultParameters parameters = new AsyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.callback.set(callback == null ? 0 : callback.getAddress());
    parameters.userParam.set(0);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, GET_CONTENT, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Returns a raw native pointer rather than a wrapped object; 0 marks failure.
   */
  public final long getDocument(final EngineObject target) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodDefaultParameters parameters = new SyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    final long result = Library.invokePointerInterfaceFunction(engineReference, iface, GET_DOCUMENT, parameters);
    
    // The raw result is returned even after Library.getError, so if that call does not throw, the
    // caller receives 0.
    if (result == 0) {
      Library.getError(engineReference);
    }
    return result;
  }

  /**
   * Reads the ID by calling GET_ID twice with the same parameters: first with byteCount 0 and no
   * buffer so the native side reports the length, then with a buffer of that size to receive the
   * bytes. For a 5-byte ID, the first call sets byteCount to 5, a 5-element Int8 array is made,
   * and the second call fills it.
   */
  public final String getId(final EngineObject target) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    voString string = new voString();
    // Starting at 0 with no bytes pointer makes the first call a size query.
    string.byteCount.set(0);
    final SyncMethodWithStringParameters parameters = new SyncMethodWithStringParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    // The bytes are later decoded as UTF-8 whatever this field holds.
    parameters.charset.set(0);
    // The parameter list points at the voString itself, so byteCount and bytes written by the
    // native call are visible here afterwards.
    parameters.string.set(string);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, GET_ID, parameters)) {
      Library.getError(engineReference);
    }
    // The long count is narrowed to int for the array size.
    final int byteCount = (int)string.byteCount.get();
    final String result;
    
    // An empty ID returns "" without a second native call and without building a zero-length
    // array.
    if (byteCount == 0) {
      result = "";
    }
    else {
      
      final Int8[] bytes = Int8.newArray(byteCount);
      // Points the string's buffer at the first element of the new array so the second call writes
      // into it.
      string.bytes.set(bytes[0]);
      
      // Same parameters as the first call; only the buffer pointer in the shared voString has
      // changed.
      if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, GET_ID, parameters)) {
        Library.getError(engineReference);
      }
      
      try {
        // Converts the filled Int8 array to Java bytes and decodes them as UTF-8.
        result = new String(Int8.toByteArray(bytes), "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
        // Every Java platform must support UTF-8, so this catch is never reached.
        throw new AssertionError("unreachable code");
      }
    }
    return result;
  }

  /**
   * Asynchronous request using the GET_INK index; result delivery is entirely through the
   * callback.
   */
  public final void getInk(final EngineObject target, final voDocumentAsyncCommandCompletionCallback callback) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AsyncMethodDefaultParameters parameters = new AsyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.callback.set(callback == null ? 0 : callback.getAddress());
    parameters.userParam.set(0);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, GET_INK, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Looks up a native pointer tied to object on this page; 0 means failure and is still returned
   * when Library.getError does not throw.
   */
  public final long getInkSegmentForObject(final EngineObject target, final EngineObject object) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long objectReference = object.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodWithObjectParameters parameters = new SyncMethodWithObjectParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.object.set(objectReference);
    final long result = Library.invokePointerInterfaceFunction(engineReference, iface, GET_INK_SEGMENT_FOR_OBJECT, parameters);
    
    if (result == 0) {
      Library.getError(engineReference);
    }
    return result;
  }

  /**
   * Uses the long-returning invoke, where -1 rather than 0 is the failure value, so 0 is a valid
   * tag ID here.
   */
  public final long getInkTagIdForObject(final EngineObject target, final EngineObject object) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long objectReference = object.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodWithObjectParameters parameters = new SyncMethodWithObjectParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.object.set(objectReference);
    final long result = Library.invokeLongInterfaceFunction(engineReference, iface, GET_INK_TAG_ID_FOR_OBJECT, parameters);
    
    if (result == -1) {
      Library.getError(engineReference);
    }
    return result;
  }

  /**
   * Asynchronous, same parameters as getContent, selecting GET_LAYOUT.
   */
  public final void getLayout(final EngineObject target, final voDocumentAsyncCommandCompletionCallback callback) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AsyncMethodDefaultParameters parameters = new AsyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.callback.set(callback == null ? 0 : callback.getAddress());
    parameters.userParam.set(0);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, GET_LAYOUT, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Asynchronous read counterpart of setMetadata; it sends no metadata object.
   */
  public final void getMetadata(final EngineObject target, final voDocumentAsyncCommandCompletionCallback callback) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AsyncMethodDefaultParameters parameters = new AsyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.callback.set(callback == null ? 0 : callback.getAddress());
    parameters.userParam.set(0);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, GET_METADATA, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Unlike the other methods it wraps the native result in a Java object: field and selection are
   * required, contentProcessor may be null and is then sent as 0.
   */
  public final TypesetData getTypesetData(final EngineObject target, final ContentField field, final EngineObject selection, final ContentProcessor contentProcessor) throws java.lang.IllegalStateException,
    com.evtatec.engine.InvalidOperationException {
    final Engine engine = target.getEngine();
    final long engineReference = engine.getNativeReference();
    final long targetReference = target.getNativeReference();
    final long fieldReference = field.getNativeReference();
    final long selectionReference = selection.getNativeReference();
    // Only contentProcessor gets a null check; a null field or selection fails before any native
    // call.
    final long contentProcessorReference = (contentProcessor == null ? 0 : contentProcessor.getNativeReference());
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final GetTypesetDataParameters parameters = new GetTypesetDataParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.field.set(fieldReference);
    parameters.selection.set(selectionReference);
    parameters.contentProcessor.set(contentProcessorReference);
    // The result is a native pointer; 0 means nothing was produced.
    final long result = Library.invokePointerInterfaceFunction(engineReference, iface, GET_TYPESET_DATA, parameters);
    // Called on every path, not only on failure as elsewhere, with the extra false argument.
    Library.getError(engineReference, false);
    // A 0 result yields null; otherwise the engine's runtime type for the pointer picks the
    // wrapper built by EngineObjectFactory, and the cast fails with ClassCastException if that
    // wrapper is not a TypesetData.
    return result == 0 ? null :
    (TypesetData)EngineObjectFactory.create(engine, Library.getType(engineReference, result), result);
  }

  /**
   * Groups the selection through the GROUP index; ungroup uses the same parameter shape for the
   * reverse.
   */
  public final void group(final EngineObject target, final EngineObject selection) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long selectionReference = selection.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodWithSelectionParameters parameters = new SyncMethodWithSelectionParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.selection.set(selectionReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, GROUP, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Reads an int where -1 is failure and only 1 means true, so 0 or any other value yields false.
   * For example a result of 2 returns false.
   */
  public final boolean isModified(final EngineObject target) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodDefaultParameters parameters = new SyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    final int result = Library.invokeIntInterfaceFunction(engineReference, iface, IS_MODIFIED, parameters);
    
    // After Library.getError on -1 the method still returns false if no exception was thrown.
    if (result == -1) {
      Library.getError(engineReference);
    }
    return result == 1;
  }

  /**
   * Same int convention as isModified: -1 triggers Library.getError, 1 is true, anything else
   * false.
   */
  public final boolean isObjectAssociatedWithInkSegment(final EngineObject target, final EngineObject object) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long objectReference = object.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodWithObjectParameters parameters = new SyncMethodWithObjectParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.object.set(objectReference);
    final int result = Library.invokeIntInterfaceFunction(engineReference, iface, IS_OBJECT_ASSOCIATED_WITH_INK_SEGMENT, parameters);
    
    if (result == -1) {
      Library.getError(engineReference);
    }
    return result == 1;
  }

  /**
   * Same shape as isObjectAssociatedWithInkSegment, differing only in the function index.
   */
  public final boolean isObjectAssociatedWithInkTagId(final EngineObject target, final EngineObject object) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long objectReference = object.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodWithObjectParameters parameters = new SyncMethodWithObjectParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.object.set(objectReference);
    final int result = Library.invokeIntInterfaceFunction(engineReference, iface, IS_OBJECT_ASSOCIATED_WITH_INK_TAG_ID, parameters);
    
    if (result == -1) {
      Library.getError(engineReference);
    }
    return result == 1;
  }

  /**
   * The only method sending both a selection and a layer; all three objects are dereferenced, so
   * none may be null.
   */
  public final void moveToLayer(final EngineObject target, final EngineObject selection, final EngineObject layer) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long selectionReference = selection.getNativeReference();
    final long layerReference = layer.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final MoveToLayerParameters parameters = new MoveToLayerParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.selection.set(selectionReference);
    parameters.layer.set(layerReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, MOVE_TO_LAYER, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Asynchronous command that also carries a selection, placed before callback and user parameter
   * in its parameter class.
   */
  public final void paste(final EngineObject target, final EngineObject selection, final voDocumentAsyncCommandCompletionCallback callback) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long selectionReference = selection.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AsyncMethodWithSelectionParameters parameters = new AsyncMethodWithSelectionParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.selection.set(selectionReference);
    parameters.callback.set(callback == null ? 0 : callback.getAddress());
    parameters.userParam.set(0);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, PASTE, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Counterpart of bringToFront with the PUSH_TO_BACK index and identical parameters.
   */
  public final void pushToBack(final EngineObject target, final EngineObject selection) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long selectionReference = selection.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodWithSelectionParameters parameters = new SyncMethodWithSelectionParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.selection.set(selectionReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, PUSH_TO_BACK, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Mirrors addListener with the REMOVE_LISTENER index; the listener reference passed must match
   * the one registered.
   */
  public final void removeListener(final EngineObject target, final EngineObject listener) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long listenerReference = listener.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AddRemoveListenerParameters parameters = new AddRemoveListenerParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.listener.set(listenerReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, REMOVE_LISTENER, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Asynchronous; completion is reported through the callback, not by this method returning.
   */
  public final void save(final EngineObject target, final voDocumentAsyncCommandCompletionCallback callback) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AsyncMethodDefaultParameters parameters = new AsyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.callback.set(callback == null ? 0 : callback.getAddress());
    parameters.userParam.set(0);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, SAVE, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Same shape as save, differing only in the SAVE_TO_TEMP index.
   */
  public final void saveToTemp(final EngineObject target, final voDocumentAsyncCommandCompletionCallback callback) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final AsyncMethodDefaultParameters parameters = new AsyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.callback.set(callback == null ? 0 : callback.getAddress());
    parameters.userParam.set(0);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, SAVE_TO_TEMP, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Asynchronous write: metadata is sent by native reference and must be non-null, while a null
   * callback becomes 0.
   */
  public final void setMetadata(final EngineObject target, final EngineObject metadata, final voDocumentAsyncCommandCompletionCallback callback) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long metadataRerefence = metadata.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SetMetadataParameters parameters = new SetMetadataParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.metadata.set(metadataRerefence);
    parameters.callback.set(callback == null ? 0 : callback.getAddress());
    parameters.userParam.set(0);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, SET_METADATA, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Synchronous call with only engine and target; a false result goes to Library.getError.
   */
  public final void sync(final EngineObject target) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodDefaultParameters parameters = new SyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, SYNC, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Converts the geometry Transform into a voTransform structure and passes a pointer to it,
   * unlike the other arguments, which are native object references.
   */
  public final void transform(final EngineObject target, final EngineObject selection, final Transform transform) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long selectionReference = selection.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    // The structure is local to this call, which holds a reference to it until the invoke returns.
    final voTransform voTransform = new voTransform(transform);
    final TransformParameters parameters = new TransformParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.selection.set(selectionReference);
    parameters.transform.set(voTransform);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, TRANSFORM, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Uses the UNGROUP index with the same parameter class as group.
   */
  public final void ungroup(final EngineObject target, final EngineObject selection) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long selectionReference = selection.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodWithSelectionParameters parameters = new SyncMethodWithSelectionParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    parameters.selection.set(selectionReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, UNGROUP, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Takes no selection, sending only engine and target like sync and cleanup.
   */
  public final void ungroupAll(final EngineObject target) {
    final long engineReference = target.getEngine().getNativeReference();
    final long targetReference = target.getNativeReference();
    final long iface = Library.getInterface(engineReference, targetReference, IFACE);
    final SyncMethodDefaultParameters parameters = new SyncMethodDefaultParameters();
    parameters.engine.set(engineReference);
    parameters.target.set(targetReference);
    
    if (!Library.invokeBooleanInterfaceFunction(engineReference, iface, UNGROUP_ALL, parameters)) {
      Library.getError(engineReference);
    }
  }

  /**
   * Parameter shape shared by addListener and removeListener; each nested class groups the values
   * one family of native functions receives.
   */
  private final static class AddRemoveListenerParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer listener = new OpaquePointer();
  }

  /**
   * Shared by discardChanges, getContent, getInk, getLayout, getMetadata, save and saveToTemp;
   * callback and userParam follow engine and target.
   */
  private final static class AsyncMethodDefaultParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer callback = new OpaquePointer();
    final OpaquePointer userParam = new OpaquePointer();
  }

  /**
   * Used only by paste; the selection sits between target and callback.
   */
  private final static class AsyncMethodWithSelectionParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer selection = new OpaquePointer();
    final OpaquePointer callback = new OpaquePointer();
    final OpaquePointer userParam = new OpaquePointer();
  }

  /**
   * Used only by getTypesetData; contentProcessor may hold 0 when no processor is given.
   */
  private final static class GetTypesetDataParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer field = new OpaquePointer();
    final OpaquePointer selection = new OpaquePointer();
    final OpaquePointer contentProcessor = new OpaquePointer();
  }

  /**
   * Used only by moveToLayer, adding a layer reference after the selection.
   */
  private final static class MoveToLayerParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer selection = new OpaquePointer();
    final OpaquePointer layer = new OpaquePointer();
  }

  /**
   * Used only by setMetadata; an async layout with the metadata reference before callback and
   * userParam.
   */
  private final static class SetMetadataParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer metadata = new OpaquePointer();
    final OpaquePointer callback = new OpaquePointer();
    final OpaquePointer userParam = new OpaquePointer();
  }

  /**
   * Minimal shape used by cleanup, getDocument, isModified, sync and ungroupAll.
   */
  private final static class SyncMethodDefaultParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
  }

  /**
   * Shared by getInkSegmentForObject, getInkTagIdForObject and both isObjectAssociated methods.
   */
  private final static class SyncMethodWithObjectParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer object = new OpaquePointer();
  }

  /**
   * Shared by bringToFront, erase, group, pushToBack and ungroup.
   */
  private final static class SyncMethodWithSelectionParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer selection = new OpaquePointer();
  }

  /**
   * Used by getId; string is a Pointer to a voString, not an opaque reference, so the native call
   * can write into that structure.
   */
  private final static class SyncMethodWithStringParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer charset = new OpaquePointer();
    final Pointer string = new Pointer();
  }

  /**
   * Used by transform; the transform field points at a voTransform structure rather than an engine
   * object reference.
   */
  private final static class TransformParameters extends ParameterList {
    final OpaquePointer engine = new OpaquePointer();
    final OpaquePointer target = new OpaquePointer();
    final OpaquePointer selection = new OpaquePointer();
    final Pointer transform = new Pointer();
  }
}
