/*
 * Shows a title-less dialog offering two document types and a guide link, and reports the user's
 * choice as a boolean to OnShareDocTypeSelectedListener. The listener is resolved once in
 * onCreate, with the target fragment taking priority over the activity. The dialog fails at
 * creation if neither implements it. Picking either document type reports the choice and closes
 * the dialog. The guide link opens ShareDocTypeGuideDialogFragment and leaves this dialog open.
 */
package kr.dravevel.neonote.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.dravevel.neonote.R;

public class ShareDocTypeDialogFragment extends DialogFragment {

	public static final String TAG = "ShareDocTypeDialogFragment";
	
	private LinearLayout diagram_layout;
	private LinearLayout general_layout;
	private TextView tv_guide;

	private OnShareDocTypeSelectedListener mListener = null;

	/**
	 * Adds the fragment with an empty argument bundle and no target fragment, so here the activity
	 * must implement the listener.
	 */
	public static void showShareDocTypeDlg(FragmentManager fm) {
		ShareDocTypeDialogFragment df = new ShareDocTypeDialogFragment();

		Bundle b = new Bundle();

		df.setArguments(b);

		FragmentTransaction ft = fm.beginTransaction();
		ft.add(df, TAG);
		ft.commitAllowingStateLoss();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must be called before the dialog is created, which is why it runs in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeOverlay_AppCompat_Dialog);

        if (getTargetFragment() instanceof ShareDocTypeDialogFragment.OnShareDocTypeSelectedListener) {
            mListener = (ShareDocTypeDialogFragment.OnShareDocTypeSelectedListener) getTargetFragment();
        } else if (getActivity() instanceof ShareDocTypeDialogFragment.OnShareDocTypeSelectedListener) {
            mListener = (ShareDocTypeDialogFragment.OnShareDocTypeSelectedListener) getActivity();
        } else {
            throw new RuntimeException("Activity or Fragment must implement OnShareDocTypeSelectedListener for ShareDocTypeDialogFragment");
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
									  Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_share_doc_type, container, false);

		diagram_layout = (LinearLayout) view.findViewById(R.id.diagram_layout);
		general_layout = (LinearLayout) view.findViewById(R.id.general_layout);

		tv_guide = (TextView) view.findViewById(R.id.tv_guide);

		diagram_layout.setOnClickListener(mOnClickListener);
		general_layout.setOnClickListener(mOnClickListener);
		tv_guide.setOnClickListener(mOnClickListener);

		return view;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// diagram_layout reports false and general_layout reports true. Each closes the
				// dialog only when a listener is present, which onCreate ensures.
				case R.id.diagram_layout:
							// isImageType
							if (mListener != null) {
								mListener.onShareDocTypeSelected(false);
								dismissAllowingStateLoss();
							}
							break;
				case R.id.general_layout:
							// isTextType
							if (mListener != null) {
								mListener.onShareDocTypeSelected(true);
								dismissAllowingStateLoss();
							}
							break;
				case R.id.tv_guide:
							// Uses the activity's fragment manager, so the guide is added by the
							// activity rather than nested in this dialog; nothing happens if the
							// fragment is detached.
							FragmentManager fm = (getActivity() == null) ? null : getActivity().getSupportFragmentManager();
							if (fm != null) {
								ShareDocTypeGuideDialogFragment.showShareDocTypeGuideDlg (fm) ;
							}
							break;
			}
		}
	};


	public interface OnShareDocTypeSelectedListener {
        public void onShareDocTypeSelected(boolean isGeneralTextDoc);
    }
}
