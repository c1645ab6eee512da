/*
 * Opens the address from the "weburl" extra in a full-screen WebView with JavaScript and DOM
 * storage on. It exposes a NativeCall object to the page as nativeCall. Through it, the page can
 * close the screen, broadcast push_go_menu to open a menu or a notification page, and request the
 * device locale, which is returned by calling responseLocale in the page. mActivity and webview
 * are set in onCreate and used by the NativeCall methods.
 */
package kr.dravevel.neonote.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.sdk.util.NLog;

public class PushWebviewActivity extends Activity
{
	public Tracker mTracker;

	private WebView webview;
	private Activity mActivity;
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtain the shared Tracker instance.
		NeoNoteApplication application = (NeoNoteApplication) getApplication();
		mTracker = NeoNoteApplication.getDefaultTracker();
		mTracker.setScreenName(PushWebviewActivity.class.getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		mActivity = PushWebviewActivity.this;
		webview = new WebView(this);
		String url = getIntent().getStringExtra("weburl");
		// 스킴이 없는 주소에는 http:// 를 붙인다.
		if(null != url && !url.toUpperCase().startsWith("HTTP://") && !url.toUpperCase().startsWith("HTTPS://"))
			url = "http://" + url;
		WebSettings ws = webview.getSettings();
		ws.setDefaultTextEncodingName("utf-8");
		ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
		ws.setUseWideViewPort(false);
		ws.setDatabaseEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setDomStorageEnabled(true);

		// The page is fetched from the network each time instead of from the cache.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

		ws.setBuiltInZoomControls(true);
		ws.setSupportMultipleWindows(false);

		
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onConsoleMessage(ConsoleMessage cmsg) {
				// Every level is logged the same way; returning true marks the message as handled.
				switch (cmsg.messageLevel()) {
				case TIP:
					NLog.d("line : " + cmsg.lineNumber() + ", src : " + cmsg.sourceId() + ", msg : " + cmsg.message());
					break;
				case LOG:
					NLog.d("line : " + cmsg.lineNumber() + ", src : " + cmsg.sourceId() + ", msg : " + cmsg.message());
					break;
				case DEBUG:
					NLog.d("line : " + cmsg.lineNumber() + ", src : " + cmsg.sourceId() + ", msg : " + cmsg.message());
					break;
				case ERROR:
					NLog.d("line : " + cmsg.lineNumber() + ", src : " + cmsg.sourceId() + ", msg : " + cmsg.message());
					break;
				case WARNING:
					NLog.d("line : " + cmsg.lineNumber() + ", src : " + cmsg.sourceId() + ", msg : " + cmsg.message());
					break;
				default:
					NLog.d("line : " + cmsg.lineNumber() + ", src : " + cmsg.sourceId() + ", msg : " + cmsg.message());
					break;
				}
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				super.onProgressChanged(view, newProgress);
			}
					
		});
		
		// Methods marked @JavascriptInterface become callable from page scripts, for example
		// nativeCall.close().
		webview.addJavascriptInterface(new NativeCall(), "nativeCall");
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webview.setWebViewClient(new WebViewClient());

		// -1 is MATCH_PARENT for both width and height.
		webview.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		setContentView(webview);
		if(null != url)
			webview.loadUrl(url);
	}
	
	class NativeCall{
		@JavascriptInterface
		public void close() {
			// The isFinishing check keeps a repeated call from the page from finishing twice.
			if(mActivity.isFinishing() == false)
				mActivity.finish();

		}
		
		@JavascriptInterface
		public void goMenu(final int gomenu) 
		{
			// Only 0 and 1 are accepted; any other value is ignored and the screen stays open.
			if(gomenu == 0 || gomenu == 1)
			{
				NLog.d("NativeCall goMenu =" + gomenu);
				Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.push_go_menu");
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.push_gomenu", gomenu);
				mActivity.sendBroadcast(intent);

				if(mActivity.isFinishing() == false)
					mActivity.finish();
			} 
		}
		
		@JavascriptInterface
		public void goNotipage(final int notiNumber) 
		{
			// The number must be positive; it is sent with menu value 1 so the receiver opens that
			// notification.
			if(notiNumber > 0)
			{
				NLog.d("NativeCall goNotipage =" + notiNumber);
				Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.push_go_menu");
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.push_gomenu", 1);
				intent.putExtra("kr.dravevel.neonote.broadcast.extra.push_notinumber", notiNumber);
				mActivity.sendBroadcast(intent);

				if(mActivity.isFinishing() == false)
					mActivity.finish();
			} 
		}
		
		@JavascriptInterface
		public void requestLocale() 
		{
			Locale sysLocale = getResources().getConfiguration().locale;
			// Yields for example "ko-KR"; an empty country gives a trailing dash such as "en-".
			final String responseCode = sysLocale.getLanguage() + "-" + sysLocale.getCountry();
			NLog.d("responseLocale = " + responseCode);
			// Interface methods run off the UI thread, so the WebView call is posted to its own
			// thread.
			webview.post(new Runnable() 
			{
				@Override
				public void run() {
					// The code is inserted between single quotes in a javascript: URL, which calls
					// the page's responseLocale function.
					webview.loadUrl("javascript:responseLocale('" + responseCode + "')");
										
				}
			});
					
		
		}

	}

}
