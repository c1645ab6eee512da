package kr.dravevel.neonote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import kr.dravevel.neonote.R;

/**
 * Progress dialog of the Drive backup screen. It shows a spinner, or a percentage while a
 * transfer runs, and afterwards the notebooks that failed. gd_cancel goes to the listener given
 * by the screen; once a result is shown it also closes the dialog.
 */
public class GoogleLoadingDialog extends Dialog
{
    TextView mMessage, mPercent, mNotFound, mFail;
    ProgressBar mSpinner, mProgress;
    View mCancel;
    boolean mShowingResult = false;

    public GoogleLoadingDialog(Context context, final View.OnClickListener listener)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gd_loading);

        mMessage = (TextView) findViewById(R.id.gd_loading_msg);
        mPercent = (TextView) findViewById(R.id.gd_loading_percent);
        mNotFound = (TextView) findViewById(R.id.gd_loading_not_found);
        mFail = (TextView) findViewById(R.id.gd_loading_fail);
        mSpinner = (ProgressBar) findViewById(R.id.gd_loading_spinner);
        mProgress = (ProgressBar) findViewById(R.id.gd_loading_progress);
        mCancel = findViewById(R.id.gd_cancel);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (mShowingResult) dismiss();
            }
        });
    }

    /**
     * A message (may be empty) with either a spinner or, when showPercent is set, a progress bar
     * and the cancel button. Any earlier result is cleared.
     */
    public void setMode(String message, boolean showPercent)
    {
        mShowingResult = false;
        mMessage.setText(message);
        mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        mSpinner.setVisibility(showPercent ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(showPercent ? View.VISIBLE : View.GONE);
        mPercent.setVisibility(showPercent ? View.VISIBLE : View.GONE);
        mCancel.setVisibility(showPercent ? View.VISIBLE : View.GONE);
        mNotFound.setVisibility(View.GONE);
        mFail.setVisibility(View.GONE);
    }

    public void setProgress(int percent)
    {
        mProgress.setProgress(percent);
        mPercent.setText(percent + "%");
    }

    /** Lists the Drive notebooks that had no backup file. */
    public void setDataFileNotFoundList(ArrayList<String> titles)
    {
        showResult(mNotFound, getContext().getString(R.string.gd_loading_not_found), titles);
    }

    /** Lists the notebooks whose upload (isUpload) or download failed. */
    public void setFailList(ArrayList<String> titles, boolean isUpload)
    {
        showResult(mFail, getContext().getString(isUpload ? R.string.gd_upload_fail_msg : R.string.gd_download_fail_msg), titles);
    }

    private void showResult(TextView view, String heading, ArrayList<String> titles)
    {
        mShowingResult = true;
        mSpinner.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mPercent.setVisibility(View.GONE);
        view.setText(heading + "\n" + TextUtils.join("\n", titles));
        view.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.VISIBLE);
        ((TextView) mCancel).setText(R.string.ok);
        if (!isShowing()) show();
    }

    @Override
    public void show()
    {
        if (!mShowingResult) ((TextView) mCancel).setText(R.string.cancel);
        super.show();
    }
}
