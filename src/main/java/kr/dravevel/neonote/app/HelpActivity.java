/*
 * Shows the app's help page, whose address comes from a string resource, in a WebView whose cache
 * is cleared and bypassed, so the page is fetched again on each open. Any link ending in ".pdf" is
 * not opened in the view. It is instead passed to the system DownloadManager, which saves it to
 * the public Downloads folder and posts a notification when the download completes. While a page
 * loads, the WebView is hidden behind a progress container that fades in, then fades out when
 * loading ends. The WebView is destroyed together with the activity.
 */
package kr.dravevel.neonote.app;

import android.app.DownloadManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;

public class HelpActivity extends BaseActivity {

	WebView 				  webview;
	boolean 				  mProgressShown = false;
	View 					  mProgressContainer;
	DownloadManager 		  downloadManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(HelpActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setBackgroundResource(R.color.theme_default_common_bg);
		setEnableActionBarPadding(true);

        setContentView(R.layout.view_setting_help);

        mProgressContainer = findViewById(R.id.set_help_progressContainer);
        webview = (WebView) findViewById(R.id.set_help_webview);
        webview.setWebViewClient(new WebClient());
        // Clearing the stored cache and setting LOAD_NO_CACHE together make the help content come
        // from the network rather than from an earlier visit.
        webview.clearCache(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        webview.setBackgroundColor(Color.TRANSPARENT);
        String url = getResources().getString(R.string.set_help_uri);
		webview.loadUrl(url);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webview != null) {
            webview.destroy();
        }
    }
	
	private void setProgressShown(boolean shown) {
        // Skips a repeated state so that the fade animation does not restart on back-to-back
        // callbacks.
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
	
	class WebClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only links ending in ".pdf" are diverted to a download; all other links load in the
			// WebView as usual.
			if (url.endsWith(".pdf")) {
				// The fallback name is kept when splitting on "/" yields two parts or fewer.
				String fileName = "app_guide_book.pdf";
			
				String[] array = url.split("/");
				if (array.length > 2) fileName = array[array.length - 1];
			
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.allowScanningByMediaScanner();
            	// The download notification stays visible while the file downloads and after it
            	// completes.
            	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            	request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            	DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            	dm.enqueue(request);
			}
            // Returning true tells the WebView the link was handled here, so it does not try to
            // render the PDF. Returning false lets ordinary pages load.
            return url.endsWith(".pdf");
		}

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
