/*
 * Shows a horizontal progress dialog, driven by broadcasts, while a pen uploads its stored notes.
 * showOfflineTransferDlg stashes the launch bundle statically and adds the fragment synchronously.
 * onCreate then reads the expected note count, registers both receivers, and dismisses at once if
 * no device is connected or the count is zero. The transfer receiver advances the bar and a
 * per-note counter until every note has ended or failed, and showOfflineFinishDialog then reports
 * the outcome. The connection receiver closes everything on disconnect.
 */
package kr.dravevel.neonote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.util.NLog;

public class OfflineTransferDialogFragment extends DialogFragment {

	private ProgressDialog offlineDialog;
	/**
	 * Static, so it is shared by all instances and still holds the last launch bundle after the
	 * fragment is gone. It is read only in onCreate.
	 */
	private static Bundle mBundle;

	/**
	 * Expected number of notes from the launch bundle. It is reset to 0 once the outcome is
	 * reported, which stops the end and fail branches from reporting again.
	 */
	private int notesSize = 0;
	private int lastProgress = 0;
	/**
	 * One-based index of the note in progress, shown in the label as noteCount/notesSize.
	 */
	private int noteCount = 1;

	/**
	 * Sticky: a single failed note marks the whole transfer as failed.
	 */
	private boolean offlineDataFail = false;

	private BroadcastReceiver mReceiverPenDataTransfer = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if ("kr.dravevel.neonote.broadcast.action.offline_data".equals(intent.getAction())) {

				int notebookType = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -1);
				int status = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.offline_result", -1);
				// A missing progress extra reads as 0.
				int progress = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.offline_progress", 0);

				NLog.d("OfflineDialog notebookType " + notebookType + " OffLineDATA " + progress + "status= " + status);

				// 오프라인 시작
				if (status == 49) {

					if (!offlineDialog.isShowing()) {
						offlineDialog.show();
					}
					// Each note starts with lastProgress at 0, so the end branch can tell whether
					// the bar still needs topping up.
					lastProgress = 0;
				}
				// 오프라인 종료
				else if (status == 51) {

					// Forces the bar full for a note whose last reported progress fell short of
					// 100.
					if(lastProgress != 100) {
						offlineDialog.setProgress(100);
					}
					noteCount++;
					// With notesSize 3 the counter starts at 1. Ending notes one and two raises it
					// to 2 and 3 and only updates the label. The third end raises it to 4, which
					// exceeds 3 and triggers the outcome report.
					if (notesSize != 0 && notesSize < noteCount) {
						if (offlineDialog.isShowing()) {
							offlineDialog.hide();
						}
						showOfflineFinishDialog(!offlineDataFail);
						notesSize = 0;
					} else {
						offlineDialog.setProgressNumberFormat(noteCount + "/" + notesSize);

					}
				}
				else if(status == 52) {
					// Status 52 counts the note as done, like the end branch, but also marks the
					// transfer as failed.
					offlineDataFail = true;
					noteCount++;
					if (notesSize != 0 && notesSize < noteCount) {
						if(offlineDialog.isShowing()) {
							offlineDialog.hide();
						}
						showOfflineFinishDialog(!offlineDataFail);
						notesSize = 0;
					} else {
						offlineDialog.setProgressNumberFormat(noteCount + "/" + notesSize);
					}
				}
				else {
					// Every other status is taken as a progress update for the current note.
					offlineDialog.setProgress(progress);
					lastProgress = progress;
				}
			}
		}
	};

	BroadcastReceiver mReceiverConnectionChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("kr.dravevel.neonote.broadcast.action.connection".equals(intent.getAction())) {
				// Because the default is 4, an intent without a status extra is handled like
				// status 4 and calls onPenDisconnected.
				int mStatus = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.status", 4);
				if(mStatus == 4) {
					onPenDisconnected();
				}
			}
		}
	};

	public static void showOfflineTransferDlg(FragmentManager fm, Bundle bundle) {
		// Must be stored before the transaction runs, since commitNowAllowingStateLoss executes it
		// immediately and onCreate reads the bundle during that call.
		mBundle = bundle;
		OfflineTransferDialogFragment dialog = new OfflineTransferDialogFragment();

		FragmentTransaction ft = fm.beginTransaction();
		// Added with a tag and no container, so the fragment appears only as its dialog.
		ft.add(dialog, "offline_transfer_dialog");
		ft.commitNowAllowingStateLoss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registrations in onCreate; both calls need getActivity() to still be
		// attached at this point.
		unregisterOfflineTransferReceiver();
		unregisterPenConnectionReceiver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NLog.d("offlineDialogFragment onCreate");


		registerOfflineTransferReceiver();
		registerPenConnectionReceiver();

		if(mBundle != null) {
			notesSize = mBundle.getInt("kr.dravevel.neonote.broadcast.extra.offline_count", 0);
		}

		// The non-short-circuit | evaluates both sides, and either condition dismisses straight
		// away. The receivers are already registered by then, so onDestroy still has them to
		// unregister.
		if (!ServiceBindingHelper.isDeviceConnected() | notesSize == 0) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		offlineDialog = new ProgressDialog(getActivity());
		offlineDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		offlineDialog.setMessage(getResources().getString(R.string.d_pen_data_transfer));
		// The dialog cannot be cancelled by back or by an outside touch, so it closes only through
		// the broadcast handling.
		offlineDialog.setCancelable(false);
		offlineDialog.setCanceledOnTouchOutside(false);
		// The label starts at 1/notesSize, for example 1/3.
		offlineDialog.setProgressNumberFormat(noteCount + "/" + notesSize);
		offlineDialog.getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams layoutParams = offlineDialog.getWindow().getAttributes();
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
		layoutParams.softInputMode = 5;
		offlineDialog.getWindow().setAttributes(layoutParams);

		offlineDialog.show();
		return offlineDialog;
	}

	private void showOfflineFinishDialog(boolean success) {
		// Announces the end of the transfer and clears the service's flag before any prompt, so
		// both happen even if the user never answers.
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.offline_data_transfer_finish");
		getActivity().sendBroadcast(intent);
		NeoNoteService.isOfflineDialogShow = false;

		// With the preference on, the outcome appears as a modal alert and its OK button dismisses
		// the fragment. With it off, a toast is shown and the fragment is dismissed at once, and a
		// failure also disconnects the pen.
		if (PrefHelper.getInstance(getActivity()).getShowOfflineDataDeleteDialog()) {

			if (success) {
				View layout = getActivity().getLayoutInflater().inflate(R.layout.item_not_show_again, null);
				CheckBox checkBox = (CheckBox) layout.findViewById(R.id.chk_not_show_again);

				TextView textViewBlackMsg = (TextView) layout.findViewById(R.id.dialog_msg_black);
				TextView textViewRedMsg = (TextView) layout.findViewById(R.id.dialog_msg_red);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.d_pen_data_finish_title);
				textViewBlackMsg.setVisibility(View.VISIBLE);
				textViewBlackMsg.setText(R.string.d_pen_data_finish_msg_01);
				textViewRedMsg.setVisibility(View.VISIBLE);
				textViewRedMsg.setText(R.string.d_pen_data_finish_msg_02);

				builder.setView(layout);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ticking the checkbox switches future reports to the toast path.
						if (checkBox.isChecked()) {
							PrefHelper.getInstance(getActivity()).setShowOfflineDataDeleteDialog(false);
						}
						dismissAllowingStateLoss();
					}
				});

				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();

			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setTitle(R.string.d_pen_data_error_title);
				b.setMessage(R.string.d_pen_data_error_msg);
				b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissAllowingStateLoss();
					}
				});
				b.setCancelable(false);
				b.create().show();
			}
		} else {
			if (success) {
				CommonUtils.showToast(getActivity(), R.string.d_pen_data_finish_title);
				dismissAllowingStateLoss();
			} else {
				CommonUtils.showToast(getActivity(), R.string.d_pen_data_error_msg);
				ServiceBindingHelper.disconnectDevice();
				dismissAllowingStateLoss();
			}
		}
	}

	public void onPenDisconnected() {
		// Resets and hides the progress dialog if it is visible, then dismisses the fragment
		// either way.
		if(offlineDialog.isShowing()) {
			offlineDialog.setProgress(0);
			offlineDialog.hide();
		}
		dismissAllowingStateLoss();
	}

	private void registerOfflineTransferReceiver() {
		IntentFilter filterPenDataTransfer = new IntentFilter("kr.dravevel.neonote.broadcast.action.offline_data");
		// Registered on the activity rather than the fragment, so onDestroy must unregister it on
		// that same activity.
		getActivity().registerReceiver(mReceiverPenDataTransfer, filterPenDataTransfer);
	}

	private void unregisterOfflineTransferReceiver() {
		getActivity().unregisterReceiver(mReceiverPenDataTransfer);
	}

	private void registerPenConnectionReceiver() {
		IntentFilter intentFilter = new IntentFilter("kr.dravevel.neonote.broadcast.action.connection");
		getActivity().registerReceiver(mReceiverConnectionChange, intentFilter);
	}

	private void unregisterPenConnectionReceiver() {
		getActivity().unregisterReceiver(mReceiverConnectionChange);
	}
}
