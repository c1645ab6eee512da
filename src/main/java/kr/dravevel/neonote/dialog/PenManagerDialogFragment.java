/*
 * Shows a four-page swipeable pen manager guide in a full-screen dialog. GuidePagerAdapter
 * inflates one layout per page and tags it with its position. play fills in each page's title when
 * the page is built, and again each time it is selected. The page-change listener, reached through
 * the CirclePageIndicator, shows the bottom checkbox and text only on the last page. Tapping the
 * bottom view moves on one page or, on the last page, saves the "don't show" choice and dismisses.
 * On destroy, the activity or the target fragment is notified.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;

public class PenManagerDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "penmanager_dialog_fragment";

    private static final int PAGE_COUNT = 4;
    private GuidePagerAdapter mAdapter;
    private ViewPager mViewPager;
    private ImageView mBgBlurredView;
    private TextView mBottomTextView;
    private CheckBox mBottomCheckbox;
    int mPrevPosition = -1;

    public interface OnGuideDlgDismissListener {
        void onGuideDlgDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Translucent_DialogStyle_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_penmanager_guide, container, false);

        mBgBlurredView = (ImageView) v.findViewById(R.id.bg_blurred);

        // set pager
        ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
        mAdapter = new GuidePagerAdapter();
        pager.setAdapter(mAdapter);

        // set & update indicator
        CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.vp_indicator);
        indicator.setViewPager(pager);
        // The indicator owns the pager's page-change callback after setViewPager, so page changes
        // reach mPageChangedListener by being forwarded from the indicator.
        indicator.setOnPageChangeListener(mPageChangedListener);
        indicator.setPageColor(getResources().getColor(R.color.theme_default_text));
        indicator.setFillColor(getResources().getColor(R.color.theme_default_text_pressed));
        indicator.setStrokeWidth(0.f);
        indicator.setSnap(true);
        // bottom checkbox
        mBottomTextView = (TextView) v.findViewById(R.id.bottom_view);
        mBottomTextView.setOnClickListener(this);
        mBottomCheckbox  = (CheckBox) v.findViewById(R.id.cb_never);

        mViewPager = pager;
        // A limit of 5 is more than the 4 pages, so no built page is torn down while swiping and
        // findViewWithTag in onPageSelected can still reach it.
        mViewPager.setOffscreenPageLimit(PAGE_COUNT + 1);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        mBgBlurredView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.bottom_view ) {
            onBottomViewClick();
        }
    }

    private void onBottomViewClick() {
        final int position = mViewPager.getCurrentItem();

        // PAGE_COUNT-1 is 3, the last page; from pages 0 to 2 a tap smooth-scrolls to the next
        // one.
        if (position == PAGE_COUNT-1) {
            // The preference is written only when the checkbox is both shown and ticked, and
            // visibility is set by onPageSelected on the last page.
            if (mBottomCheckbox.getVisibility() == View.VISIBLE && mBottomCheckbox.isChecked()) {
                PrefHelper.getInstance(getActivity()).setShowPenManagerGuide(false);
            }

            dismissAllowingStateLoss();
        } else {
            mViewPager.setCurrentItem(position + 1, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        notifyDismiss();
    }

    /**
     * The activity is asked first and the target fragment second; without an implementing listener
     * the dismissal goes unreported.
     */
    private void notifyDismiss() {
        OnGuideDlgDismissListener listener = null;
        if(getActivity() instanceof OnGuideDlgDismissListener) {
            listener = (OnGuideDlgDismissListener) getActivity();
        } else if(getTargetFragment() instanceof OnGuideDlgDismissListener) {
            listener = (OnGuideDlgDismissListener) getTargetFragment();
        }

        if(listener != null) {
            listener.onGuideDlgDismiss();
        }
    }


    /**
     * Each page object is the inflated View itself, which is why isViewFromObject compares by
     * identity and destroyItem removes that View.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final int layoutId;
            if (position == 0) {
                layoutId = R.layout.item_guide_penmanager_01;
            } else if (position == 1) {
                layoutId = R.layout.item_guide_penmanager_02;
            } else if (position == 2) {
                layoutId = R.layout.item_guide_penmanager_03;
            } else if (position == 3) {
                layoutId = R.layout.item_guide_penmanager_04;
            } else {
                // Only positions 0 to 3 have a layout, matching getCount; any other position
                // throws.
                throw new IndexOutOfBoundsException("Unkown Archive guide page position: " + position);
            }

            View v = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
            // The Integer tag is what onPageSelected looks up, since findViewWithTag(position)
            // matches it by equals.
            v.setTag(position);
            play(v, position);
            container.addView(v);
            return v;
        }
    }
    /**
     * Page 0 formats text_01 with text_01_1 as its argument and also fills a second title view.
     * Pages 1 to 3 use one string each, and any other position leaves the title empty.
     */
    private void play(View view, int position) {

        TextView titleTextView = (TextView) view.findViewById(R.id.tv_title);

        String text = "";
        if (position == 0) {
            text = getString(R.string.guide_penmanager20_text_01,
                    getString(R.string.guide_penmanager20_text_01_1));
            TextView titleTextView2 = (TextView) view.findViewById(R.id.tv_title2);
            titleTextView2.setText(getString(R.string.guide_penmanager20_text_01_2));
        }else if (position == 1) {
            text = getString(R.string.guide_penmanager20_text_02);
        }else if(position == 2) {
            text = getString(R.string.guide_penmanager20_text_03);
        }else if(position == 3) {
            text =  getString(R.string.guide_penmanager20_text_04);
        }
        titleTextView.setText(text);

    }
    private ViewPager.OnPageChangeListener mPageChangedListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // For example, selecting page 3 shows both bottom views, while pages 0 to 2 hide them
            // with INVISIBLE, so the layout keeps their space.
            if(position == PAGE_COUNT-1) {
                mBottomCheckbox.setVisibility(View.VISIBLE);
                mBottomTextView.setVisibility(View.VISIBLE);
            } else {
                mBottomCheckbox.setVisibility(View.INVISIBLE);
                mBottomTextView.setVisibility(View.INVISIBLE);
            }

            // Each page carries its position as its tag. When no page with that tag is attached
            // the page is left as it is.
            View v = mViewPager.findViewWithTag(position);
            if (v == null) {
                return;
            }

            play(v, position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
