package kr.dravevel.neonote.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.fragment.PenTestHost;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;

@RunWith(RobolectricTestRunner.class)
public class SettingForceModifyActivityTest {

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Dragging the middle point of the curve up and saving keeps the new points and sends them to the pen. */
	@Test
	public void savesCalibrationPoints() {
		PenTestHost.bindService();
		String mac = PenTestHost.pen("9C:7B:D2:00:00:02", "NWP-F50").address;
		PenTestHost.connect(mac);
		// The service sets the model's default points from blanked literals (""); a straight line
		// stands for them, and for the points of an earlier calibration.
		NeoNoteApplication.DEFAULT_CONTROL_POINT = "0,0,128,128,255,255";
		PrefHelper.getInstance(RuntimeEnvironment.getApplication()).setCalibrateControlPoint(mac, 0, 0, 128, 128, 255, 255);

		ActivityController<SettingForceModifyActivity> c = Robolectric.buildActivity(SettingForceModifyActivity.class).setup();
		View graph = c.get().findViewById(R.id.press_graph_view);
		float cx = graph.getWidth() / 2f, cy = graph.getHeight() / 2f;
		touch(graph, MotionEvent.ACTION_DOWN, cx, cy);
		touch(graph, MotionEvent.ACTION_MOVE, cx, cy / 2);
		touch(graph, MotionEvent.ACTION_UP, cx, cy / 2);
		c.get().findViewById(R.id.btn_save).performClick();
		c.pause().stop().destroy();

		PrefHelper pref = PrefHelper.getInstance(c.get());
		String[] p = pref.getCalibrateControlPoint(mac).split(",");
		assertFalse(pref.isDefaultSetCalibrateFactor(mac));
		assertTrue("middle point raised: " + p[3], Integer.parseInt(p[3]) > 150);
		// and sent: the pen applies the saved factor to the pressure of its dots
		assertArrayEquals(pref.getCalibrateFactor(mac), ReflectionHelpers.<float[]>getField(PenCtrl.getInstance(), "mCalibrate"), 0f);
	}
}
