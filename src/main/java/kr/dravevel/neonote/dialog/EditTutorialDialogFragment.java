/*
 * Shows a three-page swipeable edit-mode guide as a full-screen, translucent, untitled dialog. The
 * inner adapter supplies the pages, a CirclePageIndicator draws the dots and passes page changes
 * to a listener, and on the last page that listener shows the "never" checkbox and changes the
 * button label. The bottom view moves forward one page or, on the last page, saves the checkbox
 * choice through PrefHelper and closes. When the fragment is destroyed, the activity, or else the
 * target fragment, is notified through OnGuideDlgDismissListener.
 */
package kr.dravevel.neonote.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;

/**
 * 
 * 편집 모드 가이드를 보여주는 class
 * 
 */
public class EditTutorialDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "edit_tutorial_dialog_fragment";
    /**
     * Page count; the last index, 2, is also written out in the listener and the click handler, so
     * those must change together with this value.
     */
    private static final int PAGE_COUNT = 3;
    private GuidePagerAdapter mAdapter;
    private CirclePageIndicator mCirclePageIndicator;
    private ViewPager mViewPager;
    private TextView mBottomTextView;
    private CheckBox mCheckbox;

    /**
     * 리스너 (View pager에서 사용)
     */
    private ViewPager.OnPageChangeListener mPageChangedListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected( int position ) {

            // On the last page (index 2) the checkbox appears, the dots are hidden and the button
            // reads the edit-start label.
            if ( position == 2 ) {
                mCheckbox.setVisibility(View.VISIBLE);
                mCirclePageIndicator.setVisibility(View.INVISIBLE);
                mBottomTextView.setText(R.string.edit_dlg_guide_edit_start);
            }
            else {
                // Earlier pages hide the checkbox again and bring back the Next label, so swiping
                // back undoes the last-page state.
                mCheckbox.setVisibility(View.INVISIBLE);
                mCirclePageIndicator.setVisibility(View.VISIBLE);
                mBottomTextView.setText(R.string.next);
            }
        }

        @Override
        public void onPageScrolled( int arg0, float arg1, int arg2 ) {
            // 아무일 없음
        }

        @Override
        public void onPageScrollStateChanged( int arg0 ) {
            // 아무일 없음
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Full-screen translucent theme with no title, so the guide covers the screen while the
        // activity shows through.
        setStyle( STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View dialog = inflater.inflate( R.layout.dialog_edit_tutorial_edit, container, false );

        // view pager 설정
        ViewPager viewPager = (ViewPager) dialog.findViewById( R.id.viewpager );
        mAdapter = new GuidePagerAdapter( );
        viewPager.setAdapter( mAdapter );

        mCirclePageIndicator = (CirclePageIndicator) dialog.findViewById( R.id.vp_indicator );
        mCirclePageIndicator.setViewPager( viewPager );
        mCirclePageIndicator.setOnPageChangeListener( mPageChangedListener );
        // Unselected dots are light gray and the selected one dark gray, given as literal hex
        // colours rather than colour resources.
        mCirclePageIndicator.setPageColor(Color.parseColor("#CCCCCC"));
        mCirclePageIndicator.setFillColor(Color.parseColor("#666666"));
        mCirclePageIndicator.setStrokeWidth(0);
        // Zero stroke means no outline; snap moves the filled dot only once a page is selected.
        mCirclePageIndicator.setSnap(true);

        mBottomTextView = (TextView) dialog.findViewById( R.id.bottom_view );
        mBottomTextView.setOnClickListener( this );

        // 체크박스
        mCheckbox = (CheckBox) dialog.findViewById(R.id.cb_never);

        // 3 page까지는 항상 갖고 있기...
        mViewPager = viewPager;
        // A limit of 3 on each side is more than the 2 other pages, so every page stays inflated
        // once it has been created.
        mViewPager.setOffscreenPageLimit( PAGE_COUNT );

        return dialog;
    }

    @Override
    public void onClick( View v ) {
        if ( v.getId() == R.id.bottom_view ) {
            onBottomViewClick();
        }
    }

    private void onBottomViewClick() {

        int currentPage = mViewPager.getCurrentItem();

        // Only the last page closes; from page 0 or 1 the pager moves forward by one, for example
        // from 1 to 2, which then shows the checkbox.
        if ( currentPage == 2 ) {

            // The choice counts only while the checkbox is showing, and that happens only on the
            // last page.
            if (mCheckbox.getVisibility() == View.VISIBLE) {

                if ( mCheckbox.isChecked() ) {
                    // Stores false for the edit guide flag; an unchecked box leaves the preference
                    // as it was.
                    PrefHelper.getInstance(getActivity()).setShowEditGuide(false);
                }
            }

            // The state-loss variant avoids an exception if the host has already saved its state.
            dismissAllowingStateLoss();
        }
        else {
            mViewPager.setCurrentItem( currentPage + 1, true );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Notifies on every destruction, not just after the close tap.
        notifyDismiss();
    }

    private void notifyDismiss() {
        final OnGuideDlgDismissListener listener;

        // The activity is checked before the target fragment, so at most one listener is called.
        if ( getActivity() instanceof OnGuideDlgDismissListener )
            listener = (OnGuideDlgDismissListener) getActivity();
        else if ( getTargetFragment() instanceof OnGuideDlgDismissListener )
            listener = (OnGuideDlgDismissListener) getTargetFragment();
        else
            listener = null;

        if ( listener != null ) {
            listener.onGuideDlgDismiss();
        }
    }

    /**
     * 편집 모드 가이드 진행 상황에 따라 가이드 뷰를 가져올 adapter
     */
    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem( ViewGroup container, int position, Object object ) {
            container.removeView( (View) object );
        }

        @Override
        public Object instantiateItem( ViewGroup container, int position ) {
            int resId;

            // Positions 0 to 2 each map to their own layout; anything else throws, which matches
            // getCount.
            if ( position == 0 )
                resId = R.layout.item_edit_tutorial_01;
            else if ( position == 1 )
                resId = R.layout.item_edit_tutorial_02;
            else if ( position == 2 )
                resId = R.layout.item_edit_tutorial_03;
            else
                throw new IndexOutOfBoundsException( "Unkown Archive guide page position: " + position );

            // Inflates without attaching, then adds the view by hand so that the same view object
            // is returned as the page key.
            View v = LayoutInflater.from( getActivity() ).inflate( resId, container, false );

            container.addView( v );

            return v;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject( View view, Object object ) {
            // Each page's key is its own view, so the identity comparison matches the object that
            // instantiateItem returned.
            return view == object;
        }

    } // end of GuidePagerAdapter

    /**
     * Separate from the interfaces of the same shape in the other guide dialogs; a host must
     * implement this one to be notified by this class.
     */
    public interface OnGuideDlgDismissListener {
        void onGuideDlgDismiss();
    }

}
