/*
 * Walks the user through a terms step and then a permission step, each backed by its own
 * preference flag. onCreateView picks the starting step from those flags, and the agree checkbox
 * gates the Next button. Next clears the terms flag and switches to the permission step. OK clears
 * the permission flag and dismisses. Matched phrases in the info message are turned into links to
 * fixed URLs.
 */
package kr.dravevel.neonote.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;

public class NeoNoteAcceptDialogFragment  extends DialogFragment {
    public static final String TAG = "neonote_accept_dialog_fragment";

    private RelativeLayout agree_terms_layout;
    private RelativeLayout agree_permission_layout;

    private CheckBox agree_checkbox;
    private TextView agree_info_msg;

    private Button next_btn;
    private Button ok_btn;

    private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            switch(v.getId()){
                case R.id.agree_checkbox:{
                    // Next follows the checkbox, so unticking the box disables the button again.
                    next_btn.setEnabled(isChecked);
                    break;
                }
            }
        }
    };

    /**
     * Returning an empty string makes Linkify build each link as the base URL alone. Every match
     * of a pattern therefore opens the same page, rather than a URL derived from the matched text.
     */
    private Linkify.TransformFilter mTransformFilter = new Linkify.TransformFilter() {
        @Override
        public String transformUrl(Matcher matcher, String s) {
            return "";
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.dialog_neonote_accept, container, false);

        agree_terms_layout = (RelativeLayout) v.findViewById(R.id.agree_terms_layout);
        agree_permission_layout = (RelativeLayout) v.findViewById(R.id.agree_permission_layout);
        agree_checkbox = (CheckBox) v.findViewById(R.id.agree_checkbox);
        agree_checkbox.setOnCheckedChangeListener(mOnCheckChangeListener);
        agree_info_msg = (TextView) v.findViewById(R.id.agree_info_msg);

        // Both patterns and their target URLs come from string resources, so the linked phrases
        // can differ per locale.
        Pattern agree = Pattern.compile(getString(R.string.accept_dialog_agree_pattern));
        Pattern privacy = Pattern.compile(getString(R.string.accept_dialog_privacy_pattern));

        Linkify.addLinks(agree_info_msg, agree, getString(R.string.accept_dialog_agree_url), null, mTransformFilter);
        Linkify.addLinks(agree_info_msg, privacy, getString(R.string.accept_dialog_privacy_url), null, mTransformFilter);

        next_btn = (Button) v.findViewById(R.id.btn_bottom_next);
        ok_btn = (Button) v.findViewById(R.id.btn_bottom_ok);

        next_btn.setOnClickListener((nextBtnClickListener) -> {
            // The terms flag is cleared on Next, before the permission step is accepted, so
            // reopening the dialog later starts straight at the permission step.
            PrefHelper.getInstance(getActivity()).setShowNeoNoteGDPRAcceptDialog(false);
            showPermissionLayout();
        });

        ok_btn.setOnClickListener((okBtnClickListener) -> {
            PrefHelper.getInstance(getActivity()).setShowNeoNotePermissionAcceptDialog(false);
            // Dismissing with state loss allowed avoids an IllegalStateException if the host has
            // already saved its state.
            dismissAllowingStateLoss();
        });

        // When neither flag is set, both layouts keep the visibility given in the layout file.
        if(PrefHelper.getInstance(getActivity()).getShowNeoNoteGDPRAcceptDialog()){
            showTermsLayout();
        }
        else if(PrefHelper.getInstance(getActivity()).getShowNeoNotePermissionAcceptDialog()){
            showPermissionLayout();
        }

        return v;
    }

    /**
     * Each helper shows one step and hides the other, so exactly one step is visible after either
     * call.
     */
    private void showTermsLayout(){
        agree_terms_layout.setVisibility(View.VISIBLE);
        agree_permission_layout.setVisibility(View.GONE);
    }

    private void showPermissionLayout(){
        agree_terms_layout.setVisibility(View.GONE);
        agree_permission_layout.setVisibility(View.VISIBLE);
    }
}
