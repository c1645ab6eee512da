/*
 * Shows a titleless dialog with a two-page swipeable guide and a dot indicator under it. The
 * static helper adds the fragment by tag and commits while allowing state loss. The adapter
 * inflates one layout per page, and each page's close button dismisses the whole dialog. The
 * offscreen page limit equals the page count, so both pages stay attached while the user swipes.
 */
package kr.dravevel.neonote.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.viewpagerindicator.CirclePageIndicator;

import kr.dravevel.neonote.R;

public class ShareDocTypeGuideDialogFragment extends DialogFragment
{
	/**
	 * Tag the helper adds the fragment under; findFragmentByTag lookups must use this string.
	 */
	public static final String TAG = "ShareDocTypeDialogFragment";

	/**
	 * Drives getCount and the offscreen limit. instantiateItem maps only positions 0 and 1 to
	 * layouts, so raising this without adding layouts makes it throw IndexOutOfBoundsException.
	 */
	private static final int PAGE_COUNT = 2;

	private GuidePagerAdapter mAdapter;

	private CirclePageIndicator mCirclePageIndicator;

	private ViewPager mViewPager;

	public ShareDocTypeGuideDialogFragment()
	{

	}

	/**
	 * Adding without a container id lets the DialogFragment show as a dialog.
	 * commitAllowingStateLoss does not fail after onSaveInstanceState, but the dialog may then be
	 * missing when state is restored.
	 */
	public static void showShareDocTypeGuideDlg(FragmentManager fm)
	{
		ShareDocTypeGuideDialogFragment dlg
			= new ShareDocTypeGuideDialogFragment();

		Bundle args = new Bundle();

		dlg.setArguments(args);

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(dlg, ShareDocTypeGuideDialogFragment.TAG);

		ft.commitAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs in onCreate because setStyle must be applied before the dialog is built.
		setStyle(STYLE_NO_TITLE, R.style.ThemeOverlay_AppCompat_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View view = inflater.inflate(
			R.layout.dialog_export_doc_guide, container, false);

		ViewPager viewPager
			= (ViewPager) view.findViewById(R.id.viewpager);
		mAdapter = new GuidePagerAdapter();

		viewPager.setAdapter(mAdapter);

		mCirclePageIndicator
			= (CirclePageIndicator) view.findViewById(R.id.vp_indicator);
		mCirclePageIndicator.setViewPager(viewPager);
		mCirclePageIndicator.setPageColor(getResources().getColor(R.color.theme_default_text));
		mCirclePageIndicator.setFillColor(getResources().getColor(R.color.theme_default_text_pressed));
		mCirclePageIndicator.setStrokeWidth(0);
		mCirclePageIndicator.setSnap(true);

		mViewPager = viewPager;
		// A limit of PAGE_COUNT (2) keeps both pages attached, so destroyItem is not reached
		// during ordinary swiping.
		mViewPager.setOffscreenPageLimit(PAGE_COUNT);

		return view;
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
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			int layoutId;

			if (position == 0)
				layoutId = R.layout.item_guide_export_docx_01;
			else if (position == 1)
				layoutId = R.layout.item_guide_export_docx_02;
			else
				throw new IndexOutOfBoundsException(
					"Unkown Archive guide page position: " + position);

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(layoutId, container, false);

			// Every page layout must contain btn_close; otherwise findViewById returns null and
			// the next call throws.
			ImageButton closeButton = (ImageButton) view.findViewById(R.id.btn_close);

			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismissAllowingStateLoss();
				}
			});

			// The PagerAdapter contract requires the page to be added to the container before its
			// key is returned.
			container.addView(view);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Reverses the addView above, using the view returned as the key.
			container.removeView((View) object);
		}
	}
}
