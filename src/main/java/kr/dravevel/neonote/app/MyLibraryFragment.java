/*
 * Hosts a notebook archive list and a page carousel as child fragments inside a sliding-up panel,
 * and keeps the panel still except when code moves it. Sliding is switched on just before a
 * programmatic expand or collapse, and switched off again in the collapsed and expanded callbacks,
 * so the user cannot drag the panel. The panel is expanded by expandPanel or a back press. It is
 * collapsed by the switch broadcast, which is received only between onStart and onStop. Children
 * reach the panel through a SlidingUpPanelDelegator handed to them in onActivityCreated.
 */
package kr.dravevel.neonote.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.widget.SlidingUpPanelLayout;
import kr.dravevel.sdk.util.NLog;

public class MyLibraryFragment extends Fragment implements BaseActivity.OnBackPressedListener
{
	/**
	 * Both children are created in onCreate, before the view exists, and placed into their frames
	 * in onActivityCreated.
	 */
	private PageCarouselFragment mNoteListFragment = null;
	private NotebookArchivesFragment mArchiveFragment = null;

	private SlidingUpPanelLayout mSlidingPanel;
	
	/**
	 * Registers this fragment for back presses only when the host is a BaseActivity; with any
	 * other host the cast failure is printed and no listener is added.
	 */
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		NLog.d("MyLibrary onAttatch");
		try {
			((BaseActivity)activity).addOnBackPressedListener(this);
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
	}
	
	/**
	 * Mirrors onAttach: a host that is not a BaseActivity only prints the cast failure.
	 */
	@Override
	public void onDetach() 
	{
		try {
			((BaseActivity)getActivity()).removeOnBackPressedListener(this);
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
		super.onDetach();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NLog.d("MyLibrary onCreate");
		
		mNoteListFragment = new PageCarouselFragment();
		mArchiveFragment = new NotebookArchivesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		NLog.d("MyLibrary onCreateView");
		View newView = inflater.inflate(R.layout.fragment_mylibrary, container, false);
		
		mSlidingPanel = (SlidingUpPanelLayout) newView.findViewById(R.id.sliding_panel);
		View dragView = newView.findViewById(R.id.carousel_drag_view);
		mSlidingPanel.setDragView(dragView);
		// The panel starts with user sliding disabled; the listener below disables it again after
		// each programmatic move finishes.
		mSlidingPanel.setOverlayed(true); 
		mSlidingPanel.setEnableDragViewTouchEvents(true);
		mSlidingPanel.setSlidingEnabled(false);
		mSlidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) 
			{
				// The action bar hides while the panel is less than halfway open and shows again
				// from 0.5 upward, e.g. offset 0.3 hides it and 0.7 shows it; the isShowing checks
				// avoid repeating the call on every slide event.
				if (slideOffset < 0.5f) {
					if (getActivity().getActionBar().isShowing()) 
						getActivity().getActionBar().hide();
				} else {
					if (getActivity().getActionBar().isShowing() == false) 
						getActivity().getActionBar().show();
				}
			}

			@Override
			public void onPanelCollapsed(View panel) 
			{	
				mSlidingPanel.setSlidingEnabled(false);
				mSlidingPanel.setEnableDragViewTouchEvents(false);
			}

			@Override
			public void onPanelExpanded(View panel) 
			{
				mSlidingPanel.setSlidingEnabled(false);
				mSlidingPanel.setEnableDragViewTouchEvents(false);
			}

			@Override
			public void onPanelAnchored(View panel) 
			{
			}

			@Override
			public void onPanelHidden(View panel) 
			{
				
			}
		});
		
		return newView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		NLog.d("MyLibrary onActivityCreated");
		
		// Uses the child fragment manager so both fragments live inside this fragment's layout;
		// commitAllowingStateLoss lets the commit go through even after state has been saved.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.archive_contents_frame, mArchiveFragment);
		ft.replace(R.id.notebook_contents_frame, mNoteListFragment);
		ft.commitAllowingStateLoss();
		
		// Each child that implements ISlidingLayoutChild gets its own delegator, which reads
		// mSlidingPanel at call time, so it returns the panel of the current view.
		if (mNoteListFragment instanceof ISlidingLayoutChild)
			((ISlidingLayoutChild)mNoteListFragment).setSlidingUpPanelDelegator(new SlidingUpPanelDelegator());
		
		if (mArchiveFragment instanceof ISlidingLayoutChild)
			((ISlidingLayoutChild)mArchiveFragment).setSlidingUpPanelDelegator(new SlidingUpPanelDelegator());
	}

	
	public class SlidingUpPanelDelegator
	{
		public SlidingUpPanelLayout getSlidingUpPanel() 
		{
			return mSlidingPanel;
		}
	}
	
	public interface ISlidingLayoutChild
	{
		public void setSlidingUpPanelDelegator(SlidingUpPanelDelegator sp);
	}
	
	/**
	 * Reports true when no view has been created yet, so callers treat a missing panel as already
	 * expanded.
	 */
	public boolean isPanelExpanded() {
		if (mSlidingPanel == null)
		{
			NLog.d(getClass().getSimpleName() + " / expandPanel : myLibrary mSlidingPanel==null" );
			return true;
		}
		
		return mSlidingPanel.isPanelExpanded();
	}
	
	public void expandPanel() {
		
		if (mSlidingPanel == null)
		{
			NLog.d(getClass().getSimpleName() + " / expandPanel : myLibrary mSlidingPanel==null" );
			return ;
		}
		
		// Enables sliding just before the expand; onPanelExpanded turns it off again.
		if (!mSlidingPanel.isPanelExpanded()) {
			mSlidingPanel.setSlidingEnabled(true);
			mSlidingPanel.expandPanel();
		}
	}
	
	/**
	 * 프래그먼트 교체 리시버
	 */
	private BroadcastReceiver mReceiverSwitchFragment = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("kr.dravevel.neonote.broadcast.action.switch_mylibrary".equals(action))
			{
				Log.i("test", "Switch Fragment!!");
				NLog.d("mReceiverSwitchFragment : myLibrary mSlidingPanel != null" + (mSlidingPanel != null) );
				// Only an expanded panel is collapsed; afterwards it is hidden when the archive
				// fragment is in edit mode and shown otherwise.
				if ( mSlidingPanel.isPanelExpanded() ) {
					mSlidingPanel.setSlidingEnabled(true);
					mSlidingPanel.collapsePanel();
					
					if ( mArchiveFragment.getEditMode() ) {
						mSlidingPanel.hidePanel();	
					} else {
						mSlidingPanel.showPanel();	
					}
				}
			}
		}
	};
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		NLog.d("MyLibrary onStart");
		
		// Registered on start and unregistered on stop, so switch broadcasts are ignored while the
		// fragment is stopped.
		IntentFilter intentFilter = new IntentFilter("kr.dravevel.neonote.broadcast.action.switch_mylibrary");
		getActivity().registerReceiver(mReceiverSwitchFragment, intentFilter);
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		NLog.d("MyLibrary onStop");
		
		getActivity().unregisterReceiver(mReceiverSwitchFragment);
	}

	@Override
	public boolean doBackPressed() 
	{	
		NLog.d("doBackPRessed : myLibrary mSlidingPanel != null" + (mSlidingPanel != null) );
		// Handles the press only when this fragment is resumed, visible to the user and its panel
		// is not expanded, returning expandPanel's result; otherwise it returns false.
		if ( isResumed() ) {				
			if ( !mSlidingPanel.isPanelExpanded() && getUserVisibleHint() ) {
				mSlidingPanel.setSlidingEnabled(true);
				return mSlidingPanel.expandPanel();
			}
		}
		return false;
	}
}
