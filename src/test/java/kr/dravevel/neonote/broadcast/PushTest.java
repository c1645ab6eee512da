/*
 * Follows one push message from arrival to its web page. With pushes enabled, setting up
 * MainActivity must leave a token in the "pushwoosh" preferences. A faked task list then makes
 * MainActivity look like the running task, and a PUSH_MESSAGE_RECEIVE broadcast is sent. The test
 * follows the started activities from PushDialogActivity to PushWebviewActivity. next drains
 * Robolectric's queue of started activities until it reaches the wanted class, and find walks the
 * view tree for the WebView whose last loaded URL is checked.
 */
package kr.dravevel.neonote.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Collections;

import kr.dravevel.neonote.CloudTestData;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.app.PushDialogActivity;
import kr.dravevel.neonote.app.PushWebviewActivity;
import kr.dravevel.neonote.util.PrefHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** N4: registered for pushes, a push arriving while the app runs opens its dialog, which opens its web page. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Pops started intents in order and discards any of another class. A matching intent is
	 * consumed, so later calls see only newer ones; the method fails once the queue runs empty.
	 */
	private static Intent next(Application app, Class<?> k) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(k.getName())) return i;
		throw new AssertionError(k.getSimpleName() + " not started");
	}

	@Test
	public void pushWhileRunningOpensDialogAndItsPage() throws Exception {
		CloudTestData.freshPrefs();
		Application app = RuntimeEnvironment.getApplication();
		PrefHelper.getInstance(app).setPushIsUse(true);
		Robolectric.buildActivity(MainActivity.class).setup();
		SharedPreferences pw = app.getSharedPreferences("pushwoosh", Context.MODE_PRIVATE);
		assertNotNull("registered for pushes", pw.getString("push_token", null));

		// One task whose base activity is MainActivity is what ActivityManager will report as
		// running, so the push arrives while the app runs.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, MainActivity.class);
		task.numActivities = 1;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		// The push server's message, as the Pushwoosh library hands it to the app.
		String url = "http://notice.example/notice/view?no=3";
		// The action name is built from the package name, and setPackage limits delivery to this
		// app's receivers.
		Intent push = new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE").setPackage(app.getPackageName());
		push.putExtra("title", "New firmware");
		// The "u" value is a JSON string holding weburl inside the outer JSON string, so the URL
		// is encoded twice.
		push.putExtra("pw_data_json_string", new JSONObject().put("title", "New firmware")
				.put("u", new JSONObject().put("weburl", url).toString()).toString());
		app.sendBroadcast(push);
		// Idling the main looper delivers the broadcast and runs whatever it starts before the
		// queue is read.
		shadowOf(Looper.getMainLooper()).idle();

		PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, next(app, PushDialogActivity.class)).setup().get();
		AlertDialog ad = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("New firmware", shadowOf(ad).getMessage().toString());
		// The positive button is the path from the dialog to the web page; idling lets that start
		// go through.
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent web = next(app, PushWebviewActivity.class);
		PushWebviewActivity page = Robolectric.buildActivity(PushWebviewActivity.class, web).setup().get();
		WebView view = find(page.getWindow().getDecorView());
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
	}

	/**
	 * Depth-first search that returns the first WebView found, or null if the tree has none.
	 */
	private static WebView find(android.view.View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}
}
