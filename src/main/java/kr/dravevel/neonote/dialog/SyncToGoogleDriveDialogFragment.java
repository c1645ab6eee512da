/*
 * Shows a full-screen translucent four-page guide over a blurred snapshot of the host activity's
 * content. Each page animates as it is instantiated and replays its animation whenever it is
 * selected. The bottom button advances one page at a time, and on the last page it closes the
 * dialog. When the bottom checkbox is visible and checked at that point, the preference that shows
 * this guide is turned off; setIsOwner keeps that checkbox hidden. Destruction notifies an
 * OnGuideDlgDismissListener, checking the activity before the target fragment.
 */
package kr.dravevel.neonote.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;

public class SyncToGoogleDriveDialogFragment extends DialogFragment implements View.OnClickListener
{
	public interface OnGuideDlgDismissListener
	{
		public void onGuideDlgDismiss();
	}

	/**
	 * Must match instantiateItem's four layouts. onPageSelected treats position 3 as the last page
	 * literally, while onBottomViewClick uses PAGE_COUNT - 1.
	 */
	private static final int PAGE_COUNT = 4;
	public static final String TAG = "sync_to_google_drive_dialog_fragment";

	private GuidePagerAdapter mAdapter;
	private ViewPager mViewPager;

	private CheckBox mBottomCheckbox;
	private TextView mBottomTextView;
	private boolean mIsOwnerMain = false;
	/**
	 * Call before the last page is selected so the checkbox stays hidden. The flag lives only in
	 * this field, so a fragment recreated by the system starts at false again.
	 */
	public void setIsOwner() { mIsOwnerMain = true; }

	private ImageView mBgBlurredView;

	public SyncToGoogleDriveDialogFragment()
	{

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The translucent fullscreen theme lets the blurred snapshot cover the whole screen.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_gd_guide, container, false);
		mBgBlurredView = (ImageView) v.findViewById(R.id.bg_blurred);

		ViewPager viewPager
			= (ViewPager) v.findViewById(R.id.viewpager);
		mAdapter = new GuidePagerAdapter();

		viewPager.setAdapter(mAdapter);

		CirclePageIndicator circlePageIndicator
			= (CirclePageIndicator) v.findViewById(R.id.vp_indicator);

		circlePageIndicator.setViewPager(viewPager);
		// The listener is registered through the indicator, which takes over the pager's
		// page-change callbacks.
		circlePageIndicator.setOnPageChangeListener(mPageChangedListener);
		circlePageIndicator.setPageColor(getResources().getColor(R.color.theme_default_text));
		circlePageIndicator.setFillColor(getResources().getColor(R.color.theme_default_text_pressed));
		circlePageIndicator.setStrokeWidth(0);
		circlePageIndicator.setSnap(true);

		mBottomTextView = (TextView) v.findViewById(R.id.bottom_view);
		mBottomTextView.setOnClickListener(this);

		mBottomCheckbox = (CheckBox) v.findViewById(R.id.cb_never);

		mViewPager = viewPager;
		// A limit of 4 keeps every page attached, so findViewWithTag in onPageSelected can find
		// the selected page.
		mViewPager.setOffscreenPageLimit(PAGE_COUNT);

		return v;
	}

	int mPrevPosition = -1;
	private ViewPager.OnPageChangeListener mPageChangedListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override
		public void onPageSelected(int position)
		{
			// Last page: the label becomes close, and the checkbox appears unless the dialog is in
			// owner mode.
			if (position == 3)
			{
				if (mIsOwnerMain == false) mBottomCheckbox.setVisibility(View.VISIBLE);
				mBottomTextView.setText(R.string.close);

				mBottomTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_gd_guide_close, 0);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the checkbox's space, so the bottom row does
				// not shift between pages.
				mBottomCheckbox.setVisibility(View.INVISIBLE);
				mBottomTextView.setText(R.string.next);

				mBottomTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_gd_guide_next, 0);
			}

			// replay the animation of the page that became selected
			View view = mViewPager.findViewWithTag(position);

			// Null when the page has not been instantiated yet; the tag is the boxed position set
			// in instantiateItem, which findViewWithTag matches by equals.
			if (view == null)
				return;

			play(view, position);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{

		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Needs mBgBlurredView, which onCreateView assigns first. It captures the host's content
		// view as a bitmap, blurs it and sets it as the background.
		Bitmap bitmap = ImageLoaderUtils.getBitmapFromView(
			getActivity().getWindow().getDecorView().findViewById(android.R.id.content));
		bitmap = ImageLoaderUtils.createBlurBitmap(getActivity(), bitmap, 15f);
		mBgBlurredView.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.bottom_view:
			{
				onBottomViewClick();
				break;
			}
		}
	}

	private class GuidePagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return PAGE_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			int layoutId;

			if (position == 0)
				layoutId = R.layout.item_guide_googledrive_01;
			else if (position == 1)
				layoutId = R.layout.item_guide_googledrive_02;
			else if (position == 2)
				layoutId = R.layout.item_guide_googledrive_03;
			else if (position == 3)
				layoutId = R.layout.item_guide_googledrive_04;
			else
				throw new IndexOutOfBoundsException(
					"Unkown Archive guide page position: " + position);

			LayoutInflater inflater = LayoutInflater.from(container.getContext());
			View view = inflater.inflate(layoutId, container, false);
			// Lets onPageSelected find this page again by position.
			view.setTag(position);

			// Neighbouring pages are instantiated offscreen and play their animation unseen, which
			// is why onPageSelected replays it.
			play(view, position);
			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}
	}

	private void onBottomViewClick()
	{
		// On the last page the preference is written only when the checkbox is visible and
		// checked, so owner mode never writes it. On any other page it advances smoothly, for
		// example from page 1 to page 2.
		int p = mViewPager.getCurrentItem();

		if (p == PAGE_COUNT - 1)
		{
			if (mBottomCheckbox.getVisibility() == View.VISIBLE
				&& mBottomCheckbox.isChecked())
			{
				PrefHelper prefHelper = PrefHelper.getInstance(getActivity());
				prefHelper.setShowGdGuide(false);
			}

			dismissAllowingStateLoss();

			return;
		}

		mViewPager.setCurrentItem(++p, true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Runs on any destruction, not only on the bottom button, so the host is told however the
		// dialog goes away.
		notifyDismiss();
	}

	private void notifyDismiss()
	{
		OnGuideDlgDismissListener l = null;

		// The activity is checked before the target fragment; with neither, nobody is notified.
		if (getActivity() instanceof OnGuideDlgDismissListener) {
			l = (OnGuideDlgDismissListener) getActivity();
		} else if (getTargetFragment() instanceof OnGuideDlgDismissListener) {
			l = (OnGuideDlgDismissListener) getTargetFragment();
		}

		if (l != null) {
			l.onGuideDlgDismiss();
		}
	}

	/**
	 * Page 0 slides five text rows in, alternating left and right, at 1000 to 3000 ms in 500 ms
	 * steps. Page 1 shakes the first image after 300 ms and then hides it, and starts the second
	 * at 2000 ms. Pages 2 and 3 animate one image after 300 ms.
	 */
	private void play(View view, int position)
	{
		if (position == 0)
		{
			LinearLayout ll1 = (LinearLayout) view.findViewById(R.id.ll_text_1);
			LinearLayout ll2 = (LinearLayout) view.findViewById(R.id.ll_text_2);
			LinearLayout ll3 = (LinearLayout) view.findViewById(R.id.ll_text_3);
			LinearLayout ll4 = (LinearLayout) view.findViewById(R.id.ll_text_4);
			LinearLayout ll5 = (LinearLayout) view.findViewById(R.id.ll_text_5);

			animate(R.anim.slide_in_left, ll1, 1000, false);
			animate(R.anim.slide_in_right, ll2, 1500, false);
			animate(R.anim.slide_in_left, ll3, 2000, false);
			animate(R.anim.slide_in_right, ll4, 2500, false);
			animate(R.anim.slide_in_left, ll5, 3000, false);
		}
		else if (position == 1)
		{
			ImageView iv = (ImageView) view.findViewById(R.id.iv_anim);
			ImageView iv2 = (ImageView) view.findViewById(R.id.iv_anim2);

			animate(R.anim.fade_and_shake, iv, 300, true);
			animate(R.anim.fadein_and_shake, iv2, 2000, false);
		}
		else if (position == 2 || position == 3)
		{
			ImageView iv = (ImageView) view.findViewById(R.id.iv_anim);
			animate(R.anim.fadein_and_shake, iv, 300, false);
		}
	}

	/**
	 * Returns false and does nothing when the view is missing, so a page layout without one of the
	 * ids is skipped without error. The view is made visible when the animation starts; with
	 * afterHide it is set to GONE when the animation ends.
	 */
	private final boolean animate(int animId, final View v, long startOffset, final boolean afterHide)
	{
		if (v == null) return false;

		Animation animation = AnimationUtils.loadAnimation(getActivity(), animId);

		animation.setStartOffset(startOffset);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation anim)
			{
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation anim)
			{
				if (afterHide)
					v.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		v.startAnimation(animation);
		return true;
	}
}
