/*
 * Full-screen translucent progress dialog for a handwriting-recognition resource task. Its message
 * names the resource for the language saved in preferences, the caller feeds counts through
 * setProgress, and the cancel button cancels the dialog.
 */
package kr.dravevel.neonote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.hwr.HwrCore;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;

public class HwrDialog extends Dialog
{
	private ProgressBar 	mProgressbar	= null;
	private TextView		mTextView		= null;

	public HwrDialog(final Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setContentView(R.layout.dialog_hwr_progress);

		mProgressbar = (ProgressBar)findViewById(R.id.hwr_progress_prgressbar);
		// Max of 100 so that the bar takes the computed percentage rather than the raw count.
		mProgressbar.setMax(100);

		mTextView = (TextView)findViewById(R.id.hwr_progress_progress_text);

		PrefHelper pref = PrefHelper.getInstance(context);
		// Must be the exact name of a HwrCore.ResourceType constant. valueOf throws
		// IllegalArgumentException otherwise, and NullPointerException if the stored value is
		// null.
		String language = pref.getHwrUsingLang();

		TextView messageView = (TextView)findViewById(R.id.hwr_progress_text);
		messageView.setText(context.getResources().getString(R.string.vo_progress_dialog_title,
				CommonUtils.getResourceNameFromType(context, HwrCore.ResourceType.valueOf(language))));

		View cancelButton = findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HwrDialog.this.cancel();
			}
		});
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	public void setProgress(int progress, int total)
	{
		// Integer percentage with a zero guard: progress 3 of total 8 gives 300 / 8 = 37, shown as
		// " 3 / 8 (37 %)". A total of 0 shows 0 % instead of dividing.
		int percent = (total != 0) ? (progress * 100) / total : 0;

		mTextView.setText(" " + progress + " / " + total + " (" + percent+ " %)");
		mProgressbar.setProgress(percent);
	}

}
