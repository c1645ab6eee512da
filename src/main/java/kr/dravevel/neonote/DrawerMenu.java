/*
 * Builds and maintains the navigation drawer's menu as two static lists: every entry in display
 * order, and a sublist of non-activity entries that have a class, which serve as indexed pages.
 * The static initializer fills both when the class loads. The addMenu variants, removeMenuByTag
 * and the add-if-absent helpers keep the two lists in step, and the position lookups turn tags,
 * items or page objects into indices. Nested item types add behaviour: countable entries load
 * badge counts through a LoaderManager and report to a listener, the firmware entry schedules a
 * day-spaced check on a Handler, and the transfer entry drives a progress bar.
 */
package kr.dravevel.neonote;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kr.dravevel.neonote.app.CalendarFragment;
import kr.dravevel.neonote.app.FirmUpgradeFragment;
import kr.dravevel.neonote.app.HelpActivity;
import kr.dravevel.neonote.app.LinkToGDActivity;
import kr.dravevel.neonote.app.MyLibraryFragment;
import kr.dravevel.neonote.app.NoticeActivity;
import kr.dravevel.neonote.app.SearchActivity;
import kr.dravevel.neonote.app.SupportActivity;
import kr.dravevel.neonote.app.TagFragment;
import kr.dravevel.neonote.ctrl.FirmUpgradeCheckAsyncTask;
import kr.dravevel.neonote.fragment.SettingFragment;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

/**
 * Holds only static state and helpers, so the lists are shared by every caller; they are plain
 * ArrayLists with no synchronisation.
 */
public class DrawerMenu {
	// Items shown as pages in the view pager (non-activity items with a class)
	private static ArrayList<Item> mViewPageItemMap = new ArrayList<Item>();

	/**
	 * Every drawer entry in display order, including activity entries and entries with no class;
	 * getMenuPosition and getMenuItem use indices into this list, and these differ from page
	 * indices.
	 */
	public static ArrayList<Item> mMenuItems = new ArrayList<Item>();

	static {
		// With this order the menu list holds ten entries but the page list holds only five
		// (mylibrary, calendar, taglist, setting, firmUpgrade), because archives and transfer have
		// no class and search, notice and support are activities.
		addMenu(MyLibraryMenuItem.createItem());
		addMenu(ArchivesMenuItem.createItem());
		addMenu(R.drawable.icon_menu_date, R.string.nm_date, CalendarFragment.class,
				"calendar", false);
		addMenu(R.drawable.icon_menu_tag, R.string.nm_tag, TagFragment.class,
				"taglist", false);
		addMenu(R.drawable.icon_menu_search, R.string.nm_vo_search,
				SearchActivity.class, "search", true, false);
		addMenu(R.drawable.icon_menu_setting, R.string.settings,
				SettingFragment.class, "setting", false);

		addMenu(NoticeMenuItem.createItem());
		addMenu(R.drawable.icon_menu_support, R.string.nm_support_label,
				SupportActivity.class, "support", true, false);
		addMenu(TransferMenuItem.createItem());
		addMenu(FirmUpgradeMenuItem.createItem());
	};

	/***
	 * getDrawerMenus
	 * 
	 * @return
	 */
	public static Collection<Item> getDrawerMenus() {
		// Returns the live list itself, so later adds and removes are visible to any caller still
		// holding it.
		return mMenuItems;
	}

	/***
	 * 새로운 메뉴 add
	 * 
	 * @param iconResId
	 * @param titleResId
	 * @param clz
	 * @param tag
	 * @param isActivity
	 * @param isVisibleWhenPenConnected
	 */
	public static void addMenu(int iconResId, int titleResId, Class<?> clz,
			String tag, boolean isActivity, boolean isVisibleWhenPenConnected) {
		Item item = Item.createItem(iconResId, titleResId, clz, tag, isActivity,
				isVisibleWhenPenConnected);
		if (item == null) {
			throw new NullPointerException("Can't create MenuItem instance");
		}
		mMenuItems.add(item);

		// Only entries that open inside the pager (not an activity) and have a class become pages;
		// every add and remove path repeats this test so the two lists stay consistent.
		if (!item.mIsActivity && item.mClz != null) {
			mViewPageItemMap.add(item);
		}
	}

	/***
	 * 
	 * @param iconResId
	 * @param titleResId
	 * @param clz
	 * @param tag
	 * @param isActivity
	 * @param isVisibleWhenPenConnected
	 * @param viewPagePosition
	 * @param position
	 */
	public static void addMenu(int iconResId, int titleResId, Class<?> clz,
			String tag, boolean isActivity, boolean isVisibleWhenPenConnected,
			int viewPagePosition, int position) {
		Item item = Item.createItem(iconResId, titleResId, clz, tag, isActivity,
				isVisibleWhenPenConnected);
		if (item == null) {
			throw new NullPointerException("Can't create MenuItem instance");
		}

		// A position of -1 appends; any other value must lie in 0..size or ArrayList.add throws
		// IndexOutOfBoundsException. The same rule applies to viewPagePosition below.
		if (position == -1) {
			mMenuItems.add(item);
		} else {
			mMenuItems.add(position, item);
		}

		if (!item.mIsActivity && item.mClz != null) {
			if (viewPagePosition == -1) {
				mViewPageItemMap.add(item);
			} else {
				mViewPageItemMap.add(viewPagePosition, item);
			}
		}
	}

	/***
	 * 
	 * @param iconResId
	 * @param titleResId
	 * @param clz
	 * @param tag
	 * @param isActivity
	 */
	public static void addMenu(int iconResId, int titleResId, Class<?> clz,
			String tag, boolean isActivity) {
		// Shorthand for an entry that is shown whether or not a pen is connected.
		addMenu(iconResId, titleResId, clz, tag, isActivity, false);
	}

	/**
	 * Adds a prebuilt item as is with no null check, so a null item fails on the field read below.
	 */
	public static void addMenu(Item item) {
		mMenuItems.add(item);

		if (!item.mIsActivity && item.mClz != null) {
			mViewPageItemMap.add(item);
		}
	}

	/***
	 * 
	 * @param tag
	 */
	public static void removeMenuByTag(String tag) {
		// Removes only the first entry with a matching tag and then breaks, which also stops the
		// for-each loop from going on over a list it has just changed. List.remove uses
		// Item.equals, so it drops the first entry equal in class, title, icon and activity flag.
		for (Item item : mMenuItems) {
			if (item.mTag != null && item.mTag.equals(tag)) {
				if (!item.mIsActivity && item.mClz != null) {
					mViewPageItemMap.remove(item);
				}
				mMenuItems.remove(item);
				break;
			}
		}
	}

	/***
	 * add GoogleDriveMenuItem
	 */
	public static void addGoogleMenu() {
		boolean bIsData = false;
		// Adds the drive entry at the end only if no entry already carries its tag, so repeated
		// calls leave a single copy.
		for (Item item : mMenuItems) {
			if (item.mTag != null && item.mTag.equals(GoogleDriveMenuItem.TAG)) {
				bIsData = true;
				break;
			}
		}

		if (!bIsData) {
			addMenu(GoogleDriveMenuItem.createItem());
		}
	}

	/***
	 * addSearchMenu
	 */
	public static void addSearchMenu() {
		boolean bIsData = false;
		for (Item item : mMenuItems) {
			if (item.mTag != null && item.mTag.equals("search")) {
				bIsData = true;
				break;
			}
		}

		if (!bIsData) {
			// Search is inserted just before settings in the menu list. With the static order
			// minus search, setting sits at index 4, so search goes in at 4 and setting moves to
			// 5. If setting is missing, both positions are -1 and search is appended. Search is an
			// activity, so viewPosition never reaches the page list.
			int viewPosition = getDrawerMenuPosition("setting");
			int position = getMenuPosition("setting");

			NLog.d("addSearchMenu viewPosition="+viewPosition+"position="+position);
			addMenu(R.drawable.icon_menu_search, R.string.nm_vo_search,
					SearchActivity.class, "search", true, false, viewPosition,
					position);
		}
	}

	/***
	 * getViewPageItemPosition
	 * 
	 * @param item
	 * @return
	 */
	public static int getDrawerMenuPosition(Item item) {
		// Unlike the tag and object lookups, which return -1, this one throws when the item is
		// absent; indexOf relies on Item.equals.
		int position = mViewPageItemMap.indexOf(item);

		if (position == -1)
			throw new RuntimeException("Can't find MenuItem in MenuPagerAdapter - "
					+ item.mClz.toString());

		return position;
	}

	/***
	 * 
	 * @param tag
	 * @return
	 */
	public static int getDrawerMenuPosition(String tag) {
		// Returns the first page index whose tag equals the given one, or -1 if none does.
		int position = -1;

		for (int i = 0; i < mViewPageItemMap.size(); i++) {
			Item item = mViewPageItemMap.get(i);
			if (item.mTag != null && item.mTag.equals(tag)) {
				position = i;
				break;
			}
		}

		return position;
	}

	/***
	 * 
	 * @param obj
	 * @return
	 */
	public static int getDrawerMenuPosition(Object obj) {
		int position = -1;

		// Scans pages in order and returns the first match, so with the static order a
		// MyLibraryFragment resolves to the mylibrary page at index 0. An entry with no class is
		// matched by tag instead: only a MyLibraryFragment maps to the notebookArchives entry.
		// Otherwise the class must equal the object's exact runtime class, so a subclass instance
		// does not match.
		for (int i = 0; i < mViewPageItemMap.size(); i++) {
			Item item = mViewPageItemMap.get(i);
			if(item.mClz==null){
				if (obj.getClass().equals(MyLibraryFragment.class)&&item.mTag.equals("notebookArchives")) {
					position = i;
					break;
				}
			}else{
				if (item.mClz.equals(obj.getClass())) {
					position = i;
					break;
				}
			}
		}

		NLog.d("getDrawerMenuPosition pos = "+position+";object="+obj.toString());
		return position;
	}

	/***
	 * 
	 * @param tag
	 * @return
	 */
	public static int getMenuPosition(String tag) {
		int position = -1;

		// Same tag search as the page version, but over the full menu list, so the same tag can
		// give different indices; in the static setup "setting" is 5 here and 3 in the page list.
		for (int i = 0; i < mMenuItems.size(); i++) {
			Item item = mMenuItems.get(i);
			if (item.mTag != null && item.mTag.equals(tag)) {
				position = i;
				break;
			}
		}

		return position;
	}

	/***
	 * getItem
	 * 
	 * @param position
	 * @return
	 */
	public static Item getItem(int position) {
		// Indexes the page list, not the menu list; use getMenuItem for drawer rows.
		return mViewPageItemMap.get(position);
	}

	/**
	 * getDrawerMenuCount
	 * 
	 * @return
	 */
	public static int getViewPageMenuCount() {
		return mViewPageItemMap.size();
	}

	/***
	 * 
	 * @return
	 */
	public static int getMenuItemCount() {
		return mMenuItems.size();
	}

	/***
	 * 
	 * @param index
	 * @return
	 */
	public static Item getMenuItem(int index) {
		return mMenuItems.get(index);
	}

	/**
	 * Implemented by entries whose row uses its own layout with a progress view; getProgressId
	 * names that view inside the layout.
	 */
	public interface ProgressUpdatable {
		int getLayoutId();

		int getProgressId();

		void setProgress(View v, int progress);
	}

	/**
	 * Implemented by entries whose badge is refreshed by scheduled work; initTimer supplies the
	 * Handler that runs that work and the listener to notify.
	 */
	public interface TimerRunnable {
		void initTimer(final Context context,
				final OnMenuTimerUpdateListener listener, Handler handler);

		String getTimerValue();

		int getTimerId();
	}

	public interface OnMenuTimerUpdateListener {
		void onTimerUpdated();
	}

	public interface ContentsCountChangeListener {
		void onContentsCountChanged(int itemOrder);
	}

	/**
	 * Implemented by entries with a loaded count; initCounter must run before refresh does
	 * anything, and getCountValue gives the badge text.
	 */
	public interface ContentsCountable {
		void initCounter(Context context, LoaderManager loaderManager,
				ContentsCountChangeListener listener);

		void refresh();

		String getCountValue();
	}

	/** Menu Item base class */
	public static class Item {
		public int mIconRes;
		public int mTitleRes;
		public boolean mIsActivity;
		/**
		 * A null class keeps the entry out of the page list whatever its activity flag.
		 */
		public Class<?> mClz;
		public boolean mVisibleWhenPenConnected; // 펜 연결된 상태에서만 보여지는지 옵션
		public String mTag;

		/***
		 * 
		 * @param iconResId
		 * @param titleResId
		 * @param clz
		 * @param tag
		 * @param isActivity
		 * @param isVisibleWhenPenConnected
		 * @return
		 */
		public static Item createItem(int iconResId, int titleResId,
				Class<?> clz, String tag, boolean isActivity,
				boolean isVisibleWhenPenConnected) {

			return new Item(iconResId, titleResId, clz, tag, isActivity,
					isVisibleWhenPenConnected);
		}

		Item(int iconResId, int titleResId, Class<?> clz, String tag,
				boolean isActivity, boolean isVisibleWhenPenConnected) {

			this.mIconRes = iconResId;
			this.mTitleRes = titleResId;
			this.mIsActivity = isActivity;
			this.mClz = clz;
			this.mVisibleWhenPenConnected = isVisibleWhenPenConnected;
			this.mTag = tag;
		}

		@Override
		public boolean equals(Object other) {
			if (other == null)
				return false;
			if (other == this)
				return true;
			if (!(other instanceof Item))
				return false;
			Item otherItem = (Item) other;

			// Equality covers class, title, icon and activity flag but not the tag or the
			// pen-visibility flag; indexOf and remove on both lists depend on this.
			return mClz == otherItem.mClz && mTitleRes == otherItem.mTitleRes
					&& mIconRes == otherItem.mIconRes
					&& mIsActivity == otherItem.mIsActivity;
		}

		public interface OnMenuItemSelectListener {
			void onMenuItemSelected(Item item);
		}
	}

	/** Menu item whose count is loaded through a LoaderManager */
	public abstract static class CountableItem<T> extends Item implements
			ContentsCountable, LoaderManager.LoaderCallbacks<T> {
		protected ContentsCountChangeListener mListener;
		protected Loader<T> mLoader;
		protected LoaderManager mLoaderManager;

		protected CountableItem(int iconResId, int titleResId, Class<?> clz,
				String tag, boolean isActivity, boolean isVisibleWhenPenConnected) {
			super(iconResId, titleResId, clz, tag, isActivity,
					isVisibleWhenPenConnected);
		}

		@Override
		public void initCounter(Context context, LoaderManager loaderManager,
				ContentsCountChangeListener listener) {
			// mLoader must be stored before initLoader, because onCreateLoader returns this stored
			// loader rather than building a new one.
			mLoaderManager = loaderManager;
			mLoader = createLoader(context);
			mListener = listener;
			mLoaderManager.initLoader(getLoaderId(), null, this);
		}

		@Override
		public void refresh() {
			if (mLoaderManager == null) {
				return;
			}
			// Destroying and then restarting forces a new load through onCreateLoader, which hands
			// back the same stored loader; nothing happens until initCounter has supplied a
			// LoaderManager.
			mLoaderManager.destroyLoader(getLoaderId());
			mLoaderManager.restartLoader(getLoaderId(), null, this);
		}

		protected ContentsCountChangeListener getListener() {
			return mListener;
		}

		private void notifyContentsCountChanged() {
			if (mListener != null) {
				// The loader id goes to the listener as its itemOrder argument, so listeners tell
				// entries apart by 11, 22 or 44.
				mListener.onContentsCountChanged(getLoaderId());
			}
		}

		protected Loader<T> getLoader() {
			return mLoader;
		}

		@Override
		public Loader<T> onCreateLoader(int id, Bundle args) {
			return getLoader();
		}

		@Override
		public void onLoadFinished(Loader<T> loader, T data) {
			onData(loader, data);
			notifyContentsCountChanged();
		}

		@Override
		public void onLoaderReset(Loader<T> loader) {
			// A reset delivers null, and each onData shown turns null into a zero count.
			onData(loader, null);
			notifyContentsCountChanged();
		}

		protected abstract Loader<T> createLoader(Context context);

		public abstract int getLoaderId();

		protected abstract void onData(Loader<T> loader, T data);
	}

	/**
	 * Opens as an activity, so it never becomes a page; only addGoogleMenu adds it, not the static
	 * block.
	 */
	public static class GoogleDriveMenuItem extends Item {
		public static final String TAG = "googleDrive";

		public static GoogleDriveMenuItem createItem() {
			return new GoogleDriveMenuItem(R.drawable.icon_menu_gd,
					R.string.set_backup, LinkToGDActivity.class, TAG, true,
					false);
		}

		private GoogleDriveMenuItem(int iconResId, int titleResId, Class<?> clz,
				String tag, boolean isActivity, boolean isVisibleWhenPenConnected) {
			super(iconResId, titleResId, clz, tag, isActivity,
					isVisibleWhenPenConnected);
		}
	}

	/** 나의 서재 */
	public static class MyLibraryMenuItem extends CountableItem<Cursor> {
		private static final int LOADER_ID = 11;

		/***
		 * 
		 * @return
		 */
		public static MyLibraryMenuItem createItem() {
			return new MyLibraryMenuItem(R.drawable.icon_menu_notebooklist,
					R.string.nm_library, MyLibraryFragment.class, "mylibrary",
					false, false);
		}

		private int mNotebookCount = 0;

		private MyLibraryMenuItem(int iconResId, int titleResId, Class<?> clz,
				String tag, boolean isActivity, boolean isVisibleWhenPenConnected) {
			super(iconResId, titleResId, clz, tag, isActivity,
					isVisibleWhenPenConnected);
		}

		@Override
		public String getCountValue() {
			return "" + mNotebookCount;
		}

		/***
		 * 
		 * @param context
		 * @return
		 */
		@Override
		protected Loader<Cursor> createLoader(Context context) {
			Uri uri = NoteStore.Notebooks.getContentUri();
			// The count(*) projection makes the query return one row whose first column is the
			// count, limited here to notebooks with seal_activated=1.
			String[] projection = { "count(*)" };
			return new CursorLoader(context, uri, projection,
					"seal_activated=1", null,
					null);
		}

		@Override
		protected void onData(Loader<Cursor> loader, Cursor data) {
			// A null, empty or unpositionable cursor gives 0; otherwise a single row holding 7
			// makes getCountValue return "7".
			if (data == null || data.getCount() == 0 || !data.moveToFirst()) {
				mNotebookCount = 0;
				return;
			}

			mNotebookCount = data.getInt(0);
		}

		@Override
		public int getLoaderId() {
			return LOADER_ID;
		}
	}

	/** 공책 */
	public static class ArchivesMenuItem extends CountableItem<Cursor> {
		private static final int LOADER_ID = 22;

		/***
		 * 
		 * @return
		 */
		public static ArchivesMenuItem createItem() {
			return new ArchivesMenuItem(R.drawable.icon_menu_archives,
					R.string.nm_archives, null, "notebookArchives", false, false);
		}

		private int mArchiveCount = 0;

		private ArchivesMenuItem(int iconResId, int titleResId, Class<?> clz,
				String tag, boolean isActivity, boolean isVisibleWhenPenConnected) {
			super(iconResId, titleResId, clz, tag, isActivity,
					isVisibleWhenPenConnected);
		}

		@Override
		public String getCountValue() {
			return "" + mArchiveCount;
		}

		/***
		 * 
		 * @param context
		 * @return
		 */
		@Override
		protected Loader<Cursor> createLoader(Context context) {
			Uri uri = NoteStore.Archives.getContentUri();
			String[] projection = { "count(*)" };
			// Same single-row count, but over all archive rows with no selection.
			return new CursorLoader(context, uri, projection, null, null, null);
		}

		@Override
		protected void onData(Loader<Cursor> loader, Cursor data) {
			if (data == null || data.getCount() == 0 || !data.moveToFirst()) {
				mArchiveCount = 0;
				return;
			}

			mArchiveCount = data.getInt(0);
		}

		@Override
		public int getLoaderId() {
			return LOADER_ID;
		}
	}

	/**
	 * Not added by the static block.
	 */
	public static class HelpMenuItem extends Item {
		public static final int TRANSFER_PROGRESS_ID = R.id.seekBarDataTransfer;

		public static HelpMenuItem createItem() {
			return new HelpMenuItem(R.drawable.icon_menu_help, R.string.set_help,
					HelpActivity.class, "help", true, false);
		}

		private HelpMenuItem(int iconResId, int titleResId, Class<?> clz,
				String tag, boolean isActivity, boolean isVisibleWhenPenConnected) {
			super(iconResId, titleResId, clz, tag, isActivity,
					isVisibleWhenPenConnected);
		}

	}

	public static class NoticeMenuItem extends CountableItem<Integer> {
		private static final int LOADER_ID = 44;
		private int mNewThreadCount = 0;

		/***
		 * constructor
		 * 
		 * @param iconResId
		 * @param titleResId
		 * @param clz
		 * @param tag
		 * @param isActivity
		 * @param isVisibleWhenPenConnected
		 */
		private NoticeMenuItem(int iconResId, int titleResId, Class<?> clz,
				String tag, boolean isActivity, boolean isVisibleWhenPenConnected) {
			super(iconResId, titleResId, clz, tag, isActivity,
					isVisibleWhenPenConnected);
		}

		/***
		 * 
		 * @return
		 */
		public static NoticeMenuItem createItem() {
			return new NoticeMenuItem(R.drawable.icon_menu_notify,
					R.string.notice, NoticeActivity.class, "notice", true, false);
		}

		@Override
		public String getCountValue() {
			// Shows "N" when at least one new article was found and nothing otherwise; the number
			// itself is never displayed.
			return mNewThreadCount > 0 ? "N" : "";
		}

		@Override
		protected Loader<Integer> createLoader(Context context) {
			return new NoticeNewThreadAsyncTaskLoader(context);
		}

		@Override
		protected void onData(Loader<Integer> loader, Integer data) {
			if (data == null) {
				mNewThreadCount = 0;
				return;
			}

			mNewThreadCount = data;
		}

		@Override
		public int getLoaderId() {
			return LOADER_ID;
		}

		/**
		 * Runs getNewArticle on the background thread of NeoAsyncTaskLoader, which keeps the last
		 * result and redelivers it on restart.
		 */
		private static class NoticeNewThreadAsyncTaskLoader extends
				NeoAsyncTaskLoader<Integer> {
			Context context;

			public NoticeNewThreadAsyncTaskLoader(Context context) {
				super(context);
				this.context = context;
			}

			@Override
			public Integer loadInBackground() {
				return getNewArticle(context);
			}
		}

		/**
		 * Fetches the page at the configured notice URI, parses it with Jericho, and counts the
		 * div elements whose class is exactly "nl_day" and whose text, read as an int with dots
		 * removed, is greater than the stored last-article value; for example, text "1.2.3"
		 * becomes 123. Any failure, whether network or parse, is caught and the count reached so
		 * far is returned. It does network I/O, so it runs off the UI thread.
		 */
		public static int getNewArticle(Context context) {
			NLog.d("[Profile] getNewArticle : getNewArticle");
			String noticeUri = context.getResources().getString(R.string.nts_notice_uri);
			int lastArticleTimestamp = PrefHelper.getInstance(context).getLastArticleDate();
			int newArticleCount = 0;
			try {
				URL url = new URL(noticeUri);
				Source source = new Source(url);

				List<Element> divList = source.getAllElements("div");

				for (int i = 0; i < divList.size(); i++) {
					Element element = divList.get(i);
					String value = element.getAttributeValue("class");
					if (value != null && value.equals("nl_day")) {
						String lastArticle = element.getTextExtractor().toString();
						NLog.d("getNewArticle=" + lastArticle);
						if (lastArticleTimestamp < Integer.parseInt(lastArticle.replace(".", "")))
							newArticleCount += 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return newArticleCount;
		}

	}

	/***
	 * 연결된 펜과 인터넷에 연결된 FirmWare Version 비교 결과 표시하는 Item
	 * 
	 */
	public static class FirmUpgradeMenuItem extends Item implements
			TimerRunnable {
		private static final int TIMER_ID = 33;

		private Context mContext = null;
		private OnMenuTimerUpdateListener mListener = null;

		/**
		 * 86400000 ms is 24 hours, the spacing initTimer uses between firmware checks.
		 */
		private static final long FW_UPGRADE_CHECK_INTERVAL = 86400000L;
		/**
		 * Starts the version check only when a pen record exists, passing on the context and
		 * listener set by initTimer, which must therefore run before the handler fires. On API 11
		 * and later the task runs on the thread pool executor instead of the serial default.
		 */
		private Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				PenInfo info = NoteStore.Pens
						.getPenInfo(mContext.getContentResolver());
				if (info != null) {
					FirmUpgradeCheckAsyncTask asyncTask = new FirmUpgradeCheckAsyncTask(
							mContext, mListener, PrefHelper
									.getInstance(mContext).getFWProtocolVersion(
											info.macAddress));
					if (Build.VERSION.SDK_INT >= 11) {
						asyncTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new Void[0]);
					} else {
						asyncTask.execute(new Void[0]);
					}
				}
			}
		};

		private FirmUpgradeMenuItem(int iconResId, int titleResId, Class<?> clz,
				String tag, boolean isActivity, boolean isVisibleWhenPenConnected) {
			super(iconResId, titleResId, clz, tag, isActivity,
					isVisibleWhenPenConnected);
		}

		public static FirmUpgradeMenuItem createItem() {
			return new FirmUpgradeMenuItem(R.drawable.icon_menu_update,
					R.string.nm_firm_update, FirmUpgradeFragment.class,
					"firmUpgrade", false, true);
		}

		@Override
		public void initTimer(Context context,
				OnMenuTimerUpdateListener listener, Handler handler) {
			mContext = context;
			mListener = listener;
			// Removing any pending run first stops repeated initTimer calls from stacking several
			// checks on the same handler.
			handler.removeCallbacks(mRunnable);

			long prevCheckTime = PrefHelper.getInstance(context)
					.getFWCheckTime();
			Calendar cal = Calendar.getInstance();
			cal.getTime();
			long currentTime = cal.getTimeInMillis();

			// Example: a last check 6 hours ago gives diff 21600000 and a delay of 64800000 ms (18
			// hours); a diff of zero or less, or of a full day or more, runs the check at once.
			long diff = currentTime - prevCheckTime;
			if (diff > 0 && diff < FW_UPGRADE_CHECK_INTERVAL) {
				handler.postDelayed(mRunnable, FW_UPGRADE_CHECK_INTERVAL - diff);
			} else {
				handler.post(mRunnable);
			}
		}

		@Override
		public String getTimerValue() {
			// "N" marks an available upgrade; mContext is set only by initTimer, so this must not
			// be called before it.
			return checkFirmVersion() ? "N"  :"";
		}

		private boolean checkFirmVersion() {
			String pen_version = null;
			String server_version = "0000";
			PenInfo info = NoteStore.Pens.getPenInfo(mContext
					.getContentResolver());
			if (info != null) {
				pen_version = PrefHelper.getInstance(mContext).getPenFWVersion(
						info.macAddress);
				String model = PrefHelper.getInstance(mContext)
						.getConnectedDeviceName();
				server_version = CommonUtils.getServerFWVersion(mContext, model,
						info.macAddress);
			}
			// Without pen info, pen_version stays null and server_version stays "0000", so both
			// tests below return false.
			if (TextUtils.isEmpty(server_version)
					|| TextUtils.isEmpty(pen_version)) {
				return false;
			}
			if (server_version.equals("0000")) {
				return false;
			}

			if (isUpgrade(pen_version, server_version)) {
				return true;
			}

			return false;
		}

		/***
		 * Compares two version strings.
		 * 
		 * Use this instead of String.compareTo() for a non-lexicographical
		 * comparison that works for version strings. e.g.
		 * "1.10".compareTo("1.6").
		 * 
		 * @note It does not work if "1.10" is supposed to be equal to "1.10.0".
		 * 
		 * @param str1
		 *            a string of ordinal numbers separated by decimal points.
		 * @param str2
		 *            a string of ordinal numbers separated by decimal points.
		 * @return true if the first version string is lower than the second, or
		 *         false otherwise.
		 */
		private boolean isUpgrade(String str1, String str2) {
			String normalised1 = normalisedVersion(str1);
			String normalised2 = normalisedVersion(str2);
			// Padding each part makes string order follow numeric order: "1.6" becomes "   1   6"
			// and "1.10" becomes "   1  10". Since '1' sorts after a space at the seventh
			// character, isUpgrade("1.6", "1.10") is true.
			return normalised1.compareTo(normalised2) < 0;
		}

		private String normalisedVersion(String version) {
			return normalisedVersion(version, ".", 4);
		}

		private String normalisedVersion(String version, String sep,
				int maxWidth) {
			Pattern pattern = Pattern.compile(sep, Pattern.LITERAL);
			String[] split = pattern.split(version);
			StringBuilder sb = new StringBuilder();
			for (String s : split) {
				// Each part is left-padded with spaces to at least four characters; a longer part
				// is kept whole.
				sb.append(String.format("%" + maxWidth + "s", s));
			}
			return sb.toString();
		}

		@Override
		public int getTimerId() {
			return TIMER_ID;
		}
	}

	/***
	 * 펜 연결시에만 동작해야 한다. 데이터 전송 Item
	 * 
	 */
	public static class TransferMenuItem extends Item implements
			ProgressUpdatable {

		public static final int TRANSFER_PROGRESS_ID = R.id.seekBarDataTransfer;

		/***
		 * 
		 * @return
		 */
		public static TransferMenuItem createItem() {
			// Has no class, so it never becomes a page; it is flagged to show only while a pen is
			// connected.
			return new TransferMenuItem(R.drawable.icon_menu_transmit,
					R.string.nm_pen_data_transfer, null, "transfer", false, true);
		}

		private TransferMenuItem(int iconResId, int titleResId, Class<?> clz,
				String tag, boolean isActivity, boolean isVisibleWhenPenConnected) {
			super(iconResId, titleResId, clz, tag, isActivity,
					isVisibleWhenPenConnected);
		}

		@Override
		public void setProgress(View v, int progress) {

			ProgressBar pb = (ProgressBar) v
					.findViewById(R.id.seekBarDataTransfer);
			if (pb != null) {
				// Clamps the value to 0..100 and shows the bar only strictly between them: 150
				// hides it and sets 100, 0 hides it, and 40 shows it at 40. A view without the
				// progress bar is left alone.
				if (progress >= 100) {
					pb.setVisibility(View.INVISIBLE);
					progress = 100;
				} else if (progress <= 0) {
					pb.setVisibility(View.INVISIBLE);
					progress = 0;
				} else {
					pb.setVisibility(View.VISIBLE);
				}

				pb.setProgress(progress);

			}
		}

		@Override
		public int getLayoutId() {
			return R.layout.item_menu_datatransfer;
		}

		@Override
		public int getProgressId() {
			return R.id.seekBarDataTransfer;
		}
	}

}
