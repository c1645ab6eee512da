/*
 * Shows a dialog that lets the user pick one of the email apps returned by
 * EmailUtils.getEmailPackageList, or a plain notice when that list is null or empty. In the
 * picker, tapping a grid cell toggles mSelectedItemPosition. The adapter reads it to paint the
 * highlighted cell, and the two buttons, enabled only while a cell is selected, read it to find
 * the app. The buttons pass the selected ResolveInfo and the target request code to an
 * OnSendEmailAppListener. That listener is looked up on each call: the explicit listener first,
 * then the target fragment, then the activity. The dismiss overrides and onCancel report
 * onSendEmailAppDissmiss to the same listener.
 */
package kr.dravevel.neonote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.EmailUtils;

public class SendEmailAppDialogFragment extends DialogFragment {

	private OnSendEmailAppListener mListener;
	private SendEmailAppAdapter mAdapter;
	private GridView mGridView;
	/**
	 * Index of the highlighted grid cell, or -1 when nothing is selected; the buttons act only
	 * when it is zero or more.
	 */
	private int mSelectedItemPosition = -1;
	/**
	 * Dialog buttons captured when the dialog is shown; they stay null until then, so the item
	 * click listener checks them before enabling.
	 */
	private View mOnceBtn;
	private View mAlwaysBtn;

	/**
	 * Adds the fragment with no target and no arguments, so getTargetRequestCode returns 0 and the
	 * listener is found through getValidListener. commitAllowingStateLoss lets this run even after
	 * the activity has saved its state.
	 */
	public static void show(FragmentManager fm) {
		SendEmailAppDialogFragment df = new SendEmailAppDialogFragment();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(df, "SendEmailAppDialogFragment");
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		List<ResolveInfo> list = EmailUtils.getEmailPackageList(getActivity());

		// No email app found: show an OK-only notice instead of an empty grid.
		if (list == null || list.size() == 0) {
			return buildNoEmailAppDlg();
		}

		return buildAppSelectDlg(list);
	}

	private Dialog buildAppSelectDlg(List<ResolveInfo> list) {
		AlertDialog.Builder builder;
		AlertDialog d;
		View view;

		// Set Adapter
		mAdapter = new SendEmailAppAdapter(getActivity(), list);

		// Inflate View
		view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_app, null);

		// GridView initialize
		mGridView = (GridView) view.findViewById(R.id.gridview);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);
		// Single choice mode with a transparent selector, so the only visible highlight is the
		// background the adapter sets from mSelectedItemPosition.
		mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		mGridView.setDrawSelectorOnTop(true);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Dialog 생성
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.set_email_select_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.set_email_select_always, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OnSendEmailAppListener listener = getValidListener();
				if (listener != null) {
					// Does nothing when no cell is selected, even if the button is somehow
					// clicked.
					if (0 <= mSelectedItemPosition) {
						final ResolveInfo info = mAdapter.getItem(mSelectedItemPosition);
						listener.onSendEmailAppAlways(getTargetRequestCode(), info);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.set_email_select_once, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OnSendEmailAppListener listener = getValidListener();
				if (listener != null) {
					if (0 <= mSelectedItemPosition) {
						final ResolveInfo info = mAdapter.getItem(mSelectedItemPosition);
						listener.onSendEmailAppOnce(getTargetRequestCode(), info);
					}
				}
			}
		});
		// Cancel goes through dismissAllowingStateLoss, so the listener also hears about it
		// through that override.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissAllowingStateLoss();
			}
		});
		// Back closes the dialog on key-up only. Returning true consumes every key, including back
		// key-down, so the dialog's own back handling does not run.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					dismissAllowingStateLoss();
				}
				return true;
			}
		});
		d = builder.create();

		// 다이얼로그 Show 될때 버튼 비활성화
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				mOnceBtn = d.getButton(Dialog.BUTTON_POSITIVE);
				mAlwaysBtn = d.getButton(Dialog.BUTTON_NEGATIVE);

				if (mOnceBtn != null) {
					mOnceBtn.setEnabled(false);
					mOnceBtn.setBackgroundResource(R.drawable.bg_default_selector);
				}

				if (mAlwaysBtn != null) {
					mAlwaysBtn.setEnabled(false);
					mAlwaysBtn.setBackgroundResource(R.drawable.bg_default_selector);
				}
			}
		});

		return d;
	}

	/**
	 * OK has no handler and just closes the dialog; setCancelable(true) lets back or an outside
	 * touch cancel it, which reaches onCancel.
	 */
	private Dialog buildNoEmailAppDlg() {
		AlertDialog d;
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(getActivity());
		builder
			.setTitle(R.string.set_email_no_app_title)
			.setMessage(R.string.set_email_no_app_msg)
			.setPositiveButton(R.string.ok, null)
			.setCancelable(true);
		d = builder.create();

		return d;
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Toggle select
			if (mSelectedItemPosition == position) {
				// Tapping the selected cell again clears the selection. For example, tapping index
				// 2 twice moves the value from -1 to 2 and back to -1.
				mSelectedItemPosition = -1;
			} else {
				mSelectedItemPosition = position;
			}

			// Both buttons follow the same rule: enabled exactly when a cell is selected.
			if (mOnceBtn != null)
				mOnceBtn.setEnabled(mSelectedItemPosition != -1);

			if (mAlwaysBtn != null)
				mAlwaysBtn.setEnabled(mSelectedItemPosition != -1);

			// Redraws every cell so the old highlight is cleared and the new one painted.
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Notifies the listener after the dialog is closed from code.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		OnSendEmailAppListener selectListener = getValidListener();
		if (selectListener != null) {
			selectListener.onSendEmailAppDissmiss();
		}
	}

	@Override
	public void dismissAllowingStateLoss() {
		super.dismissAllowingStateLoss();
		OnSendEmailAppListener selectListener = getValidListener();
		if (selectListener != null) {
			selectListener.onSendEmailAppDissmiss();
		}
	}

	/**
	 * Cancels, such as back or an outside touch on the no-app notice, are reported with the same
	 * callback.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		OnSendEmailAppListener selectListener = getValidListener();
		if (selectListener != null) {
			selectListener.onSendEmailAppDissmiss();
		}
	}

	/**
	 * The explicit listener wins; otherwise the target fragment, then the activity. The lookup
	 * runs on each call, so a host attached later is found. Returns null if none of them
	 * implements the interface.
	 */
	private OnSendEmailAppListener getValidListener() {
		OnSendEmailAppListener listener = mListener;
		if (listener == null) {
			if (getTargetFragment() instanceof OnSendEmailAppListener) {
				listener = (OnSendEmailAppListener) getTargetFragment();
			} else if (getActivity() instanceof OnSendEmailAppListener) {
				listener = (OnSendEmailAppListener) getActivity();
			}
		}
		return listener;
	}

	public void setOnEmailAppSelectedListener(OnSendEmailAppListener listener) {
		mListener = listener;
	}

	/**
	 * The request code given to onSendEmailAppOnce and onSendEmailAppAlways is the target request
	 * code, which is 0 when no target fragment is set.
	 */
	public interface OnSendEmailAppListener {
		void onSendEmailAppDissmiss();
		void onSendEmailAppOnce(int requestCode, ResolveInfo item);
		void onSendEmailAppAlways(int requestCode, ResolveInfo item);
	}

	/**
	 * Inner class, so getView can read mSelectedItemPosition directly.
	 */
	private class SendEmailAppAdapter extends ArrayAdapter<ResolveInfo> {


		public SendEmailAppAdapter(Context context) {
			super(context, 0);
		}

		public SendEmailAppAdapter(Context context, List<ResolveInfo> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled cell keeps its ViewHolder in the tag, so findViewById runs only once per
			// inflated cell.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_share_app, parent, false);
				holder = new ViewHolder();
				holder.labelView = (TextView) convertView.findViewById(R.id.app_label);
				holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ResolveInfo info = getItem(position);

			holder.labelView.setText(info.loadLabel(getContext().getPackageManager()));
			Drawable icon = info.loadIcon(getContext().getPackageManager());
			holder.iconView.setImageDrawable(icon);

			// Both branches set a background because a recycled cell may still carry the highlight
			// from another position.
			if (mSelectedItemPosition == position) {
				convertView.setBackgroundResource(R.color.default_pressed_color);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			return convertView;
		}

		private class ViewHolder {
			public TextView labelView;
			public ImageView iconView;
		}
	}
}
