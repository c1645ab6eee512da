/*
 * Hosts a TagListFragment under a search field and turns typing into debounced tag searches. Each
 * text change cancels any pending search and, if the keyword really changed, schedules one 500 ms
 * later. Pressing the keyboard's search action runs the search at once. The delayed runnable reads
 * mCurFilter when it runs, so only the latest keyword is ever searched.
 */
package kr.dravevel.neonote.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.fragment.TagListFragment;

public class TagFragment extends Fragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    TagListFragment mTagListFragment = null;

    private EditText mSearchView;
    private Handler mHandler;
    private String mCurFilter = null;

    /**
     * Reads mCurFilter when it runs, not when it is posted. So a burst of edits ends in one search
     * with the final text.
     */
    private Runnable mSearchDelayRunnable = new Runnable() {
        @Override public void run() {
            mTagListFragment.searchTag( mCurFilter );
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The child list is created once per fragment instance and reused when onActivityCreated
        // runs again.
        if( mTagListFragment == null ) {
            mTagListFragment = new TagListFragment();
        }

        mHandler = new Handler();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate( R.layout.fragment_tag_list, container, false );
        mSearchView = (EditText) rootView.findViewById( R.id.taglist_keyWord );
        mSearchView.addTextChangedListener( this );
        mSearchView.setOnEditorActionListener( this );

        View btnDel = rootView.findViewById( R.id.btn_taglist_del );
        btnDel.setOnClickListener( this );

        return rootView;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // Replaces whatever is in fragment_container through this fragment's own fragment manager.
        // Allowing state loss keeps the commit from throwing if it runs after state is saved.
        getFragmentManager().beginTransaction().replace( R.id.fragment_container,
                    mTagListFragment ).commitAllowingStateLoss();
    }

    @Override
    public void onClick( View v ) {
        switch( v.getId() ) {
            case R.id.btn_taglist_del:
                // Setting empty text fires onTextChanged, which clears the filter through
                // queryKeyword.
                mSearchView.setText( "" );
                break;
        }
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count ) {
        queryKeyword( s.toString(), false );
    }

    @Override
    public void afterTextChanged( Editable s ) {
    }

    @Override
    public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
        // Only the search action is consumed. Other actions return false so the default editor
        // handling still runs.
        if( actionId == EditorInfo.IME_ACTION_SEARCH ) {
            String keyword = v.getText().toString();
            queryKeyword( keyword, true );
            return true;
        }
        return false;
    }

    private void queryKeyword( String keyword, boolean forceRequery ) {
        // Cancels any pending search first, so only the last call in a burst schedules one.
        mHandler.removeCallbacks( mSearchDelayRunnable );

        if( TextUtils.isEmpty( keyword ) ) {
            keyword = null;
        }
        // An empty field is treated as null. When there was no filter and still is none, there is
        // nothing to search or clear.
        if( mCurFilter == null && keyword == null ) {
            return;
        }

        if( forceRequery ) {
            mCurFilter = keyword;
            // A forced search runs on the next loop pass even if the keyword did not change.
            mHandler.post( mSearchDelayRunnable );
        } else {
            if( mCurFilter == null || !mCurFilter.equals( keyword ) ) {
                mCurFilter = keyword;
                // Typing "a" then "ab" within 500 ms first schedules "a". Then "ab" cancels it and
                // reschedules, so one search for "ab" runs. Clearing the field sets the filter to
                // null and schedules a search with null.
                mHandler.postDelayed( mSearchDelayRunnable, 500 );
            }
        }
    }
}
