/*
 * Shows the help page, whose URL comes from a string resource, in a WebView, with a fading
 * progress view while a page loads. init sets up the WebView with zoom, JavaScript and wide
 * viewport, then loads the URL. WebClient hides the WebView and shows the progress view when a
 * page starts, and reverses that when it finishes. Links tapped inside the page are handed to
 * another app instead of loading in place.
 */
package kr.dravevel.neonote.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.dravevel.neonote.R;

/**
 * 도움말 설정 페이지
 */
public class SettingHelpFragment extends Fragment {

    View mProgressContainer;
    WebView webview;
    /**
     * Tracks the current progress state so that repeated start or finish callbacks don't replay
     * the fade animation.
     */
    boolean mProgressShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_setting_help, container, false);

        init(v);
        return v;
    }

    private void init(View v) {
        mProgressContainer = v.findViewById(R.id.set_help_progressContainer);
        webview = (WebView) v.findViewById(R.id.set_help_webview);
        webview.setWebViewClient(new WebClient());
        webview.setVerticalScrollBarEnabled(true);
        webview.setHorizontalScrollBarEnabled(true);
        webview.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webview.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);

        String url = getResources().getString(R.string.set_help_uri);
        // A trailing slash is added when missing, so a value ending in "help" becomes "help/".
        if (!url.endsWith("/")) {
            url += "/";
        }
        webview.loadUrl(url);
    }

    private void setProgressShown(boolean shown) {
        // No change means no animation, which keeps the fade from restarting on repeated calls.
        if (mProgressShown == shown) {
            return;
        }

        mProgressShown = shown;
        if (shown) {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mProgressContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            mProgressContainer.setVisibility(View.GONE);
        }
    }

    class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setProgressShown(true);

            // The WebView stays hidden until onPageFinished, so a half-loaded page is never shown
            // behind the progress view.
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
