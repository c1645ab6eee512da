/*
 * Runs one OneNote autosave pass in the background when checkRootFolder() allows it. It compares
 * the local store's autosave rows for the Microsoft account name kept in preferences with rows
 * under other user names, and queues the differences as OneNoteContentInfo items. Each item is
 * then handed to the base class's section and page helpers. Notebook items are gathered and
 * processed first, then page items, all through the one shared updatingContents queue. Progress
 * goes out as broadcasts from 0 to 100, and cancel() stops the pass between items.
 */
package kr.dravevel.neonote.one;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.model.AutoSaveInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class SyncOneNoteAsyncTask extends AbsOneNoteAsync {

	private final boolean NOTE_UPLOAD_IMAGE = false;

	/**
	 * Work queue shared by both phases: checkUpdateNote and then checkUpdatePage fill it, and the
	 * loops in autoSave drain it head first. Each item's DataType picks the action in
	 * processOneNote: 2 and 3 for notebooks, 4 and 8 for pages.
	 */
	public ConcurrentLinkedQueue<OneNoteContentInfo> updatingContents;
	/**
	 * Cleared together with updatingContents at the start of each pass; nothing in this class adds
	 * to it.
	 */
	public ConcurrentLinkedQueue<String> uidForEtag;

	public static final int MSG_WHAT_ETAG = 0;
	public static final int MSG_WHAT_TRY_FAIL = 1;
	public static final int MSG_WHAT_TRY_SUCCESS = 2;

	/**
	 * mNoteId and mPageNumber stay -1 unless given. The queries add the notebook_type,
	 * notebook_activated and page_number filters only when both differ from -1; otherwise every
	 * row for the account is considered.
	 */
	private int mNoteId = -1;
	private int mPageNumber = -1;

	/**
	 * Set only by the four-argument constructor; the other constructors leave it false.
	 */
	private boolean isPaperCommand = false;

	/**
	 * Volatile so that a cancel() from another thread is seen by the loops in autoSave, which
	 * check it once per queue item.
	 */
	private volatile boolean isCancel = false;


	/**
	 * Sets up an unfiltered pass: both ids stay -1, so every autosave row for the account is
	 * checked.
	 */
	public SyncOneNoteAsyncTask(Context context) {

		super(context);

		updatingContents = new ConcurrentLinkedQueue<OneNoteContentInfo>();
		uidForEtag = new ConcurrentLinkedQueue<String>();

		mNoteId = -1;
		mPageNumber = -1;

		isCancel = false;

	}

	/**
	 * Limits the pass to rows whose notebook_type equals nodeId and, for pages, whose page_number
	 * equals pageNumber. The filter applies only if neither value is -1.
	 */
	public SyncOneNoteAsyncTask(Context context, int nodeId, int pageNumber) {

		super(context);

		updatingContents = new ConcurrentLinkedQueue<OneNoteContentInfo>();
		uidForEtag = new ConcurrentLinkedQueue<String>();

		mNoteId = -1;
		mPageNumber = -1;

		isCancel = false;

		mNoteId = nodeId;
		mPageNumber = pageNumber;

	}

	public SyncOneNoteAsyncTask(Context context, int nodeId, int pageNumber, boolean isPaper) {

		super(context);

		updatingContents = new ConcurrentLinkedQueue<OneNoteContentInfo>();
		uidForEtag = new ConcurrentLinkedQueue<String>();

		mNoteId = -1;
		mPageNumber = -1;

		isCancel = false;

		isPaperCommand = isPaper;

		mNoteId = nodeId;
		mPageNumber = pageNumber;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Clears the flag at start, so a cancel() made before execution does not stop this run.
		isCancel = false;
	}

	@Override
	protected Void doInBackground(Void... voids) {

		return autoSave();
	}

	private Void autoSave() {

		// Sent before checkRootFolder(), so even a pass that gathers nothing still reports 0 and
		// then 100.
		Intent progressIntent = new Intent("kr.dravevel.neonote.broadcast.action.onenote_autosave_progress");
		progressIntent.putExtra("kr.dravevel.neonote.broadcast.extra.onenote_progress", 0);
		mContext.sendBroadcast(progressIntent);

		// If this returns false, no items are gathered and the autosave time is not stored; only
		// the 0 and 100 broadcasts go out.
		if (checkRootFolder()) {

			updatingContents.clear();
			uidForEtag.clear();

			//Note check
			checkUpdateNote();

			//Update Note if it has to be updated.
			int count0 = updatingContents.size();
			// count0 is the queue size before any item is processed, so it is at least 1 whenever
			// this loop body runs.
			while (!updatingContents.isEmpty()) {

				// Cancelling here returns at once, so the autosave time is not stored, but the
				// closing 100 broadcast is still sent. The page loop only breaks, so both still happen there.
				if(isCancel) {
					NLog.d("SyncOneNoteAsyncTask cancel break;");
					progressIntent = new Intent("kr.dravevel.neonote.broadcast.action.onenote_autosave_progress");
					progressIntent.putExtra("kr.dravevel.neonote.broadcast.extra.onenote_progress", 100);
					mContext.sendBroadcast(progressIntent);
					return null;
				}

				// The head is only peeked here and is removed after its progress broadcast, so the
				// size in the progress formula still counts the item just processed. An item whose
				// processing returns early is still polled and dropped.
				OneNoteContentInfo content = updatingContents.peek();
				processOneNote(content);

				progressIntent = new Intent("kr.dravevel.neonote.broadcast.action.onenote_autosave_progress");
				// Integer division: with count0 = 4 the broadcasts are 0, 2, 5 and 7. The cap
				// keeps the value within this phase's 0 to 10 share.
				int progerss = ((count0 - updatingContents.size())*10) / count0;
				if(progerss > 10) progerss = 10;
				progressIntent.putExtra("kr.dravevel.neonote.broadcast.extra.onenote_progress", progerss);
				mContext.sendBroadcast(progressIntent);

				updatingContents.poll(); //pop first element
			}

			//Page check
			checkUpdatePage();

			//Update Page if it has to be updated.
			int count1 = updatingContents.size();
			// The page queries run only after the notebook loop has ended, so they read the store
			// as the notebook phase left it. count1 is taken the same way as count0.
			while(!updatingContents.isEmpty()) {

				if(isCancel) {
					NLog.d("SyncOneNoteAsyncTask cancel break;");
					break;
				}

				OneNoteContentInfo content = updatingContents.peek();
				processOneNote(content);

				progressIntent = new Intent("kr.dravevel.neonote.broadcast.action.onenote_autosave_progress");

				// Maps page progress onto 10 to 100: with count1 = 3 the broadcasts are 10, 40 and
				// 70, and the cap stops the value from passing 100.
				int progerss = ((count1-updatingContents.size())*90) / count1;
				if(progerss > 90) progerss = 90;
				progressIntent.putExtra("kr.dravevel.neonote.broadcast.extra.onenote_progress", 10+progerss);

				mContext.sendBroadcast(progressIntent);

				updatingContents.poll(); //pop first element
			}

			PrefHelper.getInstance(mContext).setAutosaveTime(System.currentTimeMillis());
		}

		progressIntent = new Intent("kr.dravevel.neonote.broadcast.action.onenote_autosave_progress");
		progressIntent.putExtra("kr.dravevel.neonote.broadcast.extra.onenote_progress", 100);
		mContext.sendBroadcast(progressIntent);

		NLog.d("SyncOneNoteAsyncTask End");
		return null;
	}


	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
	}

	/**
	 * Only sets the flag: the item being processed finishes, and the loops stop before the next
	 * one.
	 */
	public void cancel() {
		isCancel = true;
		NLog.d("SyncOneNoteAsyncTask onCancelled");
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal.
	private static String escapeSql(String value) {
		// A null name yields null, which string concatenation in the where clauses turns into the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Queues notebook work. Rows with save_type 0 under the current account name are the saved
	 * set, and rows under any other user_name whose title is not 'Unknown' are candidates to add.
	 * Saved rows changed since their save_time become updates. Items for notebooks to add
	 * (DataType 2) are queued before update items (DataType 3).
	 */
	private void checkUpdateNote() {
		NLog.d("SyncOneNoteAsyncTask UpdateNote................ Note(NoteBook)");

		ArrayList<Long> listNoteID = new ArrayList<Long>();

		String onenote_autosave_where;

		// Both filter values must be set; one alone leaves the query unfiltered.
		if (mNoteId != -1 && mPageNumber != -1) {

			onenote_autosave_where =  "user_name = '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())
					+ "' AND save_type = 0"
					+ " AND notebook_type = " + mNoteId
					+ " AND notebook_activated = 1";

		}
		else {

			onenote_autosave_where = "user_name = '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())
					+ "' AND save_type = 0";

		}

		//로컬 DB에 저장된 autosave노트 목록
		ArrayList<AutoSaveInfo> autoSaveBookContents = NoteStore.AutoSaveBook.getAutoSaveBookInfo(mContext.getContentResolver(),onenote_autosave_where);
		for (AutoSaveInfo aInfo : autoSaveBookContents) {
			if (!listNoteID.contains(aInfo.notebook_id)) {
				listNoteID.add(aInfo.notebook_id);
			}
		}

		//새로 추가된 노트북.
		ArrayList<Long> new_noteID = new ArrayList<Long>();
		ArrayList<AutoSaveInfo> new_autoSaveBookContents = new ArrayList<AutoSaveInfo>();

		String onenote_autosave_where_new;

		if (mNoteId != -1 && mPageNumber != -1) {

			onenote_autosave_where_new = "user_name is not '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())+"'"
					+ " AND note_title is not 'Unknown'"
					+ " AND notebook_type = " + mNoteId
					+ " AND notebook_activated = 1";

		} else {
			onenote_autosave_where_new = "user_name is not '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())+"'"
					+ " AND note_title is not 'Unknown'";

		}

		ArrayList<AutoSaveInfo> otherBookContents = NoteStore.AutoSaveBook.getAutoSaveBookInfo(mContext.getContentResolver(),onenote_autosave_where_new);

		for (int i = 0; i < otherBookContents.size(); i++) {

			// A row without a uid is always added, even if its notebook_id is already listed. A
			// row with a uid is skipped when its notebook_id is in the saved list or already
			// picked. For example, two uid-less rows of notebook 5 give two items, but two rows of
			// notebook 5 that have uids give one.
			if (otherBookContents.get(i).uid == null || otherBookContents.get(i).uid.length() == 0) {
				new_autoSaveBookContents.add(otherBookContents.get(i));
				new_noteID.add(otherBookContents.get(i).notebook_id);
			} else {

				if (listNoteID.contains(otherBookContents.get(i).notebook_id)
						|| new_noteID.contains(otherBookContents.get(i).notebook_id)) {
					continue; // 이미 포함된 것은 다시 추가하지 않는다.
				}
				new_autoSaveBookContents.add(otherBookContents.get(i));
				new_noteID.add(otherBookContents.get(i).notebook_id);
			}
		}

		for (int i = 0; i < new_autoSaveBookContents.size(); i++) {
			AutoSaveInfo newInfo = new_autoSaveBookContents.get(i);
			NLog.d("SyncOneNoteAsyncTask New Notesbook at noteID = " + newInfo.notebook_id + " guid= " + newInfo.uid
					+ " ,note_title=" + newInfo.note_title);

			// The third argument is 0 because a notebook item has no page; only title and date are
			// filled, with no OneNote id yet.
			OneNoteContentInfo addInfo = new OneNoteContentInfo(2, newInfo.notebook_id, 0L);

			addInfo.bookTitle = newInfo.note_title;
			addInfo.date_modified = newInfo.date_modified;

			//enqueue updating info
			updatingContents.add(addInfo);
		}


		for (int i = 0; i < autoSaveBookContents.size(); i++) {
			// A saved notebook is re-sent when its date_modified is later than its stored
			// save_time; equal values count as unchanged.
			if (autoSaveBookContents.get(i).date_modified > autoSaveBookContents.get(i).save_time) {
				AutoSaveInfo upInfo = autoSaveBookContents.get(i);
				NLog.d("SyncOneNoteAsyncTask Update NoteBook at noteID = " + upInfo.notebook_id + " guid= " + upInfo.uid
						+ ", note_title" + upInfo.note_title);
				// Carries the stored uid as note_onenote_id, which checkSection receives with the
				// item.
				OneNoteContentInfo updateInfo = new OneNoteContentInfo(3, upInfo.notebook_id, 0L);

				updateInfo.bookTitle = upInfo.note_title;
				updateInfo.date_modified = upInfo.date_modified;
				updateInfo.note_onenote_id = upInfo.uid;

				updatingContents.add(updateInfo);
			}
		}
	}

	/**
	 * Queues page work per saved notebook. For each notebook row of the current account, it reads
	 * that notebook's pages saved under the account and its pages under other user_name values.
	 * Unseen pages are queued as DataType 4 and changed saved pages as DataType 8, both tagged
	 * with the notebook's title and uid.
	 */
	private void checkUpdatePage() {
		NLog.d("SyncOneNoteAsyncTask Update Page................Page(Note)");

		ArrayList<AutoSaveInfo> updateBooks = new ArrayList<AutoSaveInfo>();
		String onenote_autosave_where;

		if (mNoteId != -1 && mPageNumber != -1) {

			onenote_autosave_where =  "user_name = '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())
					+ "' AND save_type = 0"
					+ " AND notebook_type = " + mNoteId
					+ " AND notebook_activated = 1";

		}
		else {

			onenote_autosave_where = "user_name = '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())
					+ "' AND save_type = 0";

		}

		updateBooks = NoteStore.AutoSaveBook.getAutoSaveBookInfo(mContext.getContentResolver(),onenote_autosave_where);

		// Only notebooks saved under the current account are walked, so pages of a notebook with
		// no such row are not queued in this pass.
		for(AutoSaveInfo aInfo : updateBooks) {
			//로컬 DB에 저장된 autosave 유효한 페이지 목록
			ArrayList<Long> listPageID = new ArrayList<Long>();

			String where;

			if (mNoteId != -1 && mPageNumber != -1) {

				where = "user_name = '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())
						+ "' AND save_type = 0"
						+ " AND pages.notebook_id = " + aInfo.notebook_id
						+ " AND page_number = " + mPageNumber;

			} else {

				where = "user_name = '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())
						+ "' AND save_type = 0"
						+ " AND pages.notebook_id = " + aInfo.notebook_id;

			}

			ArrayList<AutoSaveInfo> savePageContents = NoteStore.AutoSavePage.getAutoSavePageInfo(mContext.getContentResolver(),where);

			for (AutoSaveInfo pInfo: savePageContents) {
				if (!listPageID.contains(pInfo.page_id)) {
					listPageID.add(pInfo.page_id);
				}
			}

			//새로 추가된 페이지 목록
			ArrayList<Long>newPageID = new ArrayList<Long>();
			ArrayList<AutoSaveInfo> newPageContents = new ArrayList<AutoSaveInfo>();

			String where1;

			if (mNoteId != -1 && mPageNumber != -1) {

				where1 = "user_name is not '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())+"'"
						+ " AND pages.notebook_id = " + aInfo.notebook_id
						+ " AND page_number = " + mPageNumber;

			} else {
				where1 = "user_name is not '" + escapeSql(PrefHelper.getInstance(mContext).getMsAccountUsername())+"'"
						+ " AND pages.notebook_id = " + aInfo.notebook_id;

			}

			ArrayList<AutoSaveInfo> otherPageContents = NoteStore.AutoSavePage.getAutoSavePageInfo(mContext.getContentResolver(), where1);

			// Same dedupe rule as for notebooks, keyed by page_id instead of notebook_id.
			for (int i = 0; i < otherPageContents.size(); i++) {

				if (otherPageContents.get(i).uid == null || otherPageContents.get(i).uid.length() == 0) {
					newPageContents.add(otherPageContents.get(i));
					newPageID.add(otherPageContents.get(i).page_id);
				} else {

					if (listPageID.contains(otherPageContents.get(i).page_id)
					|| newPageID.contains(otherPageContents.get(i).page_id)) {
						continue; // 이미 포함된 것은 다시 추가하지 않는다.
					}
					// 새로운 페이지 목록에 추가가된다.
					newPageContents.add(otherPageContents.get(i));
					newPageID.add(otherPageContents.get(i).page_id);
				}
			}

			//보낼 페이지 목록
			for (AutoSaveInfo pInfo: newPageContents) {
				NLog.d("SyncOneNoteAsyncTask page create Note DB ID = " + pInfo.notebook_id + " page DB Id =" + pInfo.page_id
						+ " page uid= " + pInfo.uid + " Note id =" + aInfo.uid);
				// note_onenote_id is the notebook's uid from aInfo, not the page row's own uid.
				OneNoteContentInfo content = new OneNoteContentInfo(4, pInfo.notebook_id, pInfo.page_id);
				content.bookTitle = aInfo.note_title;
				content.date_modified = pInfo.date_modified;
				content.note_onenote_id = aInfo.uid;
				updatingContents.add(content);
			}

			for (AutoSaveInfo pInfo: savePageContents) {
				// Same strict comparison as for notebooks: equal date_modified and save_time count
				// as unchanged.
				if(pInfo.date_modified > pInfo.save_time) {
					NLog.d("SyncOneNoteAsyncTask page update Note DB ID = " + pInfo.notebook_id + " page DB Id =" + pInfo.page_id + " page.date_modified=" + pInfo.date_modified + " , page.save_time=" + pInfo.save_time + " page uid= " + pInfo.uid + " Note uid =" + aInfo.uid);
					OneNoteContentInfo content = new OneNoteContentInfo(8, pInfo.notebook_id, pInfo.page_id);
					content.bookTitle = aInfo.note_title;
					content.date_modified = pInfo.date_modified;
					content.note_onenote_id = aInfo.uid;//책의 uid
					content.page_onenote_id = pInfo.uid;//페이지의 uid
					updatingContents.add(content);

				}
			}
		}
	}

	private void processOneNote(OneNoteContentInfo oneContent) {
		// Any other DataType value does nothing here, and the caller still removes the item.
		switch (oneContent.DataType) {
			case 3:
			{
				HashMap<String, String> sInfo = getSectionMap();
				// When the section lookup yields null the item is skipped. autoSave still polls
				// it, so it is not retried in this pass.
				if(sInfo == null) return;
				checkSection(oneContent, sInfo);
				break;
			}
			case 2:
			{
				NLog.d("SyncOneNoteAsyncTask processOneNote NoteNew ");
				ArrayList<String> sInfo = getSectionList(true);
				if(sInfo == null) return;
				makeSection(oneContent, sInfo);
				break;

			}
			case 4:
			{
				makePage(oneContent, true);
				break;
			}
			case 8:
			{
				updatePage(oneContent);
				break;
			}
			default:
				break;
		}
	}


}
