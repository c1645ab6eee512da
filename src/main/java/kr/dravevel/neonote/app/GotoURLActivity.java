/*
 * Shows a web page whose address comes from the launching intent's "URL_adress" extra, in a
 * WebView with JavaScript enabled and a transparent background. Before loading, an address with no
 * path, query or fragment gets a trailing slash. While each page loads, the inner client hides the
 * WebView and fades in a progress container. When the page finishes, the container fades out and
 * the WebView shows again. The WebView is destroyed together with the activity.
 */
package kr.dravevel.neonote.app;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;

public class GotoURLActivity extends BaseActivity {
	WebView                			  webview;
	/**
	 * Mirrors the last state set through setProgressShown, so that repeated calls with the same
	 * state can be ignored.
	 */
	boolean 				  mProgressShown = false;
	View 					  mProgressContainer;
	DownloadManager 		  downloadManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(GotoURLActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setBackgroundResource(R.color.theme_default_common_bg);
		setEnableActionBarPadding(true);
		setContentView(R.layout.activity_goto_url);
		
		mProgressContainer = findViewById(R.id.gotoURL_progressContainer);
		webview            = (WebView) findViewById(R.id.gotoURL_webview);
		// With a client set, links open inside this WebView rather than in an outside browser, and
		// the load callbacks below drive the progress display.
		webview.setWebViewClient(new WebClient());
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		webview.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = webview.getSettings();
				    webSettings.setJavaScriptEnabled(true);
		
		Bundle bundle     = getIntent().getExtras();
		String url        = (String) bundle.get("URL_adress");
		Uri parsedUrl     = Uri.parse(url);
		// An address that is only a scheme and host gains a trailing slash, while one with a path,
		// a query such as ?a=1 or a fragment is left as it is.
		if(!url.endsWith("/") && TextUtils.isEmpty(parsedUrl.getPath()) && parsedUrl.getQuery() == null && parsedUrl.getFragment() == null) url = url + "/";
		webview.loadUrl(url);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards the case where the field was never assigned, so destroy is only called on a real
		// WebView.
		if (webview != null) {
			webview.destroy();
		}
	}

	private void setProgressShown(boolean shown) {
        // Returning early keeps the fade animation from restarting when the state does not change,
        // for example when onPageStarted fires twice in a row.
        if (mProgressShown == shown) {
            return;
        }
        mProgressShown = shown;
        if (shown) {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mProgressContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            mProgressContainer.setVisibility(View.GONE);
        }
    }
	
	/**
	 * The callbacks pair up around each load: start hides the page behind the progress container,
	 * and finish reveals it.
	 */
	class WebClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			setProgressShown(true);
			webview.setVisibility(View.GONE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setProgressShown(false);
			webview.setVisibility(View.VISIBLE);
		}
	}
}
