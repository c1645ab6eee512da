/*
 * Shows the legal agreement page in a WebView. When its view is created it reports a screen view
 * to the application's analytics tracker, inflates the layout and loads the URL held in a string
 * resource.
 */
package kr.dravevel.neonote.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;

public class SettingLegalFragment extends Fragment
{

    public Tracker mTracker;

	WebView mWebView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // The cast requires the app's Application object to be a NeoNoteApplication, which
        // supplies the shared tracker.
        NeoNoteApplication application = (NeoNoteApplication)getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(SettingLegalFragment.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		View view = inflater.inflate(R.layout.view_setting_legal, container, false);
		init(view);
		return view;
	}
	
	private void init(View view)
	{	
		String url = getString(R.string.accept_dialog_agree_url);

	    mWebView = (WebView) view.findViewById(R.id.webview);
	    mWebView.getSettings();
	    // A fully transparent ARGB value, so the layout's own background shows behind the page.
	    mWebView.setBackgroundColor(0x00000000);
	    
	    mWebView.loadUrl(url);
	}

}
