/*
 * Runs two flows on MainActivity's settings, each opened through SettingFragmentTest.openSettings
 * with a connected pen. The first opens app info, reads the version and turns push off, then
 * returns to the hub. It then gives the package manager a browser for the privacy URL and checks
 * that the policy row starts a VIEW intent for that URL. The second shows the first-run consent
 * dialog, steps through agree, next and ok, and checks that both show-again preferences end false.
 */
package kr.dravevel.neonote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.dialog.NeoNoteAcceptDialogFragment;
import kr.dravevel.neonote.util.PrefHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingAppInfoFragmentTest {

	/** App info shows the version and turns push off; support opens the privacy policy. */
	@Test
	public void appInfoAndSupportLinks() {
		MainActivity a = SettingFragmentTest.openSettings();
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		a.findViewById(R.id.setting_app).performClick();
		PenTestHost.idle();
		View page = a.getSupportFragmentManager().findFragmentById(R.id.setting_frame).getView();
		// The version label is expected to read exactly "v1.0" under this test build.
		assertEquals("v1.0", ((TextView) page.findViewById(R.id.setting_app_ver)).getText().toString());
		((Switch) page.findViewById(R.id.set_push_switch)).setChecked(false);
		assertFalse(PrefHelper.getInstance(a).getPushIsUse());
		// Popping the back stack returns to the hub, so the support row can be found and clicked
		// next.
		a.getSupportFragmentManager().popBackStackImmediate();

		// a browser on the device
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse(a.getString(R.string.accept_dialog_privacy_url))), browser);
		// The support page is opened first because the policies row is reached from it.
		a.findViewById(R.id.setting_customer_support).performClick();
		PenTestHost.idle();
		a.findViewById(R.id.setting_policies).performClick();
		// Robolectric records the started intent instead of launching it, so its action and data
		// can be checked here.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(a.getString(R.string.accept_dialog_privacy_url), view.getDataString());
	}

	/** The first-run consent: agreeing to the terms, then the permissions notice, closes it for good. */
	@Test
	public void consentIsKept() {
		MainActivity a = SettingFragmentTest.openSettings();
		new NeoNoteAcceptDialogFragment().show(a.getSupportFragmentManager(), NeoNoteAcceptDialogFragment.TAG);
		PenTestHost.idle();
		NeoNoteAcceptDialogFragment d = (NeoNoteAcceptDialogFragment) a.getSupportFragmentManager().findFragmentByTag(NeoNoteAcceptDialogFragment.TAG);
		((CheckBox) d.getView().findViewById(R.id.agree_checkbox)).setChecked(true);
		// Next leaves the terms page and ok closes the permissions notice; both preferences are
		// cleared only after this sequence.
		d.getView().findViewById(R.id.btn_bottom_next).performClick();
		d.getView().findViewById(R.id.btn_bottom_ok).performClick();
		PenTestHost.idle();
		assertFalse(PrefHelper.getInstance(a).getShowNeoNoteGDPRAcceptDialog());
		assertFalse(PrefHelper.getInstance(a).getShowNeoNotePermissionAcceptDialog());
	}
}
