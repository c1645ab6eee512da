/*
 * Uploads the app's notebooks and pages to Evernote one item at a time and writes each result back
 * to the local note store. startEvernoteSync runs a background task that, when logged in and the
 * shared queue is empty, fills updatingContents from the database and passes its head through
 * EvernoteSync to EvernoteContentsCtrl. Each result arrives through onReceiveEvernoteUpdate, which
 * stores it in instance fields and starts an EvernoteSyncTask. That task drops the queue head,
 * records guids or sync dates, broadcasts progress, and then either dispatches the next head or
 * sends the final result. The head of updatingContents is the item in flight, so it must stay
 * there until its callback arrives.
 */
package kr.dravevel.evernote;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;

import java.util.ArrayList;
import java.util.Calendar;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.NNNotebook;
import kr.dravevel.neonote.model.NNPage;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class EvernoteSynchronizationCtrl implements IEvernoteCallback{
	private static String TAG = "[EvernoteSyncCtrl]";
	private static EvernoteSynchronizationCtrl mEvernoteSynchronizationCtrl = null;
	private static UpdateEverNote mUpdateEverNote = null;
	/**
	 * Shared queue of pending uploads, kept in dispatch order; index 0 is the item currently sent
	 * to Evernote and is removed only when its result comes back in EvernoteSyncTask.
	 */
	public static ArrayList<UpdateList> updatingContents = new ArrayList<UpdateList>();
	public static int LastPenupTime = 0;
	public static boolean ThreadFlag = false;
	
	/**
	 * Queue size when the run began; it is the denominator of the progress percentage.
	 */
	public static int TotalupdateCount = 0;
	/**
	 * Counts items reported as failed (type 31) in the current run; -1 marks that the upload limit
	 * was hit (type 32), which selects the limit branch when the run ends.
	 */
	private static int SynchFailCount = 0 ;
	
	private static EvernoteSession mEvernoteSession		= null;
	private static boolean EvernoteLogInFlag 	= false;
	
	/**
	 * Values stored in a notebook's evernote_sync_date column as a rename flag: 1 means the title
	 * still has to be sent, 2 means it is up to date.
	 */
	public static long NOTE_TITLE_UPDATE = 1;
	public static long NOTE_TITLE_NOT_UPDATE = 2;
	
	/**
	 * Lazily creates the one controller instance on the first call.
	 */
	public static EvernoteSynchronizationCtrl getInstance(){
        if(mEvernoteSynchronizationCtrl == null){
        	mEvernoteSynchronizationCtrl = new EvernoteSynchronizationCtrl();
        }
        return mEvernoteSynchronizationCtrl;
    }
	
	/**
	 * A new UpdateEverNote is built with this controller, and the session checked, only while no
	 * items are queued, so calling startup during a run leaves that run in place.
	 */
	public void startup(){
		Log.i(TAG, TAG+ " startup Evernotesync");
		if(mEvernoteSession == null) mEvernoteSession = EvernoteAccountCtrl.getInstance().getEvernoteSession();
		if( updatingContents.isEmpty()){
			mUpdateEverNote = new UpdateEverNote(EvernoteSynchronizationCtrl.this);
			CheckEvernoteSession();		
		}
	}
	
	private void checkUpdateListFormDB() {		
		// Notebooks are queued before pages so a new notebook has stored its guid before its pages
		// are dispatched; updatePage reads the notebook guid from the database when the page runs.
		// Renamed notebooks (flag 1) get their new title first.
		checkUpdateNoteTitle();
		checkUpdateNote();
		checkUpdatePage();
	}
	
	/**
	 * Queues a title update for each notebook flagged with 1 that already has an Evernote guid; a
	 * notebook without a guid is created under its stored name instead.
	 */
	private void checkUpdateNoteTitle() {
		Log.d(TAG, TAG+ "updateTitle................  Note(NoteBook)Title update");
		ArrayList<NNNotebook> NoteList 	= new ArrayList<NNNotebook>();
		NoteList 	= NoteStore.Notebooks.getNotes(EvernoteSetting.context.getContentResolver());
		
		for(int i =0; i < NoteList.size(); i++){
			if( (NoteList.get(i).evernote_sync_date == NOTE_TITLE_UPDATE) & (NoteList.get(i).evernote_guid != null)){
				UpdateList updateList = new UpdateList(); 
				// 1: notebook title update
				updateList.setUpdateContent(1, NoteList.get(i)._id, 0);
				updatingContents.add(updateList);
			}
		}
	}
	
	/**
	 * Queues exactly one entry per notebook: type 3 when it has a non-empty guid, type 2
	 * otherwise, so a renamed notebook appears twice, once as type 1 and once as type 3.
	 */
	private void checkUpdateNote() {
		Log.d(TAG, TAG+ "UpdateNote................ Note(NoteBook)");
		ArrayList<NNNotebook> NoteList 	= new ArrayList<NNNotebook>();
		NoteList 	= NoteStore.Notebooks.getNotes(EvernoteSetting.context.getContentResolver());
		for(int i =0; i < NoteList.size(); i++){
			if((NoteList.get(i).evernote_guid !=null) && (NoteList.get(i).evernote_guid.length()!=0)){
				Log.d(TAG, TAG+ "Update NoteBook at noteID = "+NoteList.get(i)._id +" guid= "+NoteList.get(i).evernote_guid);
				UpdateList updateList = new UpdateList(); 
				// 3: update an existing notebook
				updateList.setUpdateContent(3, NoteList.get(i)._id, 0);
				updatingContents.add(updateList);
			}else{
				Log.d(TAG, TAG+ "New Notesbook at noteID = "+NoteList.get(i)._id +" guid= "+NoteList.get(i).evernote_guid);
				UpdateList updateList = new UpdateList();
				// 2: create a new notebook
				updateList.setUpdateContent(2, NoteList.get(i)._id, 0);
				updatingContents.add(updateList);
			}
		}
	}
	/**
	 * For every notebook, queues each page without a guid as a create, and each page with a guid
	 * only when date_modified is later than evernote_sync_date. Example: a page modified at 500
	 * and synced at 400 is queued as 8; one synced at 500 is skipped.
	 */
	private void checkUpdatePage() {
		Log.d(TAG, TAG+ "Update Page................Page(Note)");
		ArrayList<NNNotebook> NoteList 	= new ArrayList<NNNotebook>();
		NoteList 	= NoteStore.Notebooks.getNotes(EvernoteSetting.context.getContentResolver());
		for(int i =0; i < NoteList.size(); i++){
			ArrayList<NNPage> PageList = new ArrayList<NNPage>();
			PageList = NoteStore.Pages.getPages(EvernoteSetting.context.getContentResolver(),NoteList.get(i)._id, false );
			for(int j =0; j < PageList.size(); j++){
				if( (PageList.get(j).evernote_guid != null) && (PageList.get(j).evernote_guid.length()!=0)){
					if( PageList.get(j).date_modified > PageList.get(j).evernote_sync_date){
						Log.d(TAG, TAG+ "page update NoteID = "+PageList.get(j).notebook_id +" pageId ="+PageList.get(j)._id +" pageguid= "+PageList.get(j).evernote_guid + " Noteguid ="+NoteList.get(i).evernote_guid);
						UpdateList updateList = new UpdateList();
						// 8: update an existing page
						updateList.setUpdateContent(8, NoteList.get(i)._id, PageList.get(j)._id);
						updatingContents.add(updateList);
					}
				}else{
					Log.d(TAG, TAG+ "page create NoteID = "+PageList.get(j).notebook_id +" pageId ="+PageList.get(j)._id +" pageguid= "+PageList.get(j).evernote_guid + " Noteguid ="+NoteList.get(i).evernote_guid);
					UpdateList updateList = new UpdateList();
					// 4: create a new page
					updateList.setUpdateContent(4, NoteList.get(i)._id, PageList.get(j)._id);
					updatingContents.add(updateList);
				}
			}
		}
		Log.d(TAG, TAG+ "Update Page................Page(Note) .....end");
	}
	
	/**
	 * Sets the login flag and preference only when the session reports logged in; a logged-out
	 * session leaves both unchanged.
	 */
	public static void CheckEvernoteSession(){	
		if(mEvernoteSession == null) mEvernoteSession = EvernoteAccountCtrl.getInstance().getEvernoteSession();
		if(mEvernoteSession.isLoggedIn()) {
			Log.d(TAG, TAG+"LogIn at Service");
			EvernoteLogInFlag = true;
			PrefHelper.getInstance(EvernoteSetting.context).setEvernoteLogIn(true);
		}
	}
	
	/**
	 * Returns without starting anything when the wifi-only preference is on and the current
	 * network is not wifi; otherwise marks the run as running before the background task builds
	 * the queue.
	 */
	public void startEvernoteSync(){
		if(PrefHelper.getInstance(EvernoteSetting.context).getAutoSaveWifiOnly() && 
            !CommonUtils.checkNetworkStatus(EvernoteSetting.context).equals(CommonUtils.NETWORK_STATE_WIFI)) {
            return;
        }	
		
		isRunning = true;	
		CheckEvernoteSyncFromDBTask mCheckEvernoteSyncFromDBTask = new CheckEvernoteSyncFromDBTask();		
		// From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread pool
		// executor lets this task run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mCheckEvernoteSyncFromDBTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
		} else {
			mCheckEvernoteSyncFromDBTask.execute();
		}
	}
	
	/**
	 * Written by cancelSync and read by the sync code on background threads; volatile makes the
	 * write visible to those threads.
	 */
	private volatile boolean isCancel = false;
	private boolean isRunning = false;
	
	/**
	 * Only requests a stop: EvernoteSync checks the flag before dispatching the next item, so the
	 * item already sent still finishes. A call while no run is active is ignored.
	 */
	public void cancelSync() {
		if(isRunning) {
			isCancel = true;
		}
	}
	
	/**
	 * SectionId is matched against the notebook _type column by the upload task; the page is sent
	 * directly and never enters updatingContents.
	 */
	public void uploadPageFromPaperCommand(int SectionId, int PageNumber){
		if(!EvernoteAccountCtrl.getInstance().CheckAccount()) {
			NLog.d("uploadPageFromPaperCommand ========== LogOutEnd ============");
			return;
		}
		EvernoteUploadFromPaperCommand MEvernoteUploadFromPaperCommand;
		MEvernoteUploadFromPaperCommand =  new EvernoteUploadFromPaperCommand(SectionId,PageNumber);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			MEvernoteUploadFromPaperCommand.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
		} else {
			MEvernoteUploadFromPaperCommand.execute();
		}	
	}
	
	/**
	 * Handles one upload result held in the controller's DataType and related fields, which
	 * SetSyncData filled just before the task started.
	 */
	private class EvernoteSyncTask extends AsyncTask<Void, Integer, Void>{
		boolean isAlive = false; 
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isAlive = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Drops the head item, the one this result belongs to; after a type 32 result the
			// queue was already cleared, so nothing is removed.
			if(updatingContents != null && !updatingContents.isEmpty()){
				updatingContents.remove(0);
			}
			// Type 3 (existing notebook checked) has no case and writes nothing to the database.
			switch(DataType){
				case 1: // notebook title update
					Log.d(TAG, TAG+ " start DB set  updateNoteBook Guid");							
					// Clears the rename flag by storing 2 in the notebook's sync date column.
					NoteStore.Notebooks.updateNotebookEvernoteSyncDate(EvernoteSetting.context.getContentResolver(), noteId, NOTE_TITLE_NOT_UPDATE);
					break;
				case 2: // notebook created
					Log.d(TAG, TAG+ " start DB set "+noteId +" set Note Guid");
					NoteStore.Notebooks.setNotebookEvernoteGuid(EvernoteSetting.context.getContentResolver(), noteId, NoteGuid);
					NoteStore.Notebooks.updateNotebookEvernoteSyncDate(EvernoteSetting.context.getContentResolver(), noteId, NOTE_TITLE_NOT_UPDATE);
					break;
				case 4: // page created
					Log.d(TAG, TAG+ " start DB set "+noteId +", "+ pageId+" set page Guid");
					Log.d(TAG, TAG+pageId+PageGuid+ResourceHashTag);
					NoteStore.Pages.setPageEvernoteGuid(EvernoteSetting.context.getContentResolver(), pageId, PageGuid,ResourceHashTag);
					// The stored timestamp is what checkUpdatePage compares with date_modified, so
					// the page is queued again only when it is modified after this value.
					NoteStore.Pages.updatePageEvernoteSyncDate(EvernoteSetting.context.getContentResolver(), pageId, timeStamp, ResourceHashTag);
					break;
				case 8: // page updated
					Log.d(TAG, TAG+ " start DB set : updatepage with timeStamp");
					Log.d(TAG, TAG+pageId+PageGuid+ResourceHashTag);
					NoteStore.Pages.updatePageEvernoteSyncDate(EvernoteSetting.context.getContentResolver(), pageId, timeStamp, ResourceHashTag);
					break;
				case 15: // page deleted
					Log.d(TAG, TAG+ " start DB set : Delete Page");					
					// With its guid cleared, the page counts as new, and the next run queues it as
					// a create.
					NoteStore.Pages.setPageEvernoteGuid(EvernoteSetting.context.getContentResolver(), pageId, null, null);
					break;
				case 31: // failed item
					SynchFailCount += 1;
					break;
				case 32: // upload limit exceeded
					SynchFailCount = -1;
					break;
				default:				
			}
			Log.d(TAG, TAG+ updatingContents.size()+ " remain");		
			Log.d(TAG, TAG+ "Fail ="+ SynchFailCount);
			// Example: with 4 items in total, the first result leaves 3 queued, giving (4-3)*100/4
			// = 25; after a type 32 clears the queue it jumps to 100.
			int progress = (TotalupdateCount - updatingContents.size()) * 100 / TotalupdateCount;
			BroadCastEvernoteSync(progress);
			// An empty queue ends the run: the result message depends on the fail count, temporary
			// images are deleted and progress is reset to 0.
			if(updatingContents.isEmpty()){
				Log.d(TAG, TAG+ "Evernote Sync 완료");
				if(SynchFailCount == 0){
					Log.d(TAG, TAG+"Total ="+TotalupdateCount);
					Log.d(TAG, TAG+"Fail ="+SynchFailCount);
					EvernoteSynchResult.send("Evernote_Sync_Perfect");
					EvernoteWithImage.deletTempImageFile();
					BroadCastEvernoteSync(0);
				}
				else if(SynchFailCount == -1){
					Log.d(TAG, TAG+ "Upload Limit Fail!!");
					
					EvernoteWithImage.deletTempImageFile();
					BroadCastEvernoteSync(0);
				}
				else{
					Log.d(TAG, TAG+"Total ="+TotalupdateCount);
					Log.d(TAG, TAG+"Fail ="+SynchFailCount);
					EvernoteSynchResult.send("Evernote_Sync_Partial");
					EvernoteWithImage.deletTempImageFile();
					
					BroadCastEvernoteSync(0);
				}
				isRunning = false;
				// A cancel that arrived after the last item was dispatched is reset here, since
				// nothing is left to stop.
				if(isCancel) {
					isCancel = false;
					Log.d(TAG, TAG+"complete isCancel init!!");
				}
			}else{
				// Dispatches the new head item; its result starts another EvernoteSyncTask, so a
				// run proceeds as a chain of tasks.
				EvernoteSync();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, TAG+ "onPostExecute");
			super.onPostExecute(result);
			isAlive = false;
		}
		/**
		 * True between onPreExecute and onPostExecute.
		 */
		public boolean isAlive() {
			return isAlive;
		}
	}
		
	/**
	 * Builds the queue and starts the run while holding the queue's lock, so two overlapping
	 * checks cannot both fill it; a check that finds items already queued only logs.
	 */
	private class CheckEvernoteSyncFromDBTask extends AsyncTask<Void,Integer, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			
			EvernoteLogInFlag = mEvernoteSession.isLoggedIn();
			Log.d(TAG, TAG+"Evernote Login Check:" +EvernoteLogInFlag);
			Log.d(TAG, TAG+"startEvernoteSync!!");
			if(EvernoteLogInFlag){
				synchronized (updatingContents) {
				if( updatingContents.isEmpty()){
					Log.d(TAG, TAG+"Evernote Sync Start Check update list");
					checkUpdateListFormDB();
					Log.d(TAG, TAG+"========= update file check ============");
					
					// Nothing to upload: both the start toast and the perfect result are sent and
					// the running and cancel flags are reset.
					if( updatingContents.isEmpty()){
						Log.d(TAG, TAG+"========== There is no update file ============");
						EvernoteSynchResult.send("Evernote_Sync_Toast");
						EvernoteSynchResult.send("Evernote_Sync_Perfect");
						isCancel = false;
						isRunning = false;
						return null;
					}
					
					EvernoteSynchResult.send("Evernote_Sync_Toast");
					// Fixes the total and resets the fail count before the first dispatch, so
					// progress and the final result refer to this run only.
					TotalupdateCount = updatingContents.size();
					SynchFailCount = 0;
					Log.d(TAG, TAG+"Scync : "+ TotalupdateCount + " Fail : "+ SynchFailCount);
					EvernoteSync();
					
					ThreadFlag = false;
				}else{
					Log.d(TAG, TAG+"Evernote Sync processing");
				}
				}
			}else{
				Log.d(TAG, TAG+"Evernote logout");
			}
			
			return null;
		}
	}

	/**
	 * Dispatches the queue head without removing it; the item leaves the queue only when its
	 * result arrives. Cancellation is checked before the account check, and both clear the queue
	 * and end the run.
	 */
	public void EvernoteSync(){
		if(isCancel) {
			Log.d(TAG, TAG+"cancel & init!!");
			updatingContents.clear();
			isCancel = false;
			isRunning = false;
			
			return;
		}
		
		if(!EvernoteAccountCtrl.getInstance().CheckAccount()) {
			Log.d(TAG, TAG+"========== LogOutEnd ============");
			BroadCastEvernoteSync(0);
			updatingContents.clear();
			isRunning = false;
			return;
		}
		
		Log.d(TAG, TAG+ "========== Start sync ============");
		
		if( updatingContents.isEmpty()){
			EvernoteSynchResult.send("Evernote_Sync_Perfect");			
			Log.d(TAG, TAG+ "==========There is no sync date============");
		}else{
			UpdateList updateList = updatingContents.get(0);
			switch(updateList.DataType){
				case 2: // create notebook
					updateNotebook(updateList, true);		
					break;
				case 3: // update notebook
					updateNotebook(updateList, false);
					break;
				case 1: // notebook title update
					NNNotebook renamed = NoteStore.Notebooks.getNote(EvernoteSetting.context.getContentResolver(), updateList.noteId);
					// Sends the notebook's currently stored name together with its existing guid.
					EvernoteContentsCtrl.makeNoteTitle(updateList.noteId, renamed.name, renamed.evernote_guid);
					break;
				case 4: // create page
					updatePage(updateList ,true);
					break;
				case 8: // update page
					updatePage(updateList ,false);
					break;
				default:
			}
		}
	}
	
		/**
		 * A create sends only the stored name; an update also passes the stored guid to
		 * checkNotebookExist.
		 */
		public void updateNotebook(UpdateList updateList, boolean isCreate){
		
			long _noteId = updateList.noteId;
			NNNotebook mNote = NoteStore.Notebooks.getNote(EvernoteSetting.context.getContentResolver(), _noteId);
			if(isCreate){				
				EvernoteContentsCtrl.makeNoteBook(_noteId, mNote.name);
				Log.d(TAG, TAG+"Create Note"+ _noteId);
			}else{
				EvernoteContentsCtrl.checkNotebookExist( _noteId, mNote.name, mNote.evernote_guid);
				Log.d(TAG, TAG+"Update Change"+ _noteId);		
			}
		}
		
		/**
		 * The parent notebook is read at dispatch time, so a notebook created earlier in the same
		 * run supplies the guid its type 2 result stored. An update also passes the page's own
		 * guid and stored hash tag.
		 */
		public void updatePage(UpdateList updateList, boolean NewCreate){
			NNNotebook mNote = NoteStore.Notebooks.getNote(EvernoteSetting.context.getContentResolver(), updateList.noteId);
			NNPage mPage =  NoteStore.Pages.getPage(EvernoteSetting.context.getContentResolver(), updateList.pageId);	
			if(NewCreate){
				Log.d(TAG, TAG+ "page create... NoteID = "+mPage.notebook_type +" page_number = "+mPage.page_number+" pageId ="+ mPage._id +" pageguid= "+mPage.evernote_guid );
				EvernoteContentsCtrl.makeNoteWithImage( mPage.notebook_type, mPage.page_number, mPage._id, mPage.date_modified, mNote.evernote_guid);
			}else{
				Log.d(TAG, TAG+ "page Update... NoteID = "+mPage.notebook_type +"page_number"+mPage.page_number+" pageId ="+ mPage._id +" pageguid= "+mPage.evernote_guid );
				EvernoteContentsCtrl.updateNoteOnlyResource( mPage.notebook_type, mPage.page_number, mPage._id, mPage.date_modified, mPage.evernote_guid, mPage.evernote_hashtag, mNote.evernote_guid);
			}
			
		}
	
		private class EvernoteUploadFromPaperCommand extends AsyncTask< Void, Integer, Void>{
			private int noteId;
			private int pageNumber;
			
			public EvernoteUploadFromPaperCommand(int noteId, int pageNumber){
				this.noteId = noteId;
				this.pageNumber = pageNumber;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				EvernoteLogInFlag = mEvernoteSession.isLoggedIn();
				Log.d(TAG, TAG+"Evernote Login Check:" +EvernoteLogInFlag);
				Log.d(TAG, TAG+"startEvernoteUploadPage!");
				if(EvernoteLogInFlag){
					
					// Selects the notebook whose _type equals the given id and whose seal is
					// activated.
					String selection = "_type=" + noteId + " AND seal_activated=1";
					long mnoteId = -1;
					String notebookPassCode = "";
					Cursor cursor = null;
					try {
						cursor = EvernoteSetting.context.getContentResolver().query(NoteStore.Notebooks.getContentUri(), null, selection, null, null);
						// Only an exactly one-row result is used; otherwise mnoteId stays -1 and
						// the pass code keeps its initial value.
						if( cursor.moveToFirst() && cursor.getCount() == 1 ) {
							mnoteId = cursor.getLong(cursor.getColumnIndex("_id"));
							notebookPassCode = cursor.getString(cursor.getColumnIndex("_name"));
						}
					} finally {
						if(cursor!=null) cursor.close();
					}
					long _pageId = NoteStore.Pages.getPageId(EvernoteSetting.context.getContentResolver(), mnoteId, noteId, pageNumber);
					// Passes 0 as the modification time and no notebook guid, unlike the queued
					// page creates.
					EvernoteContentsCtrl.makeNoteWithImage(noteId, pageNumber, _pageId, 0, null, true, notebookPassCode);
				}else{
					Log.d(TAG, TAG+"Evernote logout");
				}
				return null;
			}
		}
			
		/**
		 * Replaced by a new task for each result; the reference to the previous task is only
		 * dropped, not cancelled.
		 */
		private EvernoteSyncTask mEvernoteSyncTask;
		
		@Override
		public void onReceiveEvernoteUpdate(int dataType, long noteId, long pageId, String NoteGuid,
				String PageGuid, String ResourceHashTag, long timeStamp) {
			// 32: upload limit exceeded
			if(dataType == 32) {
				// Clearing the queue makes the following EvernoteSyncTask find it empty and end
				// the run, and its type 32 case sets the fail count to -1, which selects the limit
				// branch.
				Toast.makeText(EvernoteSetting.context,EvernoteSetting.context.getString(R.string.toast_evernote_upload_limit_fail), Toast.LENGTH_SHORT).show();				
				updatingContents.clear();
			}
			// SetSyncData must run before the task starts, because the task reads these instance
			// fields rather than its own copies.
			SetSyncData(dataType, noteId, pageId, NoteGuid, PageGuid, ResourceHashTag, timeStamp);
			if(mEvernoteSyncTask != null) {
				mEvernoteSyncTask = null;
			}
			mEvernoteSyncTask = new EvernoteSyncTask();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mEvernoteSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
			} else {
				mEvernoteSyncTask.execute();
			}
		}
	
		/**
		 * Receivers get the percentage under the EvernoteSync extra; 0 is sent when a run ends or
		 * the account check fails.
		 */
		private void BroadCastEvernoteSync(int Sync){
			Intent mIntent = new Intent("kr.dravevel.neonote.broadcast.action.evernote_sync");
			mIntent.putExtra("EvernoteSync", Sync);
			EvernoteSetting.context.sendBroadcast(mIntent);
		}
		
		/**
		 * Describe the latest result; written by SetSyncData and read by EvernoteSyncTask.
		 */
		private int DataType;		
		private String NoteGuid;
		private String PageGuid;
		private String ResourceHashTag;
		private long noteId =0;
		private long pageId =0;
		private long timeStamp =0;
		private void SetSyncData(int dataType, long noteId, long pageId, String NoteGuid, String PageGuid,String ResourceHashTag, long timeStamp)
		{
			this.DataType = dataType;
			this.noteId = noteId;
			this.pageId = pageId;
			this.NoteGuid = NoteGuid;
			this.PageGuid = PageGuid;
			this.ResourceHashTag = ResourceHashTag;
			this.timeStamp = timeStamp;

			// Records the current time as both the last sync time and the last autosave time for
			// every result, failures included.
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.getTime();
			PrefHelper.getInstance(EvernoteSetting.context).setEvernoteSyncTime(mCalendar.getTimeInMillis());
			PrefHelper.getInstance(EvernoteSetting.context).setAutosaveTime(mCalendar.getTimeInMillis());
		}
}
