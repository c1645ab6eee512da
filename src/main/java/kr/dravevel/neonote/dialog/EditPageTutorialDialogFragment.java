/*
 * Shows a one-screen page-editing guide as a full-screen, translucent, untitled dialog. Tapping
 * the bottom view closes it; before closing, if the "never" checkbox is visible and checked,
 * PrefHelper records that the page guide should not be shown again. When the fragment is
 * destroyed, the activity, or else the target fragment, is notified through
 * OnGuideDlgDismissListener.
 */
package kr.dravevel.neonote.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.PrefHelper;

/**
 * 
 * 편집 모드 가이드를 보여주는 class
 * 
 */
public class EditPageTutorialDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "edit_page_tutorial_dialog_fragment";
    private TextView mBottomTextView;
    private CheckBox mCheckbox;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setStyle( STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View dialog = inflater.inflate( R.layout.dialog_edit_tutorial_page, container, false );

        // view pager 설정
        ViewPager viewPager = (ViewPager) dialog.findViewById( R.id.viewpager );

        mBottomTextView = (TextView) dialog.findViewById( R.id.bottom_view );
        mBottomTextView.setOnClickListener( this );

        // 체크박스
        mCheckbox = (CheckBox) dialog.findViewById(R.id.cb_never);

        return dialog;
    }

    @Override
    public void onClick( View v ) {
        if ( v.getId() == R.id.bottom_view ) {
            onBottomViewClick();
        }
    }

    private void onBottomViewClick() {
        // Nothing in this class changes the checkbox's visibility, so whether it counts depends on
        // the inflated layout.
        if (mCheckbox.getVisibility() == View.VISIBLE) {

            if ( mCheckbox.isChecked() ) {
                PrefHelper.getInstance(getActivity()).setShowEditPageGuide(false);
            }
        }

        // The state-loss variant closes without throwing even if the host has already saved its
        // state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on any destruction, so the host is told even when the dialog goes away without a
        // tap.
        notifyDismiss();
    }

    private void notifyDismiss() {
        final OnGuideDlgDismissListener listener;

        // The activity takes priority over the target fragment; only one of them is called.
        if ( getActivity() instanceof OnGuideDlgDismissListener )
            listener = (OnGuideDlgDismissListener) getActivity();
        else if ( getTargetFragment() instanceof OnGuideDlgDismissListener )
            listener = (OnGuideDlgDismissListener) getTargetFragment();
        else
            listener = null;

        if ( listener != null ) {
            listener.onGuideDlgDismiss();
        }
    }

    public interface OnGuideDlgDismissListener {
        void onGuideDlgDismiss();
    }

}
