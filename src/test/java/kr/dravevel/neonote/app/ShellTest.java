/*
 * Exercises start-up and the main shell under Robolectric: the entry, splash and consent flow;
 * drawer navigation; exit on a second back press; drawer badges; the auto-save line; and the
 * broadcasts, notifications and push messages that open screens. Helpers advance the main looper
 * by simulated time and pop the intents the shadow application recorded for started activities and
 * services. Each test reads that shared queue in order, so several tests drain it before the
 * action whose intent they check. The launch test also starts any services the app requests,
 * through a single service controller it keeps.
 */
package kr.dravevel.neonote.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import kr.dravevel.neonote.AppEntryActivity;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.TestData;
import kr.dravevel.neonote.dialog.EditAppTutorialDialogFragment;
import kr.dravevel.neonote.dialog.NeoNoteAcceptDialogFragment;
import kr.dravevel.neonote.diary.AlarmSetter;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.util.PrefHelper;

/** Start-up and the main shell. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	/**
	 * The application Robolectric creates for each test. Its shadow records started activities and
	 * services, and it holds the preferences and content provider the tests seed.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Advances the main looper's clock by ms and runs every task due in that time, including
	 * delayed posts, without real waiting.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Builds MainActivity through setup, then runs 500 ms of looper time so the work the main
	 * screen posts at start has run before a test inspects it.
	 */
	private MainActivity startMain() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(500);
		return a;
	}

	/**
	 * Finds a drawer row by its title by inflating each adapter row and comparing the title text
	 * with the string resource. It returns null when no row has that title, which lets a test
	 * check that a row was removed.
	 */
	private static View drawerRow(Activity a, int titleRes) {
		ListView list = a.findViewById(R.id.list_view);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (a.getString(titleRes).contentEquals(((TextView) row.findViewById(R.id.title)).getText())) return row;
		}
		return null;
	}

	/**
	 * Pops the oldest activity intent not yet read from the shadow application; null once the
	 * queue is empty.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Pops intents until one targets class k and returns it. Every intent popped before the match
	 * is discarded, and null means the queue ran out first.
	 */
	private Intent started(Class<?> k) {
		for (Intent i = nextStarted(); i != null; i = nextStarted())
			if (i.getComponent() != null && i.getComponent().getClassName().equals(k.getName())) return i;
		return null;
	}

	/**
	 * Created from the first service intent seen and then reused for every later one, so all
	 * requested starts reach one service instance whose state carries across rounds.
	 */
	private ServiceController<NeoNoteService> mService;

	/** Runs the app for up to rounds * 200 ms, starting the services it asks for; the activity it starts, if any. */
	private Intent runUntilStarted(int rounds) throws InterruptedException {
		// Each round is 20 ms of real time plus 200 ms of looper time, so 15 rounds cover 3 s of
		// simulated time.
		for (int i = 0; i < rounds; i++) {
			// The short real sleep lets work on background threads progress between looper
			// advances.
			Thread.sleep(20);
			idle(200);
			Intent s;
			// Every service the app asked for in this round receives its start command before the
			// activity queue is checked.
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				if (mService == null) mService = Robolectric.buildService(NeoNoteService.class, s).create();
				mService.withIntent(s).startCommand(0, 1);
			}
			// Any started activity ends the loop, whatever its class, so callers check the class
			// themselves.
			Intent next = nextStarted();
			if (next != null) return next;
		}
		return null;
	}

	/**
	 * Seeds a pen address in the legacy preferences file, grants the runtime permissions and
	 * overlay access the start-up flow checks, then follows the entry screen to the splash and the
	 * consent dialog.
	 */
	@Test
	public void launchPassesSplashToMainOnceTheConsentIsAnswered() throws Exception {
		// a pen registered by an old version, kept in the legacy preferences
		app.getSharedPreferences("kr.dravevel.neonote.pref", Context.MODE_MULTI_PROCESS).edit().putString("mac", "9C:7B:D2:00:00:01").commit();
		PrefHelper.getInstance(app).setIInkFirstCheck(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		ShadowSettings.setCanDrawOverlays(true);

		Robolectric.buildActivity(AppEntryActivity.class).setup();
		Intent splash = nextStarted();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();

		// the consent shows over the splash, which stays until it is answered
		android.support.v4.app.Fragment consent = null;
		// Polls for the consent fragment for up to 200 rounds. Each round must start no activity,
		// so the splash never skips ahead before the consent appears.
		for (int i = 0; i < 200 && consent == null; i++) {
			assertNull(runUntilStarted(1));
			consent = s.getSupportFragmentManager().findFragmentByTag(NeoNoteAcceptDialogFragment.TAG);
		}
		assertNotNull("the consent never showed", consent);
		// After the consent shows, 15 more rounds (3 s of looper time) must still start nothing,
		// which proves the splash waits for an answer.
		assertNull("the main screen opened under the consent", runUntilStarted(15));
		// The checkbox is ticked before next and ok are pressed, as the dialog's flow requires.
		consent.getView().findViewById(R.id.agree_checkbox).performClick();
		consent.getView().findViewById(R.id.btn_bottom_next).performClick();
		consent.getView().findViewById(R.id.btn_bottom_ok).performClick();

		// Up to 200 rounds for the splash to finish its start-up work and open the main screen.
		Intent main = runUntilStarted(200);
		assertNotNull("splash never opened the main screen", main);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The pen address kept in the legacy preferences must now be the registered pen in the
		// provider. The optimize and auto-save migration flags must also be set once start-up
		// completes.
		assertEquals("9C:7B:D2:00:00:01", NoteStore.Pens.getPenInfo(app.getContentResolver()).macAddress);
		assertTrue(PrefHelper.getInstance(app).getOptimizeDone());
		assertTrue(PrefHelper.getInstance(app).getAutoSaveDBMigration());
	}

	@Test
	public void drawerOpensPagesAndActivities() {
		MainActivity a = startMain();
		ViewPager pager = a.findViewById(R.id.content_frame);

		drawerRow(a, R.string.nm_date).performClick();
		idle(100);
		// The pager's adapter returns the fragment shown at the current item, so its type shows
		// which page the drawer opened.
		assertTrue(pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()) instanceof CalendarFragment);

		drawerRow(a, R.string.settings).performClick();
		idle(100);
		assertTrue(pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()) instanceof kr.dravevel.neonote.fragment.SettingFragment);

		while (nextStarted() != null) ;
		// With the queue drained just above, the next started activity is the one this tap opens.
		drawerRow(a, R.string.notice).performClick();
		assertEquals(NoticeActivity.class.getName(), nextStarted().getComponent().getClassName());

		a.onBackPressed();
		idle(100);
		// Back from a page other than the library returns the pager to item 0 rather than leaving.
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void backTwiceOnTheLibraryExits() {
		// The first back press on the library only warns with a toast and keeps the activity. A
		// second press finishes it.
		MainActivity a = startMain();
		a.onBackPressed();
		idle(100);
		assertEquals(a.getString(R.string.warning_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void badgesCountNotebooksAndArchives() {
		// Three notebooks with one moved to the archive: the library badge shows 2 and the archive
		// badge shows 1.
		for (int i = 0; i < 3; i++) NoteStore.Notebooks.insertNote(app, 0);
		long first = NoteStore.Notebooks.getNotes(app.getContentResolver()).get(0)._id;
		NoteStore.Notebooks.moveToArchive(app, first, 0);

		MainActivity a = startMain();
		assertEquals("2", ((TextView) drawerRow(a, R.string.nm_library).findViewById(R.id.update_indicator)).getText().toString());
		assertEquals("1", ((TextView) drawerRow(a, R.string.nm_archives).findViewById(R.id.update_indicator)).getText().toString());
	}

	@Test
	public void lastAutoSaveLineAndSetup() {
		PrefHelper.getInstance(app).setAutoSaveGoogleDrive(true);
		// An auto-save time exactly five minutes before now yields the "5 minutes ago" wording in
		// the line below.
		PrefHelper.getInstance(app).setAutosaveTime(System.currentTimeMillis() - 5 * 60 * 1000);
		MainActivity a = startMain();
		TextView line = a.findViewById(R.id.last_sync_date);
		assertEquals("Google Drive  Last saved  5 minutes ago", line.getText().toString());

		// Turning Drive auto-save off before the tap makes the tap open the auto-save options
		// screen, as the assertion below requires.
		PrefHelper.getInstance(app).setAutoSaveGoogleDrive(false);
		while (nextStarted() != null) ;
		line.performClick();
		assertEquals(AutoSaveOptionsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void pageBeingWrittenOpens() {
		startMain();
		while (nextStarted() != null) ;
		// Announces that page 9 of notebook 4 is being written; after 1100 ms of looper time the
		// main screen must have started PageDetailActivity with those ids.
		app.sendBroadcast(new Intent("kr.dravevel.neonote.broadcast.action.rendering_page_start")
				.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", 4L)
				.putExtra("kr.dravevel.neonote.broadcast.extra.page_id", 9L));
		idle(1100);
		Intent detail = nextStarted();
		while (detail != null && !detail.getComponent().getClassName().equals(PageDetailActivity.class.getName())) detail = nextStarted();
		assertNotNull(detail);
		assertEquals(4L, detail.getLongExtra("notebookId", 0));
		assertEquals(9L, detail.getLongExtra("pageId", 0));
	}

	@Test
	public void notificationTapOpensOnePage() throws Exception {
		// Page sizes are loaded and a real notebook and page 7 are created before the reservation
		// is added, because the notification's target page must exist in the provider.
		PageSizeProvider.getInstance().load(app);
		long nb = TestData.notebook(app, 610), page = TestData.page(app, nb, 610, 7);
		NoteStore.History.addReservation(app.getContentResolver(), System.currentTimeMillis() / 1000, "Plain Notebook", 7, page, nb, true);
		startMain();
		while (nextStarted() != null) ;
		// The alarm broadcast posts the reservation's notification; sending its content intent
		// opens the page.
		app.sendBroadcast(new Intent(AlarmSetter.INTENT_ALARM_BROADCAST).setPackage(app.getPackageName()));
		idle(100);
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AlarmSetter.Noti_ID).contentIntent.send();
		idle(1100);
		int pages = 0;
		for (Intent i = nextStarted(); i != null; i = nextStarted())
			if (i.getComponent().getClassName().equals(PageDetailActivity.class.getName()) && i.getLongExtra("pageId", 0) == page) pages++;
		// Exactly one PageDetailActivity for the page: none means the tap was lost, and two means
		// the page was opened twice.
		assertEquals(1, pages);
	}

	@Test
	public void vanishedDriveAccountIsForgotten() {
		// Drive backup is switched on for an account name the shadow account manager does not
		// hold, so the accounts-changed broadcast finds it missing.
		PrefHelper.getInstance(app).setGoogleDriveIsUse(true);
		PrefHelper.getInstance(app).setDriveAccountName("gone@example.com");
		MainActivity a = startMain();
		assertNotNull(drawerRow(a, R.string.set_backup));

		app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
		idle(500);
		// The missing account clears the Drive flag and the account name, and the backup row
		// leaves the drawer.
		assertFalse(PrefHelper.getInstance(app).getGoogleDriveIsUse());
		assertEquals("", PrefHelper.getInstance(app).getDriveAccountName());
		assertNull(drawerRow(a, R.string.set_backup));
	}

	@Test
	public void editAppGuideUntilNeverAgain() {
		MainActivity a = startMain();
		EditAppTutorialDialogFragment guide = (EditAppTutorialDialogFragment) a.getSupportFragmentManager().findFragmentByTag("edit_app_tutorial_dialog_fragment");
		assertNotNull(guide);
		View v = guide.getView();
		// Four taps step through the guide. The fifth tap, made with the never-again box ticked,
		// closes it and stores the choice.
		for (int i = 0; i < 4; i++) v.findViewById(R.id.bottom_view).performClick();
		((CheckBox) v.findViewById(R.id.cb_never)).setChecked(true);
		v.findViewById(R.id.bottom_view).performClick();
		idle(100);
		assertFalse(PrefHelper.getInstance(app).getShowEditAppGuide());

		// A fresh main screen must read the stored choice and not show the guide again.
		MainActivity again = startMain();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("edit_app_tutorial_dialog_fragment"));
	}

	@Test
	public void pushOpensItsDialogAndThenTheNotice() {
		// The push payload is JSON whose u field is itself a JSON string carrying the menu and the
		// notice number 7.
		PrefHelper.getInstance(app).setPushMsgInfo("{\"title\":\"New notice\",\"u\":\"{\\\"menu\\\":1,\\\"notinumber\\\":7}\"}");
		PrefHelper.getInstance(app).setPushIsRead(false);
		startMain();
		app.sendBroadcast(new Intent("kr.dravevel.neonote.broadcast.action.push_app_running")
				.putExtra("kr.dravevel.neonote.broadcast.extra.push_is_dialog", true));
		idle(100);
		// The running-app push broadcast asks for the dialog, which must arrive as a started
		// PushDialogActivity.
		Intent dialog = started(PushDialogActivity.class);
		assertNotNull(dialog);
		Robolectric.buildActivity(PushDialogActivity.class, dialog).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message is the payload's title.
		assertEquals("New notice", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		Intent notice = started(NoticeActivity.class);
		assertNotNull(notice);
		// Confirming the dialog opens the notice screen with the notice number taken from the
		// nested u object and marks the push as read.
		assertEquals(7, notice.getIntExtra("kr.dravevel.neonote.broadcast.extra.push_notinumber", -1));
		assertTrue(PrefHelper.getInstance(app).getPushIsRead());
	}
}
