/*
 * Shows a two-step consent screen: first a licence page with two checkboxes, then a privacy policy
 * page with one. A single checked-change listener drives the whole flow. It moves to the policy
 * page once both licence boxes are ticked. When the policy box is ticked, it clears the
 * setShowMnoteGDPRAcceptDialog preference and dismisses itself.
 */
package kr.dravevel.neonote.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class MnoteAcceptDialogFragment extends DialogFragment {

    public static final String TAG = "mnote_accept_dialog_fragment";
    private WebView mWebView_leagal, mWebView_privacy;

    private LinearLayout     mLegalView;
    private LinearLayout     mPolicyView;

    private CheckBox mcb_legal01,mcb_legal02;
    private CheckBox mcb_policy01;

    private TextView mtv_policy01;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen translucent style without a title bar, set in onCreate so that it applies
        // before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v;
        v = inflater.inflate(R.layout.dialog_mnote_accept, container, false);
        mLegalView = (LinearLayout) v.findViewById(R.id.mnote_legal_view);
        mcb_legal01 = (CheckBox) v.findViewById(R.id.cb_legal01);
        mcb_legal02 = (CheckBox) v.findViewById(R.id.cb_legal02);
        mWebView_leagal = (WebView)v.findViewById(R.id.webview_legal);

        mPolicyView = (LinearLayout)v.findViewById(R.id.mnote_policy_view);
        mtv_policy01 = (TextView) v.findViewById(R.id.tv_policy01);
        mcb_policy01 = (CheckBox)v.findViewById(R.id.cb_policy01);
        mWebView_privacy = (WebView)v.findViewById(R.id.webview_policy);

        mcb_legal01.setOnCheckedChangeListener(mCheckChangeListener);
        mcb_legal02.setOnCheckedChangeListener(mCheckChangeListener);
        mcb_policy01.setOnCheckedChangeListener(mCheckChangeListener);

        // eula
        String urlText = "file:///android_asset/eula/" + getString(R.string.mnote_eula);
        WebSettings webViewSettings = mWebView_leagal.getSettings();
        // Loads a bundled asset whose file name comes from a string resource, so each locale can
        // point to its own document. The transparent background lets the translucent dialog theme
        // show through, and the privacy page below uses the same scheme.
        mWebView_leagal.setBackgroundColor(Color.TRANSPARENT);
        mWebView_leagal.loadUrl(urlText);

        // privacy policy
        String policyText = "file:///android_asset/privacy_policy/" + getString(R.string.mnote_gdpr_privacy_policy);
        WebSettings webViewSettings2 = mWebView_privacy.getSettings();
        mWebView_privacy.setBackgroundColor(Color.TRANSPARENT);
        mWebView_privacy.loadUrl(policyText);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unchecking is ignored, so the pages only move forward. Each tick rechecks the full condition
     * for its page instead of relying only on the box that changed.
     */
    CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            if(!isChecked){
                return;
            }
            switch(v.getId()){
                case R.id.cb_legal01:
                // Both licence boxes share this case. The page switches only when the two are
                // ticked together, in either order.
                case R.id.cb_legal02:{
                    if(mcb_legal01.isChecked() && mcb_legal02.isChecked()){
                        mLegalView.setVisibility(View.GONE);
                        mPolicyView.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case R.id.cb_policy01:{
                    if(mcb_policy01.isChecked()){
                        // The preference is written before dismissal. dismissAllowingStateLoss
                        // avoids the IllegalStateException that a plain dismiss would raise once
                        // the host has saved its state.
                        PrefHelper.getInstance(getActivity()).setShowMnoteGDPRAcceptDialog(false);
                        dismissAllowingStateLoss();
                    }
                }
                break;
                default:{
                    // Logs checkbox ids that the cases above do not handle.
                    NLog.d("MnoteAcceptDialogFragment", "Unknown Checkbox checked.");
                }
                break;
            }
        }
    };

}
