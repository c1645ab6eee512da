/*
 * Parses a JIIX recognition result string into plain text and per-word details. The constructor
 * runs the parser once; the parser builds a RecognizeTextResult and returns its accumulated text
 * as the plain-text result. Two JSON shapes are handled. The first is a root with an elements
 * array, where only the elements that carry text are read. The second is a single text root with
 * no elements. Each text block adds its label and a newline to text, and adds one word list to
 * wordList.
 */
package kr.dravevel.neonote.hwr;

import java.util.ArrayList;

import kr.dravevel.sdk.util.NLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HwrResult {
	private String resultPlainText;
	public String resultEngPlainText;
	public RecognizeTextResult recognizeTextResult;
	public ArrayList<ArrayList<String>> wordCandidateList = new ArrayList<ArrayList<String>>(); 

	public HwrResult(String strJIIX) {
		NLog.d("[HwrResult] strJIIX:" + strJIIX);
		// Non-null after construction, because text starts empty and JSON errors are caught inside
		// the parser.
		this.resultPlainText = getResultFromRecognitionResult(strJIIX);
	}
	
	public String getResultPlainText() {
		return resultPlainText;
	}
	
	public RecognizeTextResult getRecognizeTextResult() {
		return recognizeTextResult;
	}
	
	/**
	 * Appends directly, with no separator or newline.
	 */
	public void addResultPlainText(String engText) {
		resultPlainText += engText;
	}
	
	/**
	 * A non-static inner class, so each instance belongs to an enclosing HwrResult. wordList holds
	 * one list per text block, in element order. allWordToText joins the word labels with no
	 * separator, and allWordCandidate joins each word's candidates array as JSON text.
	 */
	public class RecognizeTextResult {
		public ArrayList<ArrayList<RecognizeWordResult>> wordList = new ArrayList<>();
		int recognizeLevel = 1;
		public String strJIIX = "";
		public String text = "";
		public String allWordToText = "";
		public String allWordCandidate = "";
	}
	
	/**
	 * One word: its label, its candidates as a JSON array string, its bounding box as a JSON
	 * object string, and the ids of its strokes.
	 */
	public class RecognizeWordResult {
		private String word;
		private String wordCandidate;
		private String bounds;
		private long[] strokesIds;

		public RecognizeWordResult(String word, String wordCandidate, long[] strokesId, String bounds) {
			this.word = word;
			this.wordCandidate = wordCandidate;
			this.strokesIds = strokesId;
			this.bounds = bounds;
		}

		public String getWord() {
			return word;
		}

		public String getWordCandidate() {
			return wordCandidate;
		}

		public String getBounds() {
			return bounds;
		}

		public long[] getStrokesIds() {
			return strokesIds;
		}
	}
	
	/**
	 * A JSONException is printed, and the text gathered up to that point is returned, so an error
	 * part-way leaves partial text and word lists.
	 */
	private String getResultFromRecognitionResult(String strJIIX) {
		recognizeTextResult = new RecognizeTextResult();
		recognizeTextResult.strJIIX = strJIIX;
		try {
			JSONObject root = null;
			JSONArray elements = null;
			// A parse error or a missing elements key leaves elements null, which sends control to
			// the single-text branch.
			try{
				root = new JSONObject(strJIIX);
				elements = root.getJSONArray("elements");
			}catch(JSONException e){ }
			
			NLog.d("[getResultFromRecognitionResult] Start");
			if(elements == null){
				NLog.d("[getResultFromRecognitionResult] recognize Type Text");
				recognizeTextResult.text += root.get("label") + "\n";
				NLog.d("[getResultFromRecognitionResult] recognizeTextResult.text=" + recognizeTextResult.text);
				JSONArray words = root.getJSONArray("words");
				ArrayList<RecognizeWordResult> wordList = new ArrayList<RecognizeWordResult>();
				for(int j=0;j<words.length();j++){
					JSONObject jsonObject = (JSONObject) words.get(j);
					String detailText = jsonObject.getString("label");
					NLog.d("[getResultFromRecognitionResult] words(" + j + ") label=" + detailText + ",length:" + detailText.length());
					// A word with an empty label or no candidates is left out of wordList and of
					// both joined strings.
					if(detailText.length() != 0) {
						if (jsonObject.has("candidates")) {
							recognizeTextResult.allWordToText += detailText;
							JSONArray candidates = jsonObject.getJSONArray("candidates");
							JSONObject bounds = jsonObject.getJSONObject("bounding-box");
							JSONArray items = jsonObject.getJSONArray("items");
							recognizeTextResult.allWordCandidate += candidates.toString();
							long[] stroke_ids = new long[items.length()];
							for(int t=0;t<items.length();t++){
								// Each stroke id is the first value of the item's F array, read as
								// an Integer; items [{F:[7]},{F:[9]}] give {7, 9}.
								stroke_ids[t] = ((Integer)(((JSONArray)((JSONObject) items.get(t)).get("F")).get(0))).intValue();
							}
							NLog.d("[getResultFromRecognitionResult] words(" + j + ") candidates=" + candidates.toString() + ",bounds=" + bounds.toString());
							wordList.add(new RecognizeWordResult(detailText, candidates.toString(), stroke_ids, bounds.toString()));
						}
					}
				}
				recognizeTextResult.wordList.add(wordList);
			}else{
				NLog.d("[getResultFromRecognitionResult] recognize Type Diagram or Raw Content");
				for(int i=0;i<elements.length();i++){
					// Reads only type Text, or Raw Content whose kind is text. opt returns null
					// when kind is absent, so such Raw Content is skipped.
					if( ((JSONObject) elements.get(i)).get("type").equals("Text") || ( ((JSONObject) elements.get(i)).get("type").equals("Raw Content") && "text".equals(((JSONObject) elements.get(i)).opt("kind")) ) ){
						JSONObject jsonObject = (JSONObject) elements.get(i);
						// Two Text elements labelled hello and world give text "hello\nworld\n"
						// and two lists in wordList.
						recognizeTextResult.text += jsonObject.get("label") + "\n";
						NLog.d("[getResultFromRecognitionResult] recognizeTextResult.text=" + recognizeTextResult.text);
						JSONArray words = jsonObject.getJSONArray("words");
						ArrayList<RecognizeWordResult> wordList = new ArrayList<RecognizeWordResult>();
						for(int j=0;j<words.length();j++){
							JSONObject innerJsonObject = (JSONObject) words.get(j);
							String detailText = innerJsonObject.getString("label");
							NLog.d("[getResultFromRecognitionResult] words(" + j + ") label=" + detailText + ",length:" + detailText.length());
							if(detailText.length() != 0) {
								if (innerJsonObject.has("candidates")) {
									recognizeTextResult.allWordToText += detailText;
									JSONArray candidates = innerJsonObject.getJSONArray("candidates");
									JSONObject bounds = innerJsonObject.getJSONObject("bounding-box");
									JSONArray items = innerJsonObject.getJSONArray("items");
									recognizeTextResult.allWordCandidate += candidates.toString();
									long[] stroke_ids = new long[items.length()];
									for (int t = 0; t < items.length(); t++) {
										stroke_ids[t] = ((Integer) (((JSONArray) ((JSONObject) items.get(t)).get("F")).get(0))).intValue();
									}
									NLog.d("[getResultFromRecognitionResult] words(" + j + ") candidates=" + candidates.toString() + ",bounds=" + bounds);
									wordList.add(new RecognizeWordResult(detailText, candidates.toString(), stroke_ids, bounds.toString()));
								}
							}
						}
						recognizeTextResult.wordList.add(wordList);
					}else{
						NLog.d("[getResultFromRecognitionResult] Not Text !! Type=" + ((JSONObject) elements.get(i)).get("type") + ",kind=" + ((JSONObject) elements.get(i)).opt("kind"));
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return recognizeTextResult.text;
	}
}
