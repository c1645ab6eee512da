/*
 * Shows a rounded bottom sheet of share formats, chosen by a bitmask filter from the arguments: 1
 * image, 2 PDF, 4 text, 8 SVG, 0x10 doc, 0x20 ppt, 0x40 Adobe. A row stays visible only if its bit
 * is set and its extra preconditions hold; otherwise it is hidden. A click reports the matching
 * value with the caller's request code to a listener resolved in onCreate, from the target
 * fragment first and then the activity, and then dismisses the sheet. Text goes through a runtime
 * storage-permission request on API 23+, PDF below API 23 shows an alert instead, and an optional
 * listener hears every detach.
 */
package kr.dravevel.neonote.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.widget.RoundedBottomSheetDialogFragment;

public class ShareFormatDialogFragment extends RoundedBottomSheetDialogFragment
	implements	View.OnClickListener, Constants.Share
{
	/**
	 * Passed to requestPermissions; onRequestPermissionsResult reports the text format only for
	 * this code.
	 */
	public static final int REQ_EXTERNAL_TRANSCRIBE_SHARE_PERMISSION = 80;
	/**
	 * 255 sets all eight low bits, so every row is eligible unless its own preconditions fail.
	 */
	private int mFormatFilter = 255;
	/**
	 * -1 until onCreate copies "request_code" from the arguments.
	 */
	private int mReqCode = -1;

	/**
	 * Set in onCreate, which throws instead of leaving it null, so the click handlers can call it
	 * without a check.
	 */
	private OnShareFormatSelectedListener mListener = null;
	/**
	 * Optional; stays null when neither host implements the interface.
	 */
	private OnShareDetachListener mDetachListener = null;

	public interface OnShareFormatSelectedListener
	{
		public void onShareFormatSelected(int reqCode, int shareType);
	}

	public interface OnShareDetachListener
	{
		public void onShareDetach();
	}

	public ShareFormatDialogFragment()
	{

	}

	/**
	 * Sets no target fragment, so the hosting activity must implement
	 * OnShareFormatSelectedListener.
	 */
	public static void showShareFormatDlg(FragmentManager fm, int reqCode)
	{
		showShareFormatDlg(255, fm, reqCode);
	}

	/**
	 * The arguments carry the request code and filter so they survive recreation. The sheet is
	 * added under the tag "ShareFormatDialogFragment" with slide animations on the transaction.
	 */
	public static void showShareFormatDlg(int filter, FragmentManager fm, int reqCode)
	{
		ShareFormatDialogFragment df = new ShareFormatDialogFragment();
		Bundle args = new Bundle();
		args.putInt("request_code", reqCode);
		args.putInt("format_filter", filter);
		df.setArguments(args);

		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(
			R.anim.slide_in_top,
			R.anim.slide_out_top,
			R.anim.slide_in_top,
			R.anim.slide_out_top);

		ft.add(df, "ShareFormatDialogFragment");
		ft.commitAllowingStateLoss();
	}

	public static void showShareFormatDlg(FragmentManager fm, Fragment target, int reqCode)
	{
		showShareFormatDlg(255, fm, target, reqCode);
	}

	/**
	 * setTargetFragment makes onCreate prefer the target over the activity for both listeners;
	 * reqCode is used as the target request code and in the arguments.
	 */
	public static void showShareFormatDlg(int filter, FragmentManager fm, Fragment target, int reqCode)
	{
		Bundle args = new Bundle();
		args.putInt("request_code", reqCode);
		args.putInt("format_filter", filter);
		ShareFormatDialogFragment df = new ShareFormatDialogFragment();
		df.setTargetFragment(target, reqCode);
		df.setArguments(args);

		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(
			R.anim.slide_in_top,
			R.anim.slide_out_top,
			R.anim.slide_in_top,
			R.anim.slide_out_top);

		ft.add(df, "ShareFormatDialogFragment");
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The target fragment wins over the activity. If neither implements the interface,
		// creation fails with a RuntimeException.
		if (getTargetFragment() instanceof OnShareFormatSelectedListener)
		{
			mListener = (OnShareFormatSelectedListener) getTargetFragment();
		}
		else if (getActivity() instanceof OnShareFormatSelectedListener)
		{
			mListener = (OnShareFormatSelectedListener) getActivity();
		}
		else
		{
			throw new RuntimeException("Activity or Fragment must implement OnSharedFormatSelectedListener for ShareFormatDialogFragment");
		}

		if (getTargetFragment() instanceof OnShareDetachListener)
		{
			mDetachListener = (OnShareDetachListener) getTargetFragment();
		}
		else if (getActivity() instanceof OnShareDetachListener)
		{
			mDetachListener = (OnShareDetachListener) getActivity();
		}
		else
		{
			mDetachListener = null;
		}

		// getArguments must be non-null, which the static helpers guarantee. A missing filter
		// falls back to 255.
		mReqCode = getArguments().getInt("request_code");
		mFormatFilter = getArguments().getInt("format_filter", 255);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.dialog_share_format, container, false);

		// Each row follows the same rule: if its bit is set it is wired to onClick, otherwise it
		// is hidden. For example, filter 0x03 leaves only image and PDF.
		if ((mFormatFilter & 1) > 0)
			contentView.findViewById(R.id.share_image).setOnClickListener(this);
		else
			contentView.findViewById(R.id.share_image).setVisibility(View.GONE);

		if ((mFormatFilter & 2) > 0)
			contentView.findViewById(R.id.share_pdf).setOnClickListener(this);
		else
			contentView.findViewById(R.id.share_pdf).setVisibility(View.GONE);

		// Text also needs a non-empty handwriting-recognition language and the OCR-user flag. Its
		// divider share_text_line is shown or hidden together with it.
		if ((mFormatFilter & 4) > 0
			&& PrefHelper.getInstance(getActivity()).getHwrUsingLang() != null
			&& !PrefHelper.getInstance(getActivity()).getHwrUsingLang().equals("") && PrefHelper.getInstance(getActivity()).getOCRUser()) {
			contentView.findViewById(R.id.share_text).setOnClickListener(this);
			contentView.findViewById(R.id.share_text_line).setVisibility(View.VISIBLE);
		} else {
			contentView.findViewById(R.id.share_text).setVisibility(View.GONE);
			contentView.findViewById(R.id.share_text_line).setVisibility(View.GONE);
		}

		if ((mFormatFilter & 8) > 0)
			contentView.findViewById(R.id.share_svg).setOnClickListener(this);
		else
			contentView.findViewById(R.id.share_svg).setVisibility(View.GONE);

		// Adobe needs bit 0x40 and an authenticated session from the shared auth manager.
		AdobeUXAuthManager adobeAuthManager = AdobeUXAuthManager.getSharedAuthManager();
		if ((mFormatFilter & 0x40) > 0 && adobeAuthManager.isAuthenticated())
			contentView.findViewById(R.id.share_adobe).setOnClickListener(this);
		else
			contentView.findViewById(R.id.share_adobe).setVisibility(View.GONE);

		// Doc and ppt (0x20 below) use the same language and OCR preconditions as text.
		if ((mFormatFilter & 0x10) > 0
				&& PrefHelper.getInstance(getActivity()).getHwrUsingLang() != null
				&& !PrefHelper.getInstance(getActivity()).getHwrUsingLang().equals("") && PrefHelper.getInstance(getActivity()).getOCRUser())
			contentView.findViewById(R.id.share_doc).setOnClickListener(this);
		else
			contentView.findViewById(R.id.share_doc).setVisibility(View.GONE);

		if ((mFormatFilter & 0x20) > 0
				&& PrefHelper.getInstance(getActivity()).getHwrUsingLang() != null
				&& !PrefHelper.getInstance(getActivity()).getHwrUsingLang().equals("") && PrefHelper.getInstance(getActivity()).getOCRUser())
			contentView.findViewById(R.id.share_ppt).setOnClickListener(this);
		else
			contentView.findViewById(R.id.share_ppt).setVisibility(View.GONE);

		// Close is always wired, whatever the filter.
		contentView.findViewById(R.id.btn_close).setOnClickListener(this);

		return contentView;
	}

	@Override
	public void onClick(View v)
	{
		// Any id not listed is ignored.
		switch (v.getId())
		{
			case R.id.share_image:
			{
				shareImage();
				break;
			}
			case R.id.share_pdf:
			{
				sharePDF();
				break;
			}
			case R.id.share_text:
			{
				shareText();
				break;
			}
			case R.id.share_svg:
			{
				shareSVG();
				break;
			}
			case R.id.share_adobe:
			{
				shareAdobe();
				break;
			}
			case R.id.share_doc:
			{
				shareDoc();
				break;
			}
			case R.id.share_ppt:
			{
				sharePpt();
				break;
			}
			case R.id.btn_close:
			{
				dismissAllowingStateLoss();
				break;
			}
		}
	}

	private void shareImage()
	{
		// Each reported type equals its filter bit (1, 2, 4, 8, 16, 32, 64), so callers can
		// compare shareType against the same constants they filter with.
		mListener.onShareFormatSelected(mReqCode, 1);
		dismissAllowingStateLoss();
	}

	private void sharePDF()
	{
		// Below API 23 the listener is never told. The sheet is dismissed first, and then a
		// cancelable alert with share_pdf_limit is shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			dismissAllowingStateLoss();

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(R.string.share_pdf_limit)
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.ok), null);

			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		} else {
			mListener.onShareFormatSelected(mReqCode, 2);
			dismissAllowingStateLoss();
		}
	}

	/**
	 * On API 23+ a denied WRITE_EXTERNAL_STORAGE leads to a request through the fragment's own
	 * requestPermissions. The answer then arrives in this fragment's onRequestPermissionsResult,
	 * and the sheet stays open until it does.
	 */
	private void shareText() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE);


			if (permissionCheck == PackageManager.PERMISSION_DENIED) {
				ArrayList<String> permissionList = new ArrayList<String>();
				permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				requestPermissions(
						permissionList.toArray(new String[permissionList.size()]),
						REQ_EXTERNAL_TRANSCRIBE_SHARE_PERMISSION);
			} else {
				mListener.onShareFormatSelected(mReqCode, 4);
				dismissAllowingStateLoss();
			}
		} else {
			// SDK 23 아래 버전은 permission 체크 안함
			mListener.onShareFormatSelected(mReqCode, 4);
			dismissAllowingStateLoss();
		}
	}

	private void shareSVG()
	{
		mListener.onShareFormatSelected(mReqCode, 8);
		dismissAllowingStateLoss();
	}

	private void shareAdobe()
	{
		mListener.onShareFormatSelected(mReqCode, 64);
		dismissAllowingStateLoss();
	}

	private void shareDoc()
	{
		mListener.onShareFormatSelected(mReqCode, 16);
		dismissAllowingStateLoss();
	}

	private void sharePpt()
	{
		mListener.onShareFormatSelected(mReqCode, 32);
		dismissAllowingStateLoss();
	}

	/**
	 * Fires on every detach, after a format is chosen as well as after close, so the host cannot
	 * tell which from this call alone.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		if (mDetachListener != null)
		{
			mDetachListener.onShareDetach();
		}
	}

	/**
	 * An empty or missing grantResults counts as a denial and shows the toast. The sheet is
	 * dismissed for any request code, once either outcome has been handled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQ_EXTERNAL_TRANSCRIBE_SHARE_PERMISSION) {
			if (grantResults != null
					&& grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mListener.onShareFormatSelected(mReqCode, 4);
			} else {
				CommonUtils.showLongToast(getActivity(), R.string.permission_sharetext_external);
			}
		}

		dismissAllowingStateLoss();
	}
}
