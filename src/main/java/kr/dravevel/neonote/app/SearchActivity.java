/*
 * Runs a keyword search over transcribed note pages and shows the matches grouped by notebook. A
 * keyword from the editor's search key or from the launching intent goes through doSearch into
 * loader 0. onCreateLoader shows a blocking progress dialog and builds a filtered, sorted
 * CursorLoader. onLoadFinished folds the cursor rows into one adapter item per notebook, then
 * switches between the result list and the instruction panel. Tapping a page opens the result
 * screen with every page id of that notebook's list, and a receiver registered in onCreate and
 * unregistered in onDestroy closes the screen when the OCR preference is switched off.
 */
package kr.dravevel.neonote.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.SearchResultAdapter;
import kr.dravevel.neonote.dialog.HwrDialog;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class SearchActivity extends BaseActivity implements SearchResultAdapter.OnPageItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private HwrDialog hwrDialog;
	private ListView lvResult = null;
	private FrameLayout layerInst = null;
	private TextView instruction = null;
	private ProgressDialog mSearchDialog = null;
	private SearchResultAdapter mAdapter;
	private LinearLayout mainLayout;
	private EditText keyWordBox;
	/**
	 * Holds the elapsedRealtime of the last accepted page tap, so onPageItemClick can ignore taps
	 * that come less than 1000 ms later.
	 */
	private long mLastClickTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(SearchActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// cursor adapter
		mAdapter = new SearchResultAdapter(this, this);

		mainLayout = (LinearLayout)this.findViewById(R.id.main_layout);
		keyWordBox = (EditText)this.findViewById(R.id.keyWord);
		keyWordBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any other IME action returns false, so the editor's default handling still
				// happens.
				if(actionId != EditorInfo.IME_ACTION_SEARCH) // 검색버튼을 눌렀을때만 검색이 되도록 하자
					return false;

				// For an empty keyword doSearch returns false, so the event is not consumed and
				// the keyboard stays open.
				if(doSearch(v.getText().toString())) {
					toggleSoftKeyboard(false);
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.btnDeleteWord).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyWordBox.setText("");
				// Destroying a loader that has delivered data calls onLoaderReset, which clears
				// the adapter. showLayoutReady runs afterwards so the ready instruction replaces
				// the no-result text that displayResult would have set.
				if(getSupportLoaderManager().getLoader(0) != null)
					getSupportLoaderManager().destroyLoader(0);

				showLayoutReady();
			}
		});

		lvResult = (ListView)findViewById(R.id.listview_search_result);
		layerInst = (FrameLayout)findViewById(R.id.instruction);
		instruction = (TextView)findViewById(R.id.instruction_text);

		lvResult.setAdapter(mAdapter);


		ocrUseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The screen finishes when, after this broadcast, getOCRUser() returns anything
				// but true.
				if(action.equals("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change")) {
					if (PrefHelper.getInstance(SearchActivity.this).getOCRUser() != true) {
						finish();
					}
				}
			}
		};
		IntentFilter intfil = new IntentFilter();
		intfil.addAction("kr.dravevel.neonote.broadcast.action.pen_ocr_use_change");
		registerReceiver(this.ocrUseReceiver, intfil);

		// A keyword passed in the intent fills the box and starts the search at once, without the
		// search key being pressed.
		String keyword = getIntent().getStringExtra("keyword");
		if(!TextUtils.isEmpty(keyword)) {
			keyWordBox.setText(keyword);
			doSearch(keyword);
		}
	}

	private BroadcastReceiver ocrUseReceiver;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mSearchDialog != null && mSearchDialog.isShowing()) mSearchDialog.dismiss();
		// Pairs with the registerReceiver call in onCreate so the receiver does not outlive the
		// activity.
		this.unregisterReceiver(this.ocrUseReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onPause() {
		super.onPause();
		toggleSoftKeyboard(false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void toggleSoftKeyboard(boolean flag) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(flag) imm.showSoftInput(keyWordBox, 0);
		else imm.hideSoftInputFromWindow(keyWordBox.getWindowToken(), 0);
	}

	/**
	 * 결과가 있을경우의 view
	 */
	private void showLayoutResult() {
		lvResult.setVisibility(View.VISIBLE);
		layerInst.setVisibility(View.GONE);
	}

	/**
	 * 검색 결과가 없을 경우의 view
	 */
	private void showLayoutNoResult() {
		lvResult.setVisibility(View.GONE);
		layerInst.setVisibility(View.VISIBLE);
		instruction.setText(getResources().getString(R.string.vo_search_no_result_inst));
	}

	/**
	 * 검색어를 삭제했을 경우의 view
	 */
	private void showLayoutReady() {
		lvResult.setVisibility(View.GONE);
		layerInst.setVisibility(View.VISIBLE);
		instruction.setText(getResources().getString(R.string.vo_search_inst));
	}

	private void displayResult() {
		// A count of zero also covers the cleared state left by a null cursor.
		if(mAdapter.getCount() <= 0) showLayoutNoResult();
		else showLayoutResult();
	}

	private boolean doSearch(String keyword) {
		// restartLoader on the fixed id 0 drops any earlier query, so only the latest keyword's
		// rows are delivered. Each call also passes through onCreateLoader and shows a new dialog.
		if(TextUtils.isEmpty(keyword)) return false;

		Bundle bundle = new Bundle();
		bundle.putString("keyword", keyword);
		getSupportLoaderManager().restartLoader(0, bundle, this);
		return true;
	};

	private void setCursorToAdapter(Cursor cursor) {
		// Clearing first means a null cursor leaves an empty list, which displayResult then
		// reports as no result.
		mAdapter.clear();

		if(cursor != null) {
			ArrayList<SearchResultAdapter.SearchFoundItem> list = new ArrayList<SearchResultAdapter.SearchFoundItem>();

			SearchResultAdapter.SearchFoundItem item = null;
			// cursor로 부터 adapter 에 붙일 데이터 셋을 만든다...
			cursor.moveToFirst();
			// Grouping depends on the loader's sort order keeping each notebook's rows contiguous.
			// For example, rows (A,1,p1), (A,1,p2), (B,2,p1) give two items: notebook 1 with two
			// pages and notebook 2 with one page.
			while(cursor.isAfterLast() == false) {
				long notebook_id = cursor.getLong(cursor.getColumnIndexOrThrow("notebook_id"));

				if(item == null || item.notebookId != notebook_id) {
					item = new SearchResultAdapter.SearchFoundItem();
					list.add(item);
					item.notebookId = notebook_id;
					item.notebookName = cursor.getString(cursor.getColumnIndexOrThrow("notebook_name"));
					item.notebookType = cursor.getInt(cursor.getColumnIndexOrThrow("notebook_type"));
				}

				long page_id = cursor.getLong(cursor.getColumnIndexOrThrow("page_id"));
				int page_number = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
				long page_modidification = cursor.getLong(cursor.getColumnIndexOrThrow("page_modified"));

				SearchResultAdapter.SearchFoundItem.PageInfo info = new SearchResultAdapter.SearchFoundItem.PageInfo();
				info.pageId = page_id;
				info.pageNumber = page_number;
				info.modified = page_modidification;
				// Each PageInfo carries its notebook's fields, so onPageItemClick can open the
				// right notebook from a single page entry.
				info.notebookId = item.notebookId;
				info.notebookName = item.notebookName;
				info.notebookType = item.notebookType;
				item.pages.add(info);

				cursor.moveToNext();
			}

			mAdapter.addAll(list);
		}

		displayResult();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// A fresh blocking dialog is shown for each query and is dismissed in onLoadFinished or onDestroy.
		mSearchDialog = new ProgressDialog(SearchActivity.this);
		mSearchDialog.setMessage(getString(R.string.wait_for_loading));
		mSearchDialog.setCancelable(false);
		mSearchDialog.show();

		Uri baseUri;
		String select = null;
		String whereArgs[] = null;
		// COLLATE LOCALIZED orders names by the device locale. notebook_id as the second key keeps
		// two notebooks with the same name apart, so the grouping loop does not merge their pages.
		String sortOrder = "notebook_name COLLATE LOCALIZED ASC, notebook_id ASC, page_number ASC";

		String keyword = bundle.getString("keyword");
		baseUri = NoteStore.Transcribe.getContentUri();

		// 검색어가 있을 경우 검색어로 where절 설정
		if(keyword != null && !keyword.equals("")) {
			select = "contents_word like ? OR contents like ?";
			// The keyword is wrapped in % for a substring match on either column and is bound as a
			// selection argument instead of being concatenated into the SQL.
			whereArgs = new String[] { "%" + keyword + "%", "%" + keyword + "%" };
		}
		return new CursorLoader(this, baseUri, null, select, whereArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		setCursorToAdapter(cursor);
		// The dialog is closed only after the adapter is filled and the layout is switched.
		if(mSearchDialog != null && mSearchDialog.isShowing()) mSearchDialog.dismiss();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		setCursorToAdapter(null);
	}

	@Override
	public void onPageItemClick(SearchResultAdapter.SearchResultPagesAdapter adapter, View view, int position, long id) {
		NLog.d("SearchFragment => " + adapter + ", view : " + view + ", position : " + position + ", id : " + id);

		// For example, an accepted tap at 5000 ms blocks a tap at 5600 ms, while a tap at 6000 ms
		// passes because 1000 is not less than 1000.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
			return;
		}

		mLastClickTime = SystemClock.elapsedRealtime();

		// Gathers the item ids of the tapped notebook's page list in display order. They are
		// passed along with the tapped page's id, so the result screen receives the whole set and
		// the page to start on.
		int count = adapter.getCount();
		long[] pages = new long[count];
		for (int i = 0; i < count; i++)
		{
			pages[i] = adapter.getItemId(i);
		}

		SearchResultAdapter.SearchFoundItem.PageInfo info = adapter.getItem(position);

		SearchResultActivity.startSearchResultActivity(this, info.notebookId, pages, info.pageId);
	}

	private Cursor getHwrCandidatePage(boolean includeScribbled) {
		String select = null;
		// With includeScribbled false, only rows with no uptime_long or with page_modified later
		// than uptime_long are kept. Otherwise all rows are returned, ordered by page_id, and the
		// caller is responsible for closing the cursor.
		if(!includeScribbled) select = "(uptime_long is null) OR (page_modified>uptime_long)";
		Cursor cursor = getContentResolver().query(NoteStore.Transcribe.getContentUri(), null, select, null, "page_id ASC");
		return cursor;
	}
}
