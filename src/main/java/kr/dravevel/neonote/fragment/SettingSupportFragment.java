/*
 * Shows the support settings screen, whose two rows open the terms URL and the privacy URL from
 * string resources in an outside browser. On attach it sends one screen-view hit to the analytics
 * tracker and sets the host activity's action bar up icon to btn_back_down. On detach it puts
 * ic_navigation_drawer back, so the host must be a BaseActivity or the casts throw
 * ClassCastException.
 */
package kr.dravevel.neonote.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;

public class SettingSupportFragment extends Fragment {
	
	public Tracker mTracker;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		NeoNoteApplication application = (NeoNoteApplication) getActivity().getApplication();
    	mTracker = NeoNoteApplication.getDefaultTracker();
    	// The screen name is set before the hit is built, so the hit is recorded under this
    	// class's simple name.
    	mTracker.setScreenName(SettingSupportFragment.class.getSimpleName());
    	mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    	
    	((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.btn_back_down);		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		((BaseActivity) getActivity()).setActionBarUpButton(R.drawable.ic_navigation_drawer);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.view_setting_support, container, false);
		
		init(rootView);
		
		return rootView;
	}
	
	/**
	 * Both rows share one listener, which picks the URL by the clicked view's id.
	 */
	private void init(View view) {
		view.findViewById(R.id.setting_legal).setOnClickListener(mClickListener);
		view.findViewById(R.id.setting_policies).setOnClickListener(mClickListener);
	}
	
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ids other than the two cases fall through and do nothing.
			switch(v.getId()) {
			case R.id.setting_legal:
				openWebBrowser(getString(R.string.accept_dialog_agree_url));
				break;
				
			case R.id.setting_policies:
				openWebBrowser(getString(R.string.accept_dialog_privacy_url));
				break;
			}
		}
		
	};
	
	private void openWebBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Start an activity only if one can handle the intent
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
		    // Without the resolve check, startActivity would throw ActivityNotFoundException when
		    // no app handles the URL; here the click is silently ignored.
		    startActivity(intent);
		}
	}
}
