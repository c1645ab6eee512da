/*
 * Lists the pages that carry a given tag, grouped by notebook. The activity shows the keyword it
 * was started with and places a TagPageListFragment built from it. The fragment loads matching
 * pages through a CursorLoader, folds the sorted rows into one SearchFoundItem per notebook, and
 * opens SearchResultActivity on a page tap.
 */
package kr.dravevel.neonote.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.adapter.SearchResultAdapter;
import kr.dravevel.neonote.adapter.SearchResultAdapter.OnPageItemClickListener;
import kr.dravevel.neonote.adapter.SearchResultAdapter.SearchFoundItem;
import kr.dravevel.neonote.provider.NoteStore;

public class TagPageListActivity extends BaseActivity {
	/**
	 * The "keyword" extra set here is the one onCreate reads back. A null keyword simply shows
	 * empty text.
	 */
	public static void startTagPageListActivity( Context context, String mKeyWord ) {
		Intent intent = new Intent( context, TagPageListActivity.class );
		intent.putExtra( "keyword", mKeyWord );

		context.startActivity( intent );
	}

	private TextView mSearchTagView;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();

		mTracker.setScreenName(TagPageListActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView( R.layout.activity_tag_page_list );
		setBackgroundResource( R.color.theme_default_common_bg );

		mSearchTagView = (TextView) findViewById( R.id.search_tag );

		Intent intent = getIntent();
		String keyword = intent.getStringExtra( "keyword" );

		mSearchTagView.setText( keyword );

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is placed on every onCreate, replacing any fragment already in the
		// container.
		ft.replace( R.id.container, TagPageListFragment.newInstance( keyword ) ).commitAllowingStateLoss();

	}

	public static class TagPageListFragment extends ListFragment implements
                    LoaderManager.LoaderCallbacks<Cursor> {

		public static TagPageListFragment newInstance( String keyword ) {
			TagPageListFragment fragment = new TagPageListFragment();

			Bundle args = new Bundle();
			args.putString( "keyword", keyword );
			fragment.setArguments( args );

			return fragment;
		}

		private String mKeyword = null;
                /**
                 * Time of the last accepted page click from elapsedRealtime. Starting at 0 lets
                 * the first click pass.
                 */
                private long mLastClickTime = 0;

		@Override
		public void onCreate( Bundle savedInstanceState ) {
			super.onCreate( savedInstanceState );

			// The keyword is URI-encoded because it becomes part of the search content URI built
			// in onCreateLoader.
			mKeyword = Uri.encode( getArguments().getString( "keyword" ) );

			// The adapter must exist before onActivityCreated attaches it to the list.
			mAdapter = new SearchResultAdapter( getActivity(), mPageItemClickListener );
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
			return super.onCreateView( inflater, container, savedInstanceState );
		}

		@Override
		public void onActivityCreated( Bundle savedInstanceState ) {
			super.onActivityCreated( savedInstanceState );
                        getListView().setSelector( android.R.color.transparent );
                        getListView().setDividerHeight(0);
			setListAdapter( mAdapter );

			// Loader id 0 is the only loader here. initLoader reuses an existing loader and its
			// data across configuration changes.
			getLoaderManager().initLoader( 0, null, this );
		}

		@Override
		public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
			// Hides the list and shows the ListFragment progress view until onLoadFinished shows
			// it again.
			setListShown( false );

			Uri contentUri = NoteStore.Tags.getContentUriForSearchPages( mKeyword );
                        // Sorting by notebook name and then notebook id keeps each notebook's rows
                        // next to each other. setCursorToAdapter needs that to build one group per
                        // notebook, and page_number orders pages within it.
                        String sortOrder = "notebook_name COLLATE LOCALIZED ASC, notebook_id ASC, page_number ASC";

			return new CursorLoader( getActivity(), contentUri, null, null, null, sortOrder );
		}

		@Override
		public void onLoadFinished( Loader<Cursor> loader, Cursor data ) {
			// The cursor is only read here, not kept or closed; the loader owns it.
			setCursorToAdapter( data );
			setListShown( true );
		}

		@Override
		public void onLoaderReset( Loader<Cursor> loader ) {
			// Empties the adapter so it keeps no rows from the cursor being reset.
			setCursorToAdapter( null );
		}

		SearchResultAdapter mAdapter;

		private OnPageItemClickListener mPageItemClickListener = new OnPageItemClickListener() {
			@Override
                        public void onPageItemClick(SearchResultAdapter.SearchResultPagesAdapter adapter, View view, int position, long id) {
                                // Taps within 1000 ms of the last accepted one are ignored, so a
                                // double tap does not start the result screen twice.
                                if( SystemClock.elapsedRealtime() - mLastClickTime < 1000 ) {
                                        return;
                                }
				mLastClickTime = SystemClock.elapsedRealtime();

				// Collects the ids of every item in the adapter that reported the click, in
				// adapter order. The result screen receives them along with the tapped page id.
				final int pageCount = adapter.getCount();
				final long[] pageIds = new long[pageCount];
				for( int i = 0 ; i < pageCount ; i++ ) {
					pageIds[i] = adapter.getItemId( i );
				}

				final SearchFoundItem.PageInfo item = adapter.getItem( position );

                                SearchResultActivity.startSearchResultActivity(getActivity(), item.notebookId, pageIds, item.pageId);
			}
		};

		private void setCursorToAdapter( Cursor data ) {
			// The adapter is cleared before the null check, so a null cursor leaves an empty list.
			mAdapter.clear();
			if( data == null ) {
				return;
			}

			final List<SearchFoundItem> items = new ArrayList<>();

			SearchFoundItem currentNotebookItem = null;

			for( data.moveToFirst() ; !data.isAfterLast() ; data.moveToNext() ) {
				final long notebookId = data.getLong( data.getColumnIndexOrThrow( "notebook_id" ) );

				// A new group starts whenever the notebook id differs from the previous row. For
				// example, rows for notebook 5 page 1, notebook 5 page 3 and notebook 9 page 2
				// give two items, with pages [1, 3] and [2].
				if( currentNotebookItem == null || currentNotebookItem.notebookId != notebookId ) {
					currentNotebookItem = new SearchFoundItem();
					items.add( currentNotebookItem );

					currentNotebookItem.notebookId = notebookId;
					currentNotebookItem.notebookName =
						data.getString( data.getColumnIndexOrThrow( "notebook_name" ) );
					currentNotebookItem.notebookType =
						data.getInt( data.getColumnIndexOrThrow( "notebook_type" ) );
				}

				final long pageId = data.getLong( data.getColumnIndexOrThrow( "page_id" ) );
				final int pageNumber = data.getInt( data.getColumnIndexOrThrow( "page_number" ) );
				final long modifiedTime = data.getLong( data.getColumnIndexOrThrow( "page_modified" ) );

				final SearchFoundItem.PageInfo pageInfoItem = new SearchFoundItem.PageInfo();
				pageInfoItem.pageId = pageId;
				pageInfoItem.pageNumber = pageNumber;
				pageInfoItem.modified = modifiedTime;
				// Each page copies its notebook's id, name and type, so a tapped page alone can
				// supply the notebook id.
				pageInfoItem.notebookId = currentNotebookItem.notebookId;
				pageInfoItem.notebookName = currentNotebookItem.notebookName;
				pageInfoItem.notebookType = currentNotebookItem.notebookType;

				currentNotebookItem.pages.add( pageInfoItem );
			}

			// The groups are added in one call after the whole cursor is read. An empty cursor
			// leaves the adapter empty.
			mAdapter.addAll( items );
		}
	}
}
