/*
 * Walks Drive backup on the backup settings screen through on, Wi-Fi only, off, and then through a
 * visit to the accounts screen. A com.google account is added to the shadow AccountManager before
 * the screen exists. Turning the switch on starts an activity for result, which the test answers
 * with that account name. It then polls until the Google auth preference is set. drawerHasDrive
 * reads the static drawer menu, so the test can check that the Drive entry follows the backup
 * preference.
 */
package kr.dravevel.neonote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.util.PrefHelper;

/** Drive backup is turned on (account chosen, token granted) and off, and stays off; Wi-Fi only. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupSettingsTest {
	static final String ACCOUNT = "writer@gmail.com";

	/**
	 * Scans the shared menu list for the googleDrive tag; an empty list gives false.
	 */
	static boolean drawerHasDrive() {
		for (DrawerMenu.Item item : DrawerMenu.mMenuItems) if ("googleDrive".equals(item.mTag)) return true;
		return false;
	}

	@Test
	public void driveBackupOnAndOff() throws Exception {
		CloudTestData.freshPrefs();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		SettingBackupRestoreFragment screen = new SettingBackupRestoreFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
		final PrefHelper prefs = PrefHelper.getInstance(host);
		Switch drive = (Switch) screen.getView().findViewById(R.id.set_drive_switch);
		CheckBox wifiOnly = (CheckBox) screen.getView().findViewById(R.id.setting_googledrive_checkbox);

		drive.setChecked(true);
		// The next activity started for result is taken to be the account chooser. Its intent is
		// answered with RESULT_OK and KEY_ACCOUNT_NAME, which is the extra that a chooser result
		// carries.
		ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
		shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		// The auth flag is set after the result comes back rather than during receiveResult, so
		// the test polls instead of asserting at once.
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() { return prefs.getAuthGoogle(); }
		});
		assertEquals(ACCOUNT, prefs.getDriveAccountName());
		assertTrue(prefs.getGoogleDriveIsUse());
		assertTrue(drawerHasDrive());

		assertTrue(wifiOnly.isEnabled());
		wifiOnly.performClick();
		assertTrue(prefs.getGoogleDriveWifiOnly());

		// Switching off must clear the use flag, remove the drawer entry and disable the
		// Wi-Fi-only box, all in the same call.
		drive.setChecked(false);
		assertFalse(prefs.getGoogleDriveIsUse());
		assertFalse(drawerHasDrive());
		assertFalse(wifiOnly.isEnabled());

		// Settings → Accounts opened: its check of the Google link leaves backup off
		SettingAuthCenterFragment accounts = new SettingAuthCenterFragment();
		host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, accounts).commitNow();
		// The accounts screen's progress dialog is read by reflection, so the wait can end when
		// that dialog closes.
		final android.app.Dialog progress = ReflectionHelpers.getField(accounts, "mDialog");
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() { return !progress.isShowing(); }
		});
		// The accounts switch still shows Google as linked, yet backup stays off: the link and the
		// backup flag are kept apart.
		assertTrue(((Switch) accounts.getView().findViewById(R.id.set_drive_switch)).isChecked());
		assertFalse(prefs.getGoogleDriveIsUse());
	}
}
