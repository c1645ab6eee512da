package kr.dravevel.neonote.app;

import android.os.Bundle;

import kr.dravevel.neonote.fragment.SettingPasswordFragment;

/**
 * Hosts SettingPasswordFragment on its own, for the first pen password right after a pen is
 * registered. The fragment closes it through onBackPressed once the pen has taken the password.
 */
public class FirstPasswordActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new SettingPasswordFragment())
					.commit();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
