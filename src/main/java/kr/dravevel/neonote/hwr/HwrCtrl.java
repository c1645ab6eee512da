/*
 * Routes pen strokes through pooled HwrCore recognizer instances for text recognition, calendar
 * text, document export and '#'/'@' paper-command detection, behind one shared instance. Text
 * paths first run shape detection on a raw-content core, drop the strokes it reports, then feed
 * the rest to a Text core. Export to PPTX, or to DOCX without text detection, sends every stroke
 * to a Diagram core instead. Every core comes from the synchronized obtain method, which builds a
 * new core on each call unless the pool limit throws, and trims an idle core once the pool grows
 * past POOL_LIMIT. Async variants wrap the same steps in AsyncTask subclasses that report through
 * handler callbacks on the main thread.
 */
package kr.dravevel.neonote.hwr;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evtatec.iink.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kr.dravevel.neonote.hwr.HwrCore.ResourceType;
import kr.dravevel.neonote.hwr.HwrResult.RecognizeWordResult;
import kr.dravevel.neonote.hwr.exception.CoreLimitExceededException;
import kr.dravevel.neonote.hwr.exception.NoSuchResourceTypeException;
import kr.dravevel.neonote.hwr.papercommand.PaperCommandRecognizeResponseHandler;
import kr.dravevel.neonote.hwr.papercommand.PaperCommandResult;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.util.NLog;

/**
 * Its only instance is made lazily by getInstance, and the private constructor only sets up the
 * empty pool.
 */
public class HwrCtrl implements IHwrCtrl {
	
	
    // default deep level
    public static final int RECOGNIZE_SEARCH_DEEP_LEVEL = 1;
    public static final int RECOGNIZE_SEARCH_DEEP_LEVEL_TEXT = 0;
    public static final int RECOGNIZE_SEARCH_DEEP_LEVEL_WORD = 1;
	
	// default contents type
	public static final String CONTENT_TYPE_ROW_CONTENT = "Raw Content";
	/**
	 * Content type names are handed to each HwrCore: raw content for shape finding, Text for
	 * recognition and text export, Diagram for PPTX and plain DOCX export.
	 */
	public static final String CONTENT_TYPE_TEXT = "Text";
	public static final String CONTENT_TYPE_TEXT_DOCUMENT = "Text Document";
	public static final String CONTENT_TYPE_DIAGRAM = "Diagram";
	
	// resources ink 
	public static final String RESOURCE_DIR = "resources_ink";
	
	// 분석과정 등 디버깅을 위한 태그
	public static final String TAG = "hwr";
	
	/**
	 * Holds only the task from the latest analyzeAsync call; each call replaces it without
	 * touching the previous task.
	 */
	private AsyncAnalyzeTask analyzeTask = null;
	
	// HwrCore pool 관련
	// POOL_LIMIT 는 여분의 HwrCore 갯수이므로 pool.size() > POOL_LIMIT 이면 여분이 
	// 생긴 것이므로 idle 한 것을 지워준다. (기본 5개 정도까지는 갖고 있게 한다.)
	// 만약 idle 한 것이 없으면 pool.size() 가 POOL_LIMIT + 1 을 넘지 않는 한 coreEngine 을 추가로 실행시킨다.
	// 강제로 limit 갯수를 초과하여 실행하려고 하면 CoreLimitExceededException 이 발생.
	public static int POOL_LIMIT = 5;
	/**
	 * Grows by one core on every obtain call; it is read and changed only inside the synchronized
	 * obtain, so tasks on several threads can share it.
	 */
	private ArrayList<HwrCore> pool = null;

	private AsyncPaperCommandRecognizeTask recognizePaperCommandTask = null;

	public static final String PAPER_COMMAND_STR = "#@";
	/**
	 * Order matters: searchCommandWord tries tokens in this order at each position, and the
	 * filtered list built in doInBackground keeps it.
	 */
	public static final String[] PAPER_COMMAND = {"#", "@", " " , "\n"};

	
	private static HwrCtrl myInstance;
	
	private HwrCtrl() {
		this.initPool();
	}
	
	/**
	 * Synchronized so that two threads calling it for the first time at once cannot create two
	 * instances with separate pools.
	 */
	public static synchronized HwrCtrl getInstance() {

		if (myInstance == null) {
			myInstance = new HwrCtrl();
		}

		return myInstance;
	}
		
	/**
	 * HwrCore 가 사용할 pool 을 생성해준다.
	 */
	private void initPool() {
		
		// 생성된 pool이 있으면 사용하고 재 생성할 필요가 없다.
		if (pool != null) return;
		pool = new ArrayList<HwrCore>();
	}
	
	/**
	 * 새 HwrCore 객체를 생성해 pool 에 넣고 반환한다. 
	 * pool 정리는 이 때에 이루어 진다.
	 */
	private synchronized HwrCore obtain(Context context, ResourceType rType, String contentType, int noteId, int pageNumber) throws Exception {
				
		// The idle core found here is never handed back; it is only a candidate for removal, and a
		// fresh core is made below on every path that does not throw. With POOL_LIMIT 5: a pool of
		// 6 with one idle core loses that core and gains a new one, staying at 6. With none idle,
		// pools of up to 6 grow by one, and a pool of 7 or more throws CoreLimitExceededException.
		HwrCore core = null;
		for(HwrCore c : pool) {
			if (!c.isIdle()) continue; 
			core = c;
			break;
		}
		
		// idle 한 것이 없는데 pool 이 한도를 넘으면 더 생성하지 않는다.
		if (core == null) {
			if (pool.size() > POOL_LIMIT + 1) throw new CoreLimitExceededException();
		}
		
		// 혹여나 idle한 것이 존재하는 경우 여분의 것을 삭제해준다.
		if (core != null) {
			if (pool.size() > POOL_LIMIT) {
				core.recycle();
				pool.remove(core);
			}
		}
		
		// 새로 생성해서 pool 에 넣어준다.
		core = new HwrCore(context, rType, contentType, noteId, pageNumber);
		pool.add(core);
		
		return core;
	}
	
	/**
	 * 어떤의미가 있는 resource 가 존재하는지 판별한다. 
	 */
	public boolean isExistsResource(Context context, ResourceType rType) {
		
		// A resource directory counts only if it holds at least two entries; a missing path, a
		// plain file or a directory with one entry gives false.
		String resPath = HwrCore.getResourcePath(context, rType);
		File f = new File(resPath);
		
		return (f.isDirectory() && f.list() != null && f.list().length > 1);
	}
	
	@Override
	public HwrResult analyzeSync(Context context, String strResourceType, ArrayList<NNStroke> strokes, int noteId, int pageNumber) throws Exception {
		
		// An unknown resource name fails before any core is taken from the pool. Shape finding
		// below uses the preferred language, not this type.
		ResourceType rType = ResourceType.toType(strResourceType);
		if(rType == null) throw new NoSuchResourceTypeException();
		
		// stage 1. 도형에 속한 stroke 의 index 를 찾는다.
		ArrayList<Integer> indices = findShapeAtNNStroke(context, strokes, noteId, pageNumber);
		// sort indices in ascending order
	    Collections.sort(indices);
	    	
		
	    // 도형에 속하지 않은 stroke 만 담는 array
	    ArrayList<NNStroke> excludedStrokes = new ArrayList<NNStroke>();
	    
	    // Two-pointer walk over the sorted shape indices keeps the strokes not claimed by a shape,
	    // in order. For 5 strokes and indices [1, 3], i skips 1 and 3 as k advances, so strokes 0,
	    // 2 and 4 are kept. A repeated index stops k from advancing, so indices after it are not
	    // skipped.
	    int i = 0, k = 0;
		while(i < strokes.size()) {
			if ((k < indices.size()) && (i == indices.get(k))) {
				++k;
				i++;
			} else {
				
				excludedStrokes.add(strokes.get(i++));
        	}
		}

		
		
		// construct resource
		HwrCore core = obtain(context, rType, CONTENT_TYPE_TEXT, noteId, pageNumber);
		// The excluded strokes are renumbered from zero here, so ids in the core refer to
		// positions in excludedStrokes, not in the caller's list.
		addNNStrokesToDocument(context, core, excludedStrokes);
		Log.i(TAG, "[HwrCtrl] analyzeSync(" + core.getId() + ") - " + Thread.currentThread().getName() + "width="+PageSizeProvider.getInstance().getWidth(noteId, pageNumber));
		
		
		// perform text recognition on added strokes
		core.runTextRecognizer();

		// return recognition result
		HwrResult result = core.getResult();
		
		NLog.d("DeveloperModeAction.DEBUG_SENTENCE_SPLITER_OFF myResult="+core.getResult().getResultPlainText());


		return result;
	}
	
	
	/**
	 * Runs the same shape-exclusion and text-recognition steps as analyzeSync on a background
	 * thread. It stores the result or exception in fields that onPostExecute reads on the main
	 * thread.
	 */
	public class AsyncAnalyzeTask extends AsyncTask<Void, Integer, Boolean> {

		private Context context;
		private ArrayList<NNStroke> strokes;
		private ResourceType rType;
		private AnalyzeResponseHandler myHandler;
		private HwrResult myResult = null; 
		private Exception myException;
		private int noteId;
		private int pageNumber;
		
		public AsyncAnalyzeTask(Context context, ResourceType rType, AnalyzeResponseHandler handler, ArrayList<NNStroke> strokes, int noteId, int pageNumber) {
			
			this.rType = rType;
			this.strokes = strokes;
			this.myHandler = handler;
			this.context = context;
			this.noteId = noteId;
			this.pageNumber = pageNumber;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (myHandler != null) myHandler.onStart();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Stays false on any exception, which routes onPostExecute to onFailure with the
			// stored exception.
			boolean bResult = false;
			try {
				
				// stage 1. 도형에 속한 stroke 의 index 를 찾는다.
				ArrayList<Integer> indices = findShapeAtNNStroke(context, strokes, this.noteId, this.pageNumber);
				// sort indices in ascending order
			    Collections.sort(indices);
			    	
				
			    // 도형에 속하지 않은 stroke 만 담는 array
			    ArrayList<NNStroke> excludedStrokes = new ArrayList<NNStroke>();
			    
			    int i = 0, k = 0;
				while(i < strokes.size()) {
					if ((k < indices.size()) && (i == indices.get(k))) {
						++k;
						i++;
					} else {
						
						excludedStrokes.add(strokes.get(i++));
		        	}
				}

				
				
				HwrCore core = obtain(context, rType, CONTENT_TYPE_TEXT, this.noteId, this.pageNumber);
				addNNStrokesToDocument(context, core, excludedStrokes);
				

				Log.i(TAG, "[HwrCtrl] analyzeAsync(" + core.getId() + ") - " + Thread.currentThread().getName());

				core.runTextRecognizer();
				myResult = core.getResult();

				
				NLog.d("DeveloperModeAction.DEBUG_SENTENCE_SPLITER_OFF myResult="+core.getResult().getResultPlainText());
				
				bResult = true;
				
				

			} catch (Exception e) {

				Log.e(TAG, "[HwrCtrl] recognize error occured", e);
				myException = e;
			}

			return bResult;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			// A cancelled run still gets onFinish after onCancel, so both the cancelled and the
			// completed paths end with onFinish.
			if (myHandler != null) {
				myHandler.onCancel();
				myHandler.onFinish();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Cancelled tasks are left to onCancelled, and without a handler there is no one to
			// report to.
			if (isCancelled() || myHandler == null) return;
			if (result) myHandler.onSuccess(myResult);
			else myHandler.onFailure(myException);
			
			myHandler.onFinish();
		}
		
		
	}

	/**
	 * Defaults to no text-object detection, so DOCX output goes through the Diagram path.
	 */
	public void exportDocPpt(Context context, ResourceType rType, ArrayList<NNStroke> rawStrokes, int noteId, int pageNumber, MimeType doctype, String exportFileFullPath) throws Exception{
		this.exportDocPpt(context, rType, rawStrokes, noteId, pageNumber, doctype, false, exportFileFullPath);
	}
	public void exportDocPpt(Context context, ResourceType rType, ArrayList<NNStroke> rawStrokes, int noteId, int pageNumber, MimeType doctype,  boolean bIncludeTextObjectDetect,  String exportFileFullPath) throws Exception{
		
		HwrCore core;
		
		
		// PPTX, or DOCX without text-object detection, sends every stroke to a Diagram core. Any
		// other type, or DOCX with detection, drops shape strokes and uses a Text core.
		if (doctype.equals(MimeType.PPTX) || (doctype.equals(MimeType.DOCX) && !bIncludeTextObjectDetect)) {
		    core = obtain(context, rType, CONTENT_TYPE_DIAGRAM, noteId, pageNumber);
		    this.addNNStrokesToDocument(context, core, rawStrokes);
		}else {
			ArrayList<Integer> indices = findShapeAtNNStroke(context, rawStrokes, noteId, pageNumber);
		    //sort indices in ascending order
		    Collections.sort(indices);
	    	
			
		    // 도형에 속하지 않은 stroke 만 담는 array
		    ArrayList<NNStroke> excludedStrokes = new ArrayList<NNStroke>();
		    
		    int i = 0, k = 0;
			while(i < rawStrokes.size()) {
				if ((k < indices.size()) && (i == indices.get(k))) {
					++k;
					i++;
				} else {
					
					excludedStrokes.add(rawStrokes.get(i++));
	        	}
			}
			
			
			core = obtain(context, rType, CONTENT_TYPE_TEXT, noteId, pageNumber);
			this.addNNStrokesToDocument(context, core, excludedStrokes);
		}

		// Export runs on whichever core was filled above, writing the given MIME type to
		// exportFileFullPath.
		core.runExportDocumentPart(doctype, exportFileFullPath);
	}
	
	
	
	/**
	 * Strokes with two or fewer dots are skipped but still use up their index, so ids passed to
	 * the core match positions in the given list, possibly with gaps. Only the first dot_count
	 * points are copied before scaling, so the NNStroke coordinate arrays keep their values.
	 * Timestamps go through unscaled.
	 */
	private void addNNStrokesToDocument(Context context, HwrCore core, ArrayList<NNStroke> strokes) {
		NLog.d("addNNStrokesToDocument");

		int nsize = strokes.size();

		
		for(int i = 0; i < nsize; ++i) {
			NNStroke stroke = strokes.get(i);
			int np = stroke.dot_count;
			if (np > 2) {
				// 좌표를 펜 DPI 기준으로 스케일링한다.
				float[] x = Arrays.copyOfRange(stroke.mX, 0, np);
				float[] y = Arrays.copyOfRange(stroke.mY, 0, np);
				for(int j = 0; j < np; ++j)
				{
					x[j] *= (float) HwrCore.PEN_DPI_FACTOR;
					y[j] *= (float) HwrCore.PEN_DPI_FACTOR;
				}
				
				core.addStrokeToDocument(x, y, stroke.mTS, i);
			}
	    }
	
	}
	
	/**
	 * Same feed as addNNStrokesToDocument for SDK Stroke objects, but the scaling is applied
	 * directly to the arrays that getXArray and getYArray return, with no copy made here.
	 */
	private void addStrokesToDocument(HwrCore core, ArrayList<Stroke> strokes) {

		int nsize = strokes.size();

		for(int i = 0; i < nsize; ++i) {
			Stroke stroke = strokes.get(i);
			
			int np = stroke.size();
			if (np > 2) {
				float[] x = stroke.getXArray();
				float[] y = stroke.getYArray();
				for(int j = 0; j < np; ++j)
				{
					x[j] *= (float) HwrCore.PEN_DPI_FACTOR;
					y[j] *= (float) HwrCore.PEN_DPI_FACTOR;
				}
				core.addStrokeToDocument(x, y, stroke.getTimestampArray(), i);
			}
	    }
	}
	/**
	 * 주어진 NNStroke 중 도형이 어디에 있는지 찾는다. 내부적으로 core에 stroke을 추가하는 과정을 거친다.
	 */
	private ArrayList<Integer> findShapeAtNNStroke(Context context, ArrayList<NNStroke> strokes, int noteId, int pageNumber) throws Exception {

		// Uses the language set in preferences, not any resource type a caller passed, and takes
		// its own raw-content core from the pool, so each text analysis obtains two cores.
		ResourceType rType = ResourceType.toType(PrefHelper.getInstance(context).getHwrUsingLang());
		HwrCore core = obtain(context, rType, CONTENT_TYPE_ROW_CONTENT, noteId, pageNumber);
		
		addNNStrokesToDocument(context, core, strokes);
		ArrayList<Integer> indices = core.findShape();
		
		return indices;
	}
	
	/**
	 * Public counterpart for SDK strokes; it returns the core's shape indices as they come,
	 * without sorting.
	 */
	public ArrayList<Integer> findShape(Context context, ArrayList<Stroke> strokes, int noteId, int pageNumber) throws Exception {
		
		ResourceType rType = ResourceType.toType(PrefHelper.getInstance(context).getHwrUsingLang());
		HwrCore core = obtain(context, rType, CONTENT_TYPE_ROW_CONTENT, noteId, pageNumber);
		
		addStrokesToDocument(core, strokes);
		
		Resources res = context.getResources();
		
		DisplayMetrics dpiMetrics = res.getDisplayMetrics();

		ArrayList<Integer> indices = core.findShape();
		
		return indices;
	}
	@Override
	public HwrResult analyzeCalendarSync(Context context, ArrayList<Stroke> strokes, int noteId, int pageNumber) throws Exception {
		// 캘린더 추출의 경우 영어값도 추출해야 하므로 영어와 사용자가 설정한 사용 언어 두가지 결과값을 알아와야 한다 
		ResourceType mainRType = ResourceType.toType(PrefHelper.getInstance(context).getHwrUsingLang());
		ResourceType engRType = ResourceType.en_US;
		// Calendar strokes go straight to a Text core with no shape filtering.
		HwrCore core = obtain(context, mainRType, CONTENT_TYPE_TEXT, noteId, pageNumber);
		addStrokesToDocument(core, strokes);
		Log.i(TAG, "[HwrCtrl] analyzeSync(" + core.getId() + ") - " + Thread.currentThread().getName() + "width="+PageSizeProvider.getInstance().getWidth(noteId, pageNumber));
		
		
		// perform text recognition on added strokes
		core.runTextRecognizer();

		// return recognition result
		HwrResult result = core.getResult();
		
		// English text is only filled in when the preferred language is not en_US. With en_US the
		// main result already comes from the en_US resource, and resultEngPlainText is left
		// untouched.
		if(!mainRType.equals(ResourceType.en_US)){
			HwrCore engCore = obtain(context, engRType, CONTENT_TYPE_TEXT, noteId, pageNumber);
			addStrokesToDocument(engCore, strokes);
			engCore.runTextRecognizer();
			result.resultEngPlainText = engCore.getResult().getResultPlainText();
		}
		
		
		

		return result;
	}

	@Override
	public void analyzeAsync(Context context, String strResourceType,
			ArrayList<NNStroke> strokes, int noteId, int pageNumber, AnalyzeResponseHandler handler) {
		
		ResourceType rType = ResourceType.toType(strResourceType);
		// An unknown type is reported through onFailure on the calling thread, without onStart or
		// onFinish.
		if (rType == null) {
			handler.onFailure(new NoSuchResourceTypeException());
			return;
		}
		
		analyzeTask = new AsyncAnalyzeTask(context, rType, handler, strokes, noteId, pageNumber);
		
		// From Honeycomb on, plain execute() queues tasks on one serial executor, so the thread
		// pool is asked for explicitly to let analyses run side by side.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			analyzeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			analyzeTask.execute();
		}
	}

	@Override
	public void recognizePaperCommand(Context context, ArrayList<Stroke> strokes, int noteId, int pageNumber, PaperCommandRecognizeResponseHandler handler) {
		// Uses plain execute(), so on Honeycomb and later, paper-command tasks run one at a time.
		recognizePaperCommandTask = new AsyncPaperCommandRecognizeTask(context, handler, strokes, noteId, pageNumber);
		recognizePaperCommandTask.execute();
	}
	
	
	/**
	 * Recognizes text from the strokes, then extracts '#' and '@' commands with the word that
	 * follows each. A command left without a word is joined to the next recognized word.
	 */
	public class AsyncPaperCommandRecognizeTask extends AsyncTask<Void, Integer, ArrayList<PaperCommandResult>> {

		private Context context;
		private ArrayList<Stroke> strokes;
		private ResourceType rType;
		private PaperCommandRecognizeResponseHandler myHandler;
		private HwrResult myResult = null;
		private int noteId;
		private int pageNumber;

		public AsyncPaperCommandRecognizeTask(Context context, PaperCommandRecognizeResponseHandler handler, ArrayList<Stroke> strokes, int noteId, int pageNumber) {

			NLog.d("AsyncPaperCommandRecognizeTask ss="+strokes.size());

			// The language is read from preferences when the task is built, on the caller's
			// thread, not when it runs.
			this.rType = ResourceType.toType(PrefHelper.getInstance(context).getHwrUsingLang());
			this.strokes = strokes;
			this.myHandler = handler;
			this.context = context;
			this.noteId = noteId;
			this.pageNumber = pageNumber;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns an empty list when no command token appears, and null on any exception so that
		 * onPostExecute reports failure.
		 */
		@Override
		protected ArrayList<PaperCommandResult> doInBackground(Void... params) {

			try {
				
				NLog.d("AsyncPaperCommandRecognizeTask doInBackground");
				
				HwrCore core = obtain(context, rType, CONTENT_TYPE_TEXT, this.noteId, this.pageNumber);
				addStrokesToDocument(core, strokes);


				// perform text recognition on added strokes
				core.runTextRecognizer();
				
				myResult = core.getResult();
				
				
				NLog.d("DeveloperModeAction.DEBUG_SENTENCE_SPLITER_OFF myResult="+core.getResult().getResultPlainText());
				
				ArrayList<PaperCommandResult> result = new ArrayList<PaperCommandResult>();
				
				
				HwrResult.RecognizeTextResult r = myResult.getRecognizeTextResult();
				
				
				ArrayList<String> paperCommandList = new ArrayList<String>();
				
				// Candidates are read from wordList below; this joined text only decides which
				// tokens to look for.
				String strResult = r.allWordToText; 
				
				// 인식된 문장에 포함된 명령 문자만 모은다.
				boolean isInclude = false;
				// Because space and newline are tokens too, any text holding a space or line break
				// passes this check even without '#' or '@'.
				for( String str : PAPER_COMMAND){
					if ( strResult.contains(str)) {
						paperCommandList.add(str);
						isInclude = true;
					}
				}
				
				if(!isInclude){
					return result;
				}
				
				NLog.d("AsyncPaperCommandRecognizeTask RECOGNIZE_SEARCH_DEEP_LEVEL_WORD ===== ");
				// 직전 결과의 명령어 뒤 단어가 비어 있으면 다음 후보의 첫 단어로 채운다.
				boolean needNextWord = false;
				// Each entry of wordList holds the alternative candidates for one recognized word.
				for (ArrayList<RecognizeWordResult> r1 : r.wordList)
				{
					ArrayList<PaperCommandResult> temp = new ArrayList<PaperCommandResult>();
					
					NLog.d("AsyncPaperCommandRecognizeTask WORD candidate size:"+r1.size());
					
					// A command found at the end of the previous word had no word of its own, and
					// the first candidate here supplies it. If that candidate is itself a token,
					// this word is skipped and the next one is tried. needNextWord is only set
					// after temp was added to result, so result is not empty here.
					if (needNextWord && r1.size() > 0) {
						String word = r1.get(0).getWord();
						boolean isCommand = false;
						for (String command : paperCommandList) {
							if (command.equals(word)) {
								isCommand = true;
								break;
							}
						}
						if (isCommand) {
							continue;
						}
						result.get(result.size()-1).paperCommandWord = word;
						needNextWord = false;
						continue;
					}
					
					// tmpmixed carries over between candidates of the same word. A candidate that
					// is exactly '#' or '@' is glued to the next non-space candidate, so
					// candidates '#', 'memo' give '#memo'; after that, the next candidate replaces
					// it.
					String tmpmixed = "";
					
					for (RecognizeWordResult w : r1) {	// individual words
						if (!tmpmixed.equals("#") && !tmpmixed.equals("@")) {
							tmpmixed = w.getWord();
						} else {
							// 명령 문자 바로 뒤의 단어는 이어 붙인다.
							if (w.getWord().equals(" ")) {
								continue;
							}
							tmpmixed += w.getWord();
						}
						
						// Bare separators and lone tokens carry no command word and are not
						// searched.
						if (!tmpmixed.equals(" ") && !tmpmixed.equals("\n") && !paperCommandList.contains(tmpmixed)) {
							ArrayList<PaperCommandResult> paperCommandReresult = searchCommandWord(tmpmixed, paperCommandList);
							NLog.d("AsyncPaperCommandRecognizeTask WORD:" + tmpmixed + " candidate temp.size():"
									+ temp.size() + "new arr.size():" + paperCommandReresult.size());
							// Among the candidates, the one yielding the most commands wins; on a
							// tie the earlier candidate is kept.
							if (paperCommandReresult.size() > 0 && temp.size() < paperCommandReresult.size()) {
								temp = paperCommandReresult;
							}
						}
					}
					
					NLog.d("AsyncPaperCommandRecognizeTask WORD Result ======= ");
					result.addAll(temp);
					for (PaperCommandResult v_temp : temp) {
						// A command with an empty word makes the next wordList entry fill it in.
						if (v_temp.paperCommandWord.length() == 0) {
							needNextWord = true;
						}
						
						NLog.d("AsyncPaperCommandRecognizeTask WORD result:"
								+ "paperCommandWord="+v_temp.paperCommandWord
								+ "paperCommand=" + v_temp.paperCommand
								+ "paperCommandIndex" +v_temp.paperCommandIndex);
						
					}
					
				}
				
				return result;

			} catch (Exception e) {
				Log.e(TAG, "[HwrCtrl] recognize error occured", e);
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (myHandler != null) {
				myHandler.onCancelled();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<PaperCommandResult> result) {
			super.onPostExecute(result);
			// With no handler nothing is reported. A cancelled run reports onCancelled, a null
			// result onFailure, and anything else onSuccess with the original strokes.
			if (myHandler == null) return;
			if (!isCancelled() && myHandler != null) {
				if (result != null ) myHandler.onSuccess(result, strokes);
				else  myHandler.onFailure();
			}else{
				myHandler.onCancelled();
			} 
		}
		
		/**
		 * Appends the commands found in str to the caller's list, which must not be null.
		 */
		public void searchCommand(String str, ArrayList<PaperCommandResult> result, ArrayList<String> tokens) {
			
			result.addAll(searchCommandWord(str, tokens));
		}
		

		/**
		 * Scans str once, recording each '#' or '@' position and the text after it up to the next
		 * token or the end, then pairs the i-th command with the i-th word. For tokens '#', ' '
		 * and str '#ab cd', '#' at 0 opens a word and the space at 3 closes it as 'ab', giving one
		 * result ('#', 0, 'ab'). A command with nothing after it, as in 'ab#', gets no word set.
		 */
		public ArrayList<PaperCommandResult> searchCommandWord(String str, ArrayList<String> tokens) {
			
			ArrayList<PaperCommandResult> result = new ArrayList<PaperCommandResult>();
			
			ArrayList<Integer> indexList = new ArrayList<Integer>(); 
			ArrayList<String> tokenList = new ArrayList<String>(); 
			ArrayList<String> wordList = new ArrayList<String>();
			
			// -1 means no command is open; otherwise it is where the open command's word begins.
			int wordStartPos = -1;

			int i = 0;
			while ( i<str.length() ) {
				// The first token that matches at i wins, so list order decides between tokens.
				for (String s : tokens) {
					if (str.startsWith(s, i)) {
						
						if(wordStartPos!=-1){	// 이전 #@ 문자를 찾은 상황
							// A space right after a command moves the word start past it and
							// leaves the command open, so '# ab' still yields 'ab'.
							if(wordStartPos == i && s.equals(" ")){	// 바로 이어서 pc가 지워진 경우 ,  #    @ 를 #     @ 이렇게 광폭
								wordStartPos = i+1;
								break;
							}else if(wordStartPos == i && s.equals("\n")){	// 바로 이어서 pc가 지워진 경우 ,  #    @ 를 #    \n@ 이렇게 개행
								// A newline right after a command drops that command; the newline
								// then closes the word below.
								indexList.remove(indexList.size()-1);
								tokenList.remove(tokenList.size()-1);
								

							}else if(wordStartPos == i){	// 바로 이어서 pc가 지워진 경우 ,  #    @ 를 #@ 이렇게 삭제
								// A second command right after the first replaces it, so '#@ab'
								// keeps only '@' at index 1 with word 'ab'.
								indexList.remove(indexList.size()-1);
								tokenList.remove(tokenList.size()-1);
								
								
								
							}else{
								// Text between the open command and this token becomes that
								// command's word, so words stay in the same order as indexList.
								wordList.add(str.substring(wordStartPos,i));
								
								
							}
						}
						
						
						
							
						// Space and newline only close a word; '#' and '@' open a new one and are
						// recorded.
						if(s.equals(" ") || s.equals("\n")){
							wordStartPos = -1;
						}else{
							wordStartPos = i+s.length();
							if(wordStartPos <= str.length() ){
								indexList.add(i);
								tokenList.add(s);
							}
						}
						
						break;
					}
					
					// At the last character, once a token has failed to match, the open word runs
					// to the end. A lone space keeps the command without a word, and a lone
					// newline drops it. Anything else has its spaces removed, or its newlines if
					// it has no spaces. For '#ab' this gives 'ab'.
					if(wordStartPos !=-1 && i == str.length()-1){
						String tstr = str.substring(wordStartPos, str.length());
						if(tstr.equals(" ")){
						}else if(tstr.equals("\n")){
							indexList.remove(indexList.size()-1);
							tokenList.remove(tokenList.size()-1);
							
							
						}else{
							if(tstr.contains(" ")){
								tstr = tstr.replace(" ", "");
							}else if(tstr.contains("\n")){
								tstr = tstr.replace("\n", "");
							}
							wordList.add(tstr);
						}
						
						break;
					}
				}
				
				i++;
			}
						
			// Results follow indexList order; a command beyond the collected words keeps whatever
			// paperCommandWord a new PaperCommandResult starts with.
			for(i=0; i< indexList.size(); i++){
				
				PaperCommandResult rr = new PaperCommandResult();
				rr.source = str;
				rr.paperCommand = tokenList.get(i);
				rr.paperCommandIndex = indexList.get(i);
				if(i <= wordList.size()-1){
					rr.paperCommandWord = wordList.get(i);
				}
					
				result.add(rr);
				
			}
			
			
			
			
			return result;
		}
		
	}
	 
}
