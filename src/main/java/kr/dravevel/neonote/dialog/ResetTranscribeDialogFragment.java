/*
 * Shows a full-screen, title-less dialog that sets a bundled bold font on its header. Its one
 * button dismisses it and opens SettingTranscribeFragment in the activity's content_frame. The
 * settings screen slides in from the bottom and goes on the back stack, so Back returns to the
 * previous screen.
 */
package kr.dravevel.neonote.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.fragment.SettingTranscribeFragment;

public class ResetTranscribeDialogFragment extends DialogFragment {

	public static final String TAG = "ResetTranscribeDialogFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_reset_transcribe, container, false);

		TextView tvHeaderResetTranscribe = view.findViewById(R.id.header_reset_transcribe);
		tvHeaderResetTranscribe.setTypeface(ResourcesCompat.getFont(getContext(), R.font.aleo_bold));

		// 수정하기 버튼 클릭 시 기록필기 설정으로 이동
		view.findViewById(R.id.btn_go_reset_transcribe).setOnClickListener(view1 -> {
			dismissAllowingStateLoss();
			goSettingTranscribe();
		});
		
		return view;
	}

	/**
	 * The activity is read right after dismissAllowingStateLoss, whose removal is only committed,
	 * so the fragment is still attached here.
	 */
	private void goSettingTranscribe() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Enter and pop-exit slide from and to the bottom, while the screen underneath does not
		// animate in either direction.
		ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.none, R.anim.none, R.anim.slide_out_bottom);
		ft.replace(R.id.content_frame, new SettingTranscribeFragment());
		ft.addToBackStack("SettingTranscribeFragment");
		ft.commitAllowingStateLoss();
	}
}
