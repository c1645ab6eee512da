/*
 * Declares the handwriting-recognition operations for a page given by book id and page number.
 * They cover synchronous analysis of SDK strokes for a calendar, synchronous or handler-based
 * analysis of note strokes under a type string, and paper-command recognition reported to a
 * handler.
 */
package kr.dravevel.neonote.hwr;

import android.content.Context;

import java.util.ArrayList;

import kr.dravevel.neonote.hwr.papercommand.PaperCommandRecognizeResponseHandler;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.sdk.ink.structure.Stroke;

public interface IHwrCtrl {
	
	public HwrResult analyzeCalendarSync(Context context, ArrayList<Stroke> strokes, int bookId, int pageNumber) throws Exception;
	public HwrResult analyzeSync(Context context, String type, ArrayList<NNStroke> strokes, int bookId, int pageNumber) throws Exception;
	public void analyzeAsync(Context context, String type, ArrayList<NNStroke> strokes, int bookId, int pageNumber, AnalyzeResponseHandler responseHandler);
	public void recognizePaperCommand ( Context context, ArrayList<Stroke> cpp_strokes, int cmd_id, int subCmd_id, final PaperCommandRecognizeResponseHandler responseHandler );

}
