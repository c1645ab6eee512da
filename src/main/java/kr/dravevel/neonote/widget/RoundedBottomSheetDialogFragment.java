/*
 * Turns the default dialog into a bottom sheet. The title bar is dropped when the dialog is made,
 * and each onStart sets the window's rounded background, bottom gravity and full-width,
 * content-high size.
 */
package kr.dravevel.neonote.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import kr.dravevel.neonote.R;

/**
 * A dialog that sits at the bottom of the screen, full width, with rounded top corners.
 */
public class RoundedBottomSheetDialogFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// This must run before the dialog gets its content view, which DialogFragment sets after
		// onCreateDialog returns.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Window window = getDialog().getWindow();
		window.setBackgroundDrawableResource(R.drawable.bg_rounded_bottom_sheet);
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
