/*
 * Shows a full-screen, translucent progress dialog with no title and no background dim; its
 * message text can be changed through setMessage after construction.
 */
package kr.dravevel.neonote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import kr.dravevel.neonote.R;

public class ExProgressDialog extends Dialog {

	TextView msgTextview; 
	
	public ExProgressDialog(Context context) {
		super(context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing the dim flag leaves the screen behind the dialog at full brightness.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setContentView(R.layout.dialog_progress);

		msgTextview = (TextView)findViewById(R.id.dial_prgress_msg);

	}

	public void setMessage(String msg)
	{
		msgTextview.setText(msg);
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}
}
