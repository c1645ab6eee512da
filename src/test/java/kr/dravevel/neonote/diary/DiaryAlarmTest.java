/*
 * Drives the daily diary alarm end to end under Robolectric. A reservation stored for the current
 * moment is picked up when the alarm fires, shown as a notification, and tapping that notification
 * starts activities that end at the page detail screen. A second test walks the alarm-time dialogs
 * and checks when the first trigger falls. Each test starts from fresh preferences and a bare host
 * activity with the alarm settings fragment attached, because the switch and buttons live in that
 * fragment's view.
 */
package kr.dravevel.neonote.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.app.PageDetailActivity;
import kr.dravevel.neonote.fragment.SettingAlarmFragment;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Switching the alarm on schedules it; it posts today's reservations, whose tap opens the page. */
@RunWith(RobolectricTestRunner.class)
public class DiaryAlarmTest {

	@Test
	public void alarmNotifiesReservationAndOpensItsPage() throws Exception {
		CloudTestData.freshPrefs();
		Application app = RuntimeEnvironment.getApplication();
		PageSizeProvider.getInstance().load(app);
		// parseId takes the row id from the end of each returned URI, so nb and page are the plain
		// ids that the opened page's extras are later compared with.
		long nb = ContentUris.parseId(NoteStore.Notebooks.insertNote(app, 610));
		long page = ContentUris.parseId(NoteStore.Pages.insertPage(app.getContentResolver(), nb, 610, 7));
		// The reservation time is given in seconds, hence the division by 1000. Using the current
		// second places it in today, which the notification check below depends on.
		NoteStore.History.addReservation(app.getContentResolver(), System.currentTimeMillis() / 1000, "Plain Notebook", 7, page, nb, true);

		BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
		SettingAlarmFragment frag = new SettingAlarmFragment();
		// commitNow attaches the fragment synchronously, so getView() is already non-null on the
		// next line.
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
		((Switch) frag.getView().findViewById(R.id.setting_franklin_switch)).setChecked(true);

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// getNextScheduledAlarm returns the earliest pending alarm, or null when nothing was
		// scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertNotNull("switching on schedules the alarm", alarm);
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, so the alarm repeats once a day.
		assertEquals(24L * 60 * 60 * 1000, alarm.getIntervalMs());
		// Sending the alarm's PendingIntent fires it at once instead of waiting for its time;
		// idling the main looper then runs the work it posts.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(AlarmSetter.Noti_ID);
		assertNotNull("today's reservation is notified", n);
		// Sending the content intent stands in for the user tapping the notification.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		// Drains the started activities in order. MainActivity starts are accepted and skipped
		// until PageDetailActivity appears; any other activity fails the test, and so does running
		// out of intents, through the assertNotNull.
		while (true) {
			Intent started = shadowOf(app).getNextStartedActivity();
			assertNotNull("the page is opened", started);
			if (PageDetailActivity.class.getName().equals(started.getComponent().getClassName())) {
				// The -1 defaults make a missing extra fail, because real ids are positive.
				assertEquals(nb, started.getLongExtra("notebookId", -1));
				assertEquals(page, started.getLongExtra("pageId", -1));
				break;
			}
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		}
		// Nothing remains posted after the tap, so opening the page also clears the notification.
		assertEquals(0, shadowOf(nm).size());
	}

	// An alarm time already passed today (midnight) is first scheduled for that time tomorrow, not in the past.
	@Test
	public void passedAlarmTimeIsScheduledForTomorrow() throws Exception {
		CloudTestData.freshPrefs();
		Application app = RuntimeEnvironment.getApplication();
		BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
		SettingAlarmFragment frag = new SettingAlarmFragment();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitNow();
		((Switch) frag.getView().findViewById(R.id.setting_franklin_switch)).setChecked(true);

		// now is taken before the dialogs run, so it is never later than the moment the alarm is
		// scheduled.
		long now = System.currentTimeMillis();
		frag.getView().findViewById(R.id.setting_franklin_setAlarm).performClick();
		// The alert's positive button leads on to the time picker; idling lets that picker show
		// before it is fetched.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(0, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		long first = shadowOf(am).getNextScheduledAlarm().getTriggerAtMs();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(first);
		assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		// Example: at 15:00 the next midnight is 9 hours ahead. That lies above now and within one
		// day of it, whereas today's midnight would fail the first bound.
		assertTrue("first alarm lies ahead: " + at.getTime(), first > now && first <= now + 24L * 60 * 60 * 1000);
	}
}
