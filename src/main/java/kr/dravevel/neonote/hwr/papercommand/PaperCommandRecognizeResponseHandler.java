package kr.dravevel.neonote.hwr.papercommand;

import java.util.ArrayList;

import kr.dravevel.sdk.ink.structure.Stroke;

/**
 * paper command recognizer response handler.
 */
public interface PaperCommandRecognizeResponseHandler {
	/**
	 * run when there is no error in response.
	 * 
	 * @param result
	 *            paper command result
	 * @param strokes
	 *            strokes
	 */
	void onSuccess(ArrayList<PaperCommandResult> result, ArrayList<Stroke> strokes);

	/**
	 * run when failed
	 */
	void onFailure();

	/**
	 * run when cancelled
	 */
	void onCancelled();
}
