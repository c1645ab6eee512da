/*
 * Shows the support web page named by a string resource in a WebView and lets that page call back
 * into the app. WebClient keeps links on the support host inside the view, hands other links and
 * market detail links to other apps through ACTION_VIEW, and drives the progress overlay through
 * setProgressShown as pages start and finish. NativeCall is exposed to page script as nativeCall.
 * It answers version requests by calling the page's responseVersion function, and it can close
 * this screen after broadcasting a menu request.
 */
package kr.dravevel.neonote.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class SupportActivity extends BaseActivity {
    /**
     * Set to this in onCreate so the NativeCall callbacks can send broadcasts, finish the screen,
     * build dialogs and read preferences through it.
     */
    private Activity mActivity=null;
    private WebView webview;
    private View mProgressContainer;

    /**
     * Holds the last state given to setProgressShown, so repeated page events do not restart the
     * same fade animation.
     */
    private boolean mProgressShown = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        NeoNoteApplication application = (NeoNoteApplication) getApplication();
        mTracker = NeoNoteApplication.getDefaultTracker();

        mTracker.setScreenName(SupportActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mActivity = this;

        setEnableActionBarPadding( true );

        setContentView( R.layout.activity_notice );
        setBackgroundColor( 0xFF969696 );

        mProgressContainer = findViewById( R.id.progressContainer );
        webview = (WebView) findViewById( R.id.webview );
        webview.setBackgroundColor( Color.WHITE );
        // WebClient is installed before the first loadUrl, so the first page's start and finish
        // events already drive the progress overlay.
        webview.setWebViewClient( new WebClient() );

        webview.clearSslPreferences();
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        // Page script reaches the NativeCall methods under the global name nativeCall; this only
        // works because JavaScript is enabled on the line above.
        webview.addJavascriptInterface(new NativeCall(), "nativeCall");

        String url = getResources().getString( R.string.menu_support_url );
        webview.loadUrl( url );
    }

    @Override
    protected void onPause() {
        // Hides any soft keyboard opened for a page field before pausing. With no focused view
        // there is no window token, so nothing is hidden.
        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        View focus = getCurrentFocus();
        if( focus != null ) {
            imm.hideSoftInputFromWindow( focus.getWindowToken(), 0 );
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(webview != null) {
            webview.destroy();
        }
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );

        // A new intent for this running screen reloads the support start page, replacing whatever
        // page was shown.
        String url = getResources().getString( R.string.menu_support_url );
        webview.loadUrl( url );
    }

    private void setProgressShown( boolean shown ) {
        // The early return skips the animation when the state is unchanged, for example two page
        // starts in a row without a finish.
        if( mProgressShown == shown ) {
            return;
        } else {
            mProgressShown = shown;
        }

        if( shown ) {
            Animation fadeIn = AnimationUtils.loadAnimation( this, android.R.anim.fade_in );
            mProgressContainer.startAnimation( fadeIn );
            mProgressContainer.setVisibility( View.VISIBLE );
        } else {
            Animation fadeOut = AnimationUtils.loadAnimation( this, android.R.anim.fade_out );
            mProgressContainer.startAnimation( fadeOut );
            mProgressContainer.setVisibility( View.GONE );
        }
    }


    /**
     * Routes every navigation itself and toggles the progress overlay around page loads.
     */
    public class WebClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
            String url = request.getUrl().toString();
            NLog.d( "WebClient url=" + url );

            // This overload is only called from API 24 on, so the check always passes here and the
            // routing matches the older overload below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if( !url.startsWith("http://market.android.com/details?id=") ) {
                    if( isSupportPage( url ) ) {
                        view.loadUrl( url );
                    } else {
                        openExternal( url );
                    }
                } else {
                    Intent intent = new Intent( Intent.ACTION_VIEW );
                    intent.setData( Uri.parse( url ) );
                    startActivity( intent );
                }
            }

            // Returning true stops the WebView from loading the URL by itself. Support pages are
            // loaded explicitly above, so each navigation is handled once.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            NLog.d( "WebClient url=" + url );

            if( !url.startsWith("http://market.android.com/details?id=") ) {
                if( isSupportPage( url ) ) {
                    view.loadUrl( url );
                } else {
                    openExternal( url );
                }
                return true;
            }
            else
            {
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.setData( Uri.parse( url ) );
                startActivity( intent );
                return true;
            }
        }

        /**
         * Matches hosts case-insensitively against the support URL's host and allows only http and
         * https. For example, HTTPS on the same host in upper case passes, an ftp link on that
         * host fails, and a mailto link has no host, so it fails too.
         */
        private boolean isSupportPage( String url ) {
            Uri base = Uri.parse( getResources().getString( R.string.menu_support_url ) );
            Uri target = Uri.parse( url );
            String scheme = target.getScheme();
            return base.getHost() != null && base.getHost().equalsIgnoreCase( target.getHost() )
                    && ( "https".equalsIgnoreCase( scheme ) || "http".equalsIgnoreCase( scheme ) );
        }

        /**
         * Hands the URL to whichever app handles ACTION_VIEW. If no app can open it, the exception
         * is only logged and the click does nothing.
         */
        private void openExternal( String url ) {
            try {
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.setData( Uri.parse( url ) );
                startActivity( intent );
            } catch( ActivityNotFoundException e ) {
                NLog.d( "WebClient no activity for url = " + url );
            }
        }

        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            NLog.d( "WebClient onPageStarted. url = " + url );
            super.onPageStarted( view, url, favicon );
            // Shows the overlay for each page load. This includes support pages that the link
            // handler loads into the view.
            setProgressShown( true );
        }

        @Override
        public void onPageFinished( WebView view, String url ) {
            NLog.d( "WebClient onPageFinished. url = " + url );
            super.onPageFinished( view, url );
            // Hides the overlay again; onReceivedError below leaves this to the finish event.
            setProgressShown( false );
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            NLog.d( "WebClient onReceivedError. error code = " + error.getErrorCode() +
                    ", description = " + error.getDescription() );
            super.onReceivedError(view, request, error);
        }

    }


    class NativeCall {
        // Escapes a value for use inside a single-quoted JavaScript string literal
        private String escapeJs( String value ) {
            if( value == null ) {
                return null;
            }
            // Backslashes are doubled before quotes are escaped, so the backslash added before a
            // quote is not doubled again. For example, a\b'c becomes a\\b\'c. A null value stays
            // null, and string concatenation turns it into the text null.
            return value.replace( "\\", "\\\\" ).replace( "'", "\\'" );
        }

        @JavascriptInterface
        public void requestVersion() {
            // The WebView must be used from the main thread, so the lookup and the loadUrl reply
            // run in a posted Runnable.
            webview.post(new Runnable() {
                @Override
                public void run() {
                    // "-1" is what the page receives when the package lookup fails. The firmware
                    // value is "-1" when no pen is stored, and the device name is empty when no
                    // pen is connected.
                    String AppVersion = "-1";
                    try{
                        AppVersion =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    }catch(PackageManager.NameNotFoundException e){
                        e.printStackTrace();
                    }

                    String firmWareVersion = "-1";
                    String deviceName = "";
                    PenInfo penInfo = NoteStore.Pens.getPenInfo(getContentResolver());
                    if( penInfo != null ) {
                        // The firmware version is read from preferences, keyed by the stored pen's
                        // MAC address. It is not read from the pen itself.
                        firmWareVersion = PrefHelper.getInstance(mActivity).getPenFWVersion(penInfo.macAddress);
                    }
                    if(ServiceBindingHelper.isDeviceConnected())
                    {
                        deviceName = ServiceBindingHelper.getConnectedDeviceName();
                    }

                    NLog.d("NoticeActivity JavascriptInterface requestVersion Appversion=" + AppVersion+";firmWareVersion="+firmWareVersion+";deviceName="+deviceName);
                    // Returns the three values by calling the page's responseVersion function with
                    // three single-quoted strings, each escaped so that a quote in a value cannot
                    // end the literal early.
                    webview.loadUrl("javascript:responseVersion('" + escapeJs(AppVersion) + "', '" + escapeJs(firmWareVersion) + "', '" + escapeJs(deviceName) + "')");
                }

            });
        }

        @JavascriptInterface
        public void goFirmwareUpdate() {
            NLog.d("NoticeActivity JavascriptInterface goFirmwareUpdate ");
            // With a pen connected, it broadcasts the go-menu action with extra value 2 and closes
            // this screen. Otherwise it only shows an informational dialog.
            if( ServiceBindingHelper.isDeviceConnected() ) {
                Intent openMenuIntent = new Intent("kr.dravevel.neonote.broadcast.action.push_go_menu");
                openMenuIntent.putExtra("kr.dravevel.neonote.broadcast.extra.push_gomenu", 2);
                mActivity.sendBroadcast(openMenuIntent);

                // The finishing check avoids a second finish if the page calls this twice.
                if (!mActivity.isFinishing()) {
                    mActivity.finish();
                }
            }
            else mActivity.runOnUiThread(new Runnable() { @Override public void run()
            {
                // Dialog :: 전자펜이 연결되지 않음.!!
                AlertDialog dialog;
                AlertDialog.Builder ab = new AlertDialog.Builder( mActivity );

                ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                ab.setTitle(R.string.noti_firmwareupdate_dialog_title);
                ab.setMessage(R.string.noti_firmwareupdate_dialog_msg);

                dialog = ab.create();
                // The transparent window background leaves only the dialog's own content drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                dialog.show();
            }});
        }

        @JavascriptInterface
        public void goUrl( String url ) {
            // Opens any URL the page passes with ACTION_VIEW. Unlike openExternal, this path has
            // no handling for a missing target app.
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setData( Uri.parse( url ) );
            startActivity( intent );
        }
    }
}
