/*
 * Exercises the accounts settings fragment as it links and unlinks external services by flipping
 * its switches. Each switch starts a sign-in activity that the test runs and answers through
 * Robolectric shadows. setUp clears the Evernote and Microsoft Graph singletons and preferences so
 * that every test starts unlinked. The activity that receives results is the host BaseActivity,
 * and it is paused and resumed when the fragment must show state that changed outside it. Some
 * completions arrive asynchronously and are waited for through preferences or the progress dialog.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import kr.dravevel.neonote.app.BaseActivity;
import android.widget.Switch;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity;
import com.evernote.client.android.EvernoteOAuthActivity;
import com.evernote.client.android.EvernoteSession;
import com.microsoft.identity.client.AuthenticationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import kr.dravevel.evernote.EvernoteAccountCtrl;
import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.AdobeAuthActivity;
import kr.dravevel.neonote.one.MsGraphCtrl;
import kr.dravevel.neonote.util.PrefHelper;

/** The accounts screen links and unlinks Evernote, Adobe, Microsoft, Google and the calendars. */
@RunWith(RobolectricTestRunner.class)
public class AccountsScreenTest {
	ActivityController<BaseActivity> mHost;
	SettingAuthCenterFragment mScreen;

	@Before
	public void setUp() {
		CloudTestData.freshPrefs();
		// Clears the three cached singletons so a session from an earlier test cannot make an
		// account look linked.
		ReflectionHelpers.setStaticField(EvernoteSession.class, "sInstance", null);
		ReflectionHelpers.setStaticField(EvernoteAccountCtrl.class, "mEvernoteSession", null);
		ReflectionHelpers.setStaticField(MsGraphCtrl.class, "mMsGraphCtrl", null);
		mHost = Robolectric.buildActivity(BaseActivity.class).setup();
		mScreen = new SettingAuthCenterFragment();
		// commitNow makes the fragment's view available as soon as setUp returns.
		mHost.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, mScreen).commitNow();
	}

	Switch view(int id) {
		return (Switch) mScreen.getView().findViewById(id);
	}

	/** Runs the sign-in screen the host was asked to start and returns its result. */
	ShadowActivity runSignIn(Class<? extends Activity> cls) {
		// This consumes the queued start request and fails if the next requested activity is not
		// cls. The returned shadow exposes the result code and intent that the sign-in screen set.
		ShadowActivity.IntentForResult started = shadowOf(mHost.get()).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		return shadowOf(Robolectric.buildActivity(cls, started.intent).setup().get());
	}

	@Test
	public void linkAndUnlinkAccounts() throws Exception {
		final PrefHelper prefs = PrefHelper.getInstance(mHost.get());

		view(R.id.set_evernote_switch).setChecked(true);
		runSignIn(EvernoteOAuthActivity.class);
		// The host is cycled through pause and resume before the switch state is read back.
		mHost.pause().resume();
		assertTrue(view(R.id.set_evernote_switch).isChecked());
		assertTrue(EvernoteAccountCtrl.getInstance().CheckAccount());
		view(R.id.set_evernote_switch).setChecked(false);
		assertFalse(EvernoteAccountCtrl.getInstance().CheckAccount());

		view(R.id.set_adobe_switch).setChecked(true);
		// The Adobe step is a plain start, not a start for result. That activity in turn asks for
		// the sign-in screen for a result, which is fed back as RESULT_OK below.
		ActivityController<AdobeAuthActivity> adobe = Robolectric.buildActivity(AdobeAuthActivity.class, shadowOf(mHost.get()).getNextStartedActivity()).setup();
		ShadowActivity.IntentForResult login = shadowOf(adobe.get()).getNextStartedActivityForResult();
		Robolectric.buildActivity(AdobeAuthSignInActivity.class, login.intent).setup();
		shadowOf(adobe.get()).receiveResult(login.intent, Activity.RESULT_OK, null);
		adobe.pause().resume();
		assertTrue(adobe.get().isFinishing());
		mHost.pause().resume();
		assertTrue(view(R.id.set_adobe_switch).isChecked());
		view(R.id.set_adobe_switch).setChecked(false);
		assertFalse(AdobeUXAuthManager.getSharedAuthManager().isAuthenticated());

		view(R.id.set_microsoft_switch).setChecked(true);
		// Peeking leaves the request queued for runSignIn while keeping its requestCode for the
		// redirect call.
		ShadowActivity.IntentForResult started = shadowOf(mHost.get()).peekNextStartedActivityForResult();
		ShadowActivity msal = runSignIn(AuthenticationActivity.class);
		// what the host activity does with the result (MainActivity.onActivityResult)
		MsGraphCtrl.getInstance(mHost.get()).app.handleInteractiveRequestRedirect(started.requestCode, msal.getResultCode(), msal.getResultIntent());
		// The Microsoft sign-in finishes asynchronously, so the preference is polled instead of
		// read once.
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() { return prefs.getAuthMsa(); }
		});
		assertTrue(view(R.id.set_microsoft_switch).isChecked());
		assertEquals("user@localhost", prefs.getMsAccountUsername());
		view(R.id.set_microsoft_switch).setChecked(false);
		assertFalse(prefs.getAuthMsa());
		// Unlinking also removes every account cached by the client application, not just the
		// preference.
		assertEquals(0, MsGraphCtrl.getInstance(mHost.get()).app.getAccounts().size());
	}

	/** The Google calendar signs in with a Google account, which links Google too; Outlook takes over the calendar; Google is unlinked. */
	@Test
	public void linkGoogleAndTheCalendars() throws Exception {
		final PrefHelper prefs = PrefHelper.getInstance(mHost.get());
		// The GET_ACCOUNTS permission and one Google account are put in place before the switch is
		// flipped, so the account chooser has something to return.
		shadowOf(mHost.get().getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		shadowOf(AccountManager.get(mHost.get())).addAccount(new Account("writer@gmail.com", "com.google"));

		view(R.id.set_google_calendar_switch).setChecked(true);
		ShadowActivity.IntentForResult chooser = shadowOf(mHost.get()).getNextStartedActivityForResult();
		// The chooser's result names the chosen account through KEY_ACCOUNT_NAME.
		shadowOf(mHost.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "writer@gmail.com"));
		// the calendar's token, then Drive's with the same account: the progress dialog stays up until both came
		final android.app.Dialog progress = ReflectionHelpers.getField(mScreen, "mDialog");
		CloudTestData.waitFor(new Callable<Boolean>() {
			public Boolean call() { return !progress.isShowing(); }
		});
		assertTrue(prefs.getAuthGoogle());
		assertEquals("writer@gmail.com", prefs.getDriveAccountName());
		assertTrue(prefs.getUseGoogleCalendar());
		assertTrue(view(R.id.set_drive_switch).isChecked());

		prefs.setAuthMsa(true); // Microsoft linked as linkAndUnlinkAccounts does
		view(R.id.set_outlook_calendar_switch).setChecked(true);
		assertTrue(prefs.getUseOutlookCalendar());
		// Turning the Outlook calendar on turns the Google calendar off, so only one calendar is
		// in use.
		assertFalse(prefs.getUseGoogleCalendar());
		assertFalse(view(R.id.set_google_calendar_switch).isChecked());

		view(R.id.set_drive_switch).setChecked(false);
		// Turning Drive off asks for confirmation, and accepting it unlinks Google and empties the
		// Drive account name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getAuthGoogle());
		assertEquals("", prefs.getDriveAccountName());
	}
}
