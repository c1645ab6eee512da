/*
 * Checks that the auto-save screen keeps only one cloud target on at a time, and that the
 * Wi-Fi-only box decides whether a notice dialog appears. setUp clears preferences, resets the
 * static Evernote session fields and starts the sign-in activities and the synchronization
 * controller. Only then does it add the fragment to a BaseActivity host. turnOn flips a switch,
 * accepts the dialog that follows and drains the main looper. on reads a switch back, so each test
 * can compare the widgets with the PrefHelper values.
 */
package kr.dravevel.neonote.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Switch;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;
import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import kr.dravevel.evernote.EvernoteAccountCtrl;
import kr.dravevel.evernote.EvernoteSynchronizationCtrl;
import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.util.PrefHelper;

/** One auto-save target at a time, and the Wi-Fi-only choice. */
@RunWith(RobolectricTestRunner.class)
public class AutoSaveTargetTest {
	SettingAutoSaveFragment mScreen;
	PrefHelper mPrefs;

	@Before
	public void setUp() {
		CloudTestData.freshPrefs();
		// These static session fields are cleared so that nothing an earlier test in the same
		// process set up carries into this one.
		ReflectionHelpers.setStaticField(EvernoteSession.class, "sInstance", null);
		ReflectionHelpers.setStaticField(EvernoteAccountCtrl.class, "mEvernoteSession", null);
		ReflectionHelpers.setStaticField(EvernoteSynchronizationCtrl.class, "mEvernoteSession", null);
		ReflectionHelpers.setStaticField(EvernoteSynchronizationCtrl.class, "mEvernoteSynchronizationCtrl", null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.buildActivity(AdobeAuthSignInActivity.class).setup();
		Robolectric.buildActivity(EvernoteOAuthActivity.class).setup();
		EvernoteSynchronizationCtrl.getInstance().startup(); // as the pen service does
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		mPrefs = PrefHelper.getInstance(host);
		mScreen = new SettingAutoSaveFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mScreen).commitNow();
	}

	/** Turns a target on and accepts the auto-save notice. */
	void turnOn(int id) {
		((Switch) mScreen.getView().findViewById(id)).setChecked(true);
		// This assumes that checking the switch raised an alert dialog; if no dialog was shown,
		// getLatestAlertDialog has nothing to return and this line fails.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the positive button posted, so the preference is written before the
		// caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean on(int id) {
		return ((Switch) mScreen.getView().findViewById(id)).isChecked();
	}

	@Test
	public void oneTargetAtATime() {
		turnOn(R.id.set_as_adobeCC_switch);
		assertTrue(mPrefs.getAutoSaveAdobe());

		turnOn(R.id.set_as_evernote_switch);
		assertTrue(mPrefs.getEvernoteSync());
		// Turning Evernote on must clear the Adobe preference and also uncheck the Adobe switch.
		assertFalse(mPrefs.getAutoSaveAdobe());
		assertFalse(on(R.id.set_as_adobeCC_switch));

		CheckBox wifiOnly = (CheckBox) mScreen.getView().findViewById(R.id.setting_googledrive_checkbox);
		// The Wi-Fi-only box is expected to be enabled once a target is on.
		assertTrue(wifiOnly.isEnabled());
		wifiOnly.performClick();
		assertTrue(mPrefs.getAutoSaveWifiOnly());

		((Switch) mScreen.getView().findViewById(R.id.set_as_adobeCC_switch)).setChecked(true); // no notice with Wi-Fi only
		// This is the reverse of the first swap: Adobe comes on without a dialog to accept, and
		// Evernote sync goes off.
		assertTrue(mPrefs.getAutoSaveAdobe());
		assertFalse(mPrefs.getEvernoteSync());
	}
}
