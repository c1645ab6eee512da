/*
 * Shows the notice list page in a WebView inside a support fragment, reusing the activity_notice
 * layout. Links the page follows are handed to external apps through ACTION_VIEW. While a page
 * loads, the WebView is hidden and a fading progress overlay is shown. onDestroy stops and
 * destroys the WebView.
 */
package kr.dravevel.neonote.app;

import android.content.ActivityNotFoundException;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.dravevel.neonote.R;

public class NoticeFragment extends Fragment {
    /**
     * Package-private so the inner WebClient can hide and show it during loads.
     */
    WebView webview;
    boolean mProgressShown = false;
    View mProgressContainer;

    class WebClient extends WebViewClient {
        /**
         * Always returns true, so the WebView never follows a link itself. If no app can handle
         * the link, the exception is swallowed and nothing happens.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app can handle this link
            }

            return true;               //keep webview -> true : external browser
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setProgressShown(true);

            // Hides the WebView until onPageFinished shows it again, so a partly loaded page is
            // never visible behind the overlay.
            webview.setVisibility(View.GONE);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setProgressShown(false);

            webview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The animation is loaded with the container's own Context, so the fragment's host activity is
     * never needed.
     */
    private void setProgressShown(boolean shown) {
        if (mProgressShown == shown) {
            return;
        }

        mProgressShown = shown;
        if (shown) {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(mProgressContainer.getContext(), android.R.anim.fade_in));
            mProgressContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(mProgressContainer.getContext(), android.R.anim.fade_out));
            mProgressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_notice, container, false);

        mProgressContainer = v.findViewById(R.id.progressContainer);
        webview = (WebView) v.findViewById(R.id.webview);

        webview.setWebViewClient(new WebClient());
        // A transparent background lets the layout behind the WebView show through while the page
        // loads.
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.getSettings().setJavaScriptEnabled(true);

        String urlOrd = getResources().getString(R.string.nts_notice_uri);
        // Appends a trailing slash when it is missing, so ".../notice" becomes ".../notice/"; a
        // URI that already ends in "/" is left unchanged.
        if (!urlOrd.endsWith("/")) urlOrd += "/";

        webview.loadUrl(urlOrd);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops any pending load before destroying, then clears the field so a later onDestroy
        // call skips the block.
        if (webview != null) {
            webview.stopLoading();
            webview.destroy();
            webview = null;
        }
        super.onDestroy();
    }
}
