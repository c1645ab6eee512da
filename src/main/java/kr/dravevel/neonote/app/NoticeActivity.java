/*
 * Shows a notice web page in a WebView: the notice list, or a single notice when the launching
 * intent carries a notice number, reloading whenever a new intent arrives. The WebClient routes
 * links, sending market links to an external ACTION_VIEW intent and loading all others in place,
 * while page start and finish toggle a fading progress overlay. A JavaScript bridge named
 * "nativeCall" lets the page ask for app, pen firmware and device details, which are answered by
 * calling responseVersion in the page. The bridge also lets the page request the firmware update
 * menu or open http/https links externally. Creating the activity also stores today's date as the
 * last-article date and refreshes the drawer's notice items.
 */
package kr.dravevel.neonote.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

@SuppressWarnings("deprecation")
public class NoticeActivity extends BaseActivity {
    /**
     * Created in onCreate and destroyed in onDestroy; NativeCall also uses it to post work and to
     * send answers back to the page.
     */
    private WebView webview;
    /**
     * Tracks the overlay's current state so setProgressShown can ignore a repeated call, such as
     * several onPageStarted calls during redirects, without replaying the fade.
     */
    private boolean mProgressShown = false;
    private View mProgressContainer;

    /**
     * Holds this activity so the anonymous Runnables and NativeCall can use it as a Context,
     * finish it or run work on its UI thread.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //gathering statistics for a screen
        NeoNoteApplication application = (NeoNoteApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(NoticeActivity.class.getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mActivity = this;
        setEnableActionBarPadding(true);
        setContentView(R.layout.activity_notice);

        int color = 0xff969696;
        setBackgroundColor(color);

        mProgressContainer = (View) findViewById(R.id.progressContainer);
        webview = (WebView) findViewById(R.id.webview);
        webview.setBackgroundColor(Color.WHITE);
        webview.setWebViewClient(new WebClient());
        webview.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach NativeCall as the global object nativeCall, and can call only its
        // @JavascriptInterface methods.
        webview.addJavascriptInterface(new NativeCall(), "nativeCall");

        String urlNotice = getResources().getString(R.string.nts_notice_uri);

        // A missing extra yields -1 and selects the list page; any value of 0 or more selects the
        // detail page, so a value of 12 appends "12" to the detail URI.
        int noticeNum = getIntent().getIntExtra("kr.dravevel.neonote.broadcast.extra.push_notinumber", -1);
        String urlAuto;
        if (noticeNum > -1) {
            urlAuto = getResources().getString(R.string.nts_notice_detail_uri) + noticeNum;
        } else {
            urlAuto = urlNotice;
        }

        webview.loadUrl(urlAuto);

        // Marks notices as read from today on every creation, whether the list or a single notice
        // is shown.
        writeLastArticle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroying the WebView releases its native resources once the activity is gone.
        if (webview != null) {
            webview.destroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String urlNotice = getResources().getString(R.string.nts_notice_uri);

        // Reads the extra from the new intent rather than getIntent(), so the choice between list
        // and detail page follows the latest launch.
        int noticeNum = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.push_notinumber", -1);
        String urlAuto;
        if (noticeNum > -1) {
            urlAuto = getResources().getString(R.string.nts_notice_detail_uri) + noticeNum;
        } else {
            urlAuto = urlNotice;
        }

        webview.loadUrl(urlAuto);
    }

    public class WebClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every branch returns true, so the WebView never navigates on its own. Market links
            // leave the app; other URLs are reloaded here through view.loadUrl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = request.getUrl().toString();

                String marketLink = "http://market.android.com/details?id=";
                if (url.startsWith(marketLink)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    view.loadUrl(url);
                }
            }

            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String marketLink = "http://market.android.com/details?id=";
            if (url.startsWith(marketLink)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else {
                view.loadUrl(url);
                NLog.d("WebClient url=" + url);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setProgressShown(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setProgressShown(false);
        }
    }

    /**
     * Starts the fade animation before changing visibility, so the container fades in as it
     * appears and fades out as it is hidden.
     */
    private void setProgressShown(boolean shown) {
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
     * WebView calls these methods on a thread other than the UI thread. Anything that touches
     * views or the WebView is therefore posted or run on the UI thread.
     */
    class NativeCall {
        @JavascriptInterface
        public void requestVersion() {
            webview.post(new Runnable() {
                @Override
                public void run() {
                    // "-1" is what the page receives when the package lookup fails or no pen is
                    // connected.
                    String appVersion = "-1";
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        appVersion = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Firmware Get
                    String firmWareVersion = "-1";
                    if (ServiceBindingHelper.isDeviceConnected()) {
                        PenInfo penInfo = NoteStore.Pens.getPenInfo(getContentResolver());
                        if (penInfo != null) {
                            // Uses the stored firmware version for the pen's MAC address from
                            // PrefHelper; it is not queried from the pen here.
                            firmWareVersion = PrefHelper.getInstance(mActivity).getPenFWVersion(penInfo.macAddress);
                        }
                    }

                    // Get Device Info
                    String connectedDeviceName = "";
                    int connectedDeviceProtocolVer = 0;
                    if (ServiceBindingHelper.isDeviceConnected()) {
                        connectedDeviceName = ServiceBindingHelper.getConnectedDeviceName();
                        connectedDeviceProtocolVer = ServiceBindingHelper.getConnectedDeviceProtocolVer();
                    }

                    NLog.d("NoticeActivity JavascriptInterface requestVersion Appversion=" + appVersion + ";firmWareVersion=" + firmWareVersion + ";deviceName=" + connectedDeviceName);

                    // Only protocol version 2 sends the device name as a third argument. Any other
                    // value, including 0 when no device is connected, sends only two arguments.
                    if (connectedDeviceProtocolVer == 2) {
                        webview.loadUrl("javascript:responseVersion('" + appVersion + "', '" + firmWareVersion + "', '" + connectedDeviceName + "')");
                    } else {
                        webview.loadUrl("javascript:responseVersion('" + appVersion + "', '" + firmWareVersion + "')");
                    }
                }
            });
        }

        @JavascriptInterface
        public void goFirmwareUpdate() {
            NLog.d("NoticeActivity JavascriptInterface goFirmwareUpdate ");

            // When a pen is connected, it broadcasts a go-to-menu request with value 2 and closes
            // this screen; otherwise it shows an informational dialog on the UI thread.
            if (ServiceBindingHelper.isDeviceConnected()) {
                Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.push_go_menu");
                intent.putExtra("kr.dravevel.neonote.broadcast.extra.push_gomenu", 2);
                mActivity.sendBroadcast(intent);

                if (!mActivity.isFinishing()) {
                    mActivity.finish();
                }
            } else mActivity.runOnUiThread(new Runnable() { @Override public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle(R.string.noti_firmwareupdate_dialog_title);
                builder.setMessage(R.string.noti_firmwareupdate_dialog_msg);

                AlertDialog dialog = builder.create();
                // ColorDrawable(0) is fully transparent, so the dialog window draws no default
                // background behind its content.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.show();
            }});
        }

        @JavascriptInterface
        public void goUrl(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Opens only http and https links. Other schemes and relative strings with a null
            // scheme return without starting anything.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            startActivity(intent);
        }
    }

    /**
     * Today's date formatted as yyyyMMdd parses to an eight-digit integer that grows with the
     * date. Locale.US keeps the digits ASCII so Integer.parseInt succeeds.
     */
    public void writeLastArticle(){
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        Date day = new Date();
        String nowData = dataFormat.format(day);

        PrefHelper.getInstance(getApplicationContext()).setLastArticleDate(Integer.parseInt(nowData));

        // Refreshes each notice item in the drawer so it reflects the newly stored date.
        for (int i=0; i<DrawerMenu.getMenuItemCount(); i++) {
            DrawerMenu.Item item = DrawerMenu.getMenuItem(i);
            if (item instanceof DrawerMenu.NoticeMenuItem) {
                DrawerMenu.NoticeMenuItem notice = (DrawerMenu.NoticeMenuItem) item;
                notice.refresh();
            }
        }
    }
}
