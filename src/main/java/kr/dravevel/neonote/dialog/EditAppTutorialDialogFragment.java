/*
 * Shows a five-page swipeable guide as a full-screen, translucent, untitled dialog. The ViewPager
 * gets its pages from the inner adapter, and a CirclePageIndicator draws the page dots. The
 * indicator passes page changes on to a listener that changes the bottom button's label and shows
 * the "never again" checkbox on the last page. Tapping the bottom view moves forward one page or,
 * on the last page, saves the checkbox choice through PrefHelper and closes. When the fragment is
 * destroyed, the hosting activity, or else the target fragment, is notified through
 * OnGuideDlgDismissListener.
 */
package kr.dravevel.neonote.dialog;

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

public class EditAppTutorialDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "edit_app_tutorial_dialog_fragment";
    /**
     * Number of guide pages, reported by the adapter as its count; the last index, 4, is written
     * out separately in the listener and the click handler, so those must agree with this value.
     */
    private static final int PAGE_COUNT = 5;
    private GuidePagerAdapter mAdapter;
    private CirclePageIndicator mCirclePageIndicator;
    private ViewPager mViewPager;
    private TextView mBottomTextView;
    private CheckBox mCheckbox;

    /**
     * Does not call super, so DialogFragment saves nothing into outState for this fragment.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        //do nothing
    }

    // 리스너 (View pager에서 사용)
    private ViewPager.OnPageChangeListener mPageChangedListener = new ViewPager.OnPageChangeListener() {
        // Reached through the indicator, which receives the pager's page changes and passes each
        // one on to this listener.
        @Override
        public void onPageSelected( int position ) {

            // 마지막 페이지일 경우 체크박스가 나타나고 다시는 보지 않기를 선택한 경우
            if ( position == 4 ) {
                // On the last page (index 4) the checkbox appears, the dots are hidden and the
                // button reads Close; INVISIBLE keeps their layout space, so nothing shifts.
                mCheckbox.setVisibility(View.VISIBLE);
                mCirclePageIndicator.setVisibility(View.INVISIBLE);
                mBottomTextView.setText(R.string.close);
            }
            else {
                // Any other page reverses this, so swiping back from the last page hides the
                // checkbox again.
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
        // Full-screen translucent theme with no title, so the guide covers the whole screen while
        // the activity shows through.
        setStyle( STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View dialog = inflater.inflate( R.layout.dialog_edit_tutorial_app, container, false );

        // view pager 설정
        ViewPager viewPager = (ViewPager) dialog.findViewById( R.id.viewpager );
        mAdapter = new GuidePagerAdapter();
        viewPager.setAdapter( mAdapter );

        mCirclePageIndicator = (CirclePageIndicator) dialog.findViewById( R.id.vp_indicator );
        // Binds the dots to the pager; page changes then reach mPageChangedListener through the
        // indicator.
        mCirclePageIndicator.setViewPager( viewPager );
        mCirclePageIndicator.setOnPageChangeListener( mPageChangedListener );
        mCirclePageIndicator.setPageColor(getResources().getColor(R.color.theme_default_text));
        mCirclePageIndicator.setFillColor(getResources().getColor(R.color.theme_default_text_pressed));
        // Zero stroke draws the dots without an outline; snap moves the filled dot only when a
        // page is selected, not while a swipe is in progress.
        mCirclePageIndicator.setStrokeWidth(0);
        mCirclePageIndicator.setSnap(true);

        mBottomTextView = (TextView) dialog.findViewById( R.id.bottom_view );
        mBottomTextView.setOnClickListener( this );

        // 체크박스
        mCheckbox = (CheckBox) dialog.findViewById(R.id.cb_never);

        // 5 page까지는 항상 갖고 있기...
        mViewPager = viewPager;
        // A limit of 5 on each side is more than the 4 other pages, so once created, all five
        // pages stay inflated and destroyItem is not called while the dialog is open.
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

        // Only the last page closes; every other page moves forward, for example from page 3 to
        // page 4, where onPageSelected then changes the label to Close.
        if ( currentPage == 4 ) {

            // The choice counts only while the checkbox is showing, and the listener shows it only
            // on the last page.
            if (mCheckbox.getVisibility() == View.VISIBLE) {

                if ( mCheckbox.isChecked() ) {
                    // Stores false for the edit-app guide flag; nothing is written if the box is
                    // unchecked.
                    PrefHelper.getInstance(getActivity()).setShowEditAppGuide(false);
                }
            }

            // The state-loss variant closes without throwing even if the host has already saved
            // its state.
            dismissAllowingStateLoss();
        }
        else {
            // Smooth-scrolls by one page; the label change comes from the page listener, not from
            // here.
            mViewPager.setCurrentItem( currentPage + 1, true );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs whenever the fragment is destroyed, not only after the close button, so the
        // callback is not tied to a tap.
        notifyDismiss();
    }

    private void notifyDismiss() {
        final OnGuideDlgDismissListener listener;

        // The activity is checked first, so if both the activity and the target fragment implement
        // the interface, only the activity is told.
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

            // Maps each position 0 to 4 to its own layout; any other position throws, which
            // matches getCount returning PAGE_COUNT.
            if ( position == 0 )
                resId = R.layout.item_edit_tutorial_app_01;
            else if ( position == 1 )
                resId = R.layout.item_edit_tutorial_app_02;
            else if ( position == 2 )
                resId = R.layout.item_edit_tutorial_app_03;
            else if ( position == 3 )
                resId = R.layout.item_edit_tutorial_app_04;
            else if ( position == 4 )
                resId = R.layout.item_edit_tutorial_app_05;
            else
                throw new IndexOutOfBoundsException( "Unkown Archive guide page position: " + position );

            // Inflates without attaching and then adds the view by hand, because the returned view
            // is the key that destroyItem and isViewFromObject receive later.
            View v = LayoutInflater.from( container.getContext() ).inflate( resId, container, false );

            container.addView( v );

            return v;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject( View view, Object object ) {
            return view == object;
        }

    } // end of GuidePagerAdapter

    /**
     * Each guide dialog declares its own nested interface of this shape, so a host must implement
     * the one belonging to this class to be called.
     */
    public interface OnGuideDlgDismissListener {
        void onGuideDlgDismiss();
    }

}
