/*
 * Tests the pen info page against the pen that PenTestHost simulates after openSettings. The first
 * test reads storage and battery, then changes the name, auto power, sound, auto power-off time
 * and force. Each change is checked on the pen object and in PrefHelper, with polling wherever the
 * pen is reached asynchronously. The second test checks that the empty status left after a
 * disconnect keeps the stored auto power-off. The third turns developer mode on with title taps
 * and resets the static flags it changes.
 */
package kr.dravevel.neonote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.TestData;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.pen.PenCtrl;

@RunWith(RobolectricTestRunner.class)
public class SettingPenInfoFragmentTest {

	/**
	 * Idles first so that the list is populated, then clicks the row with a view built fresh from
	 * the adapter. The row index is used as both the position and the id.
	 */
	private static void pickRow(MainActivity a, int listId, int row) {
		PenTestHost.idle();
		ListView list = (ListView) a.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** The pen info page shows the pen's status and each setting reaches the pen and the preferences. */
	@Test
	public void pensSettingsReachThePen() {
		MainActivity a = SettingFragmentTest.openSettings();
		PenCtrl.Pen pen = PenCtrl.getInstance().getPen("9C:7B:D2:00:00:03");
		// The storage summary shows the free share: 30 used gives the "70%" awaited below.
		pen.usedMemory = 30;
		a.findViewById(R.id.setting_pen).performClick();
		PenTestHost.waitFor(() -> "70%".equals(((TextView) a.findViewById(R.id.setting_storage_summary)).getText().toString()));
		// The 80% battery value comes from the simulated pen, not from this test.
		assertEquals("80%", ((TextView) a.findViewById(R.id.setting_battery)).getText().toString());

		EditText name = (EditText) a.findViewById(R.id.setting_edit_pen_name);
		name.setText("myPen");
		// The name is saved on the done action, not on setText alone.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("myPen", NoteStore.Pens.getPenInfo(a.getContentResolver(), pen.address).penName);

		((Switch) a.findViewById(R.id.setting_auto_Power)).setChecked(false);
		((Switch) a.findViewById(R.id.setting_sound)).setChecked(false);
		// Switch changes reach the pen asynchronously, so the test waits for both fields before
		// checking the sound preference.
		PenTestHost.waitFor(() -> !pen.autoPowerOn && !pen.beep);
		assertFalse(PrefHelper.getInstance(a).getSound());

		a.findViewById(R.id.setting_auto_poweroff).performClick();
		// Row 2 of the power-off list is expected to map to 40, on the pen and in the preferences
		// alike.
		pickRow(a, R.id.autooff_list, 2);
		PenTestHost.waitFor(() -> pen.autoPowerOffTime == 40);
		assertEquals(40, PrefHelper.getInstance(a).getAutoPowerOff());
		// Popping returns to the pen info page, where the force row lives.
		a.getSupportFragmentManager().popBackStackImmediate();

		a.findViewById(R.id.setting_force).performClick();
		// Row 1 of the force list is expected to map to sensitivity 3.
		pickRow(a, R.id.force_list, 1);
		PenTestHost.waitFor(() -> pen.sensitivity == 3);
		assertEquals(3, PrefHelper.getInstance(a).getForce());
	}

	/** The empty status the service leaves after a disconnect does not overwrite the pen's stored settings. */
	@Test
	public void emptyStatusKeepsSettings() {
		MainActivity a = SettingFragmentTest.openSettings();
		// The stored value is set before the disconnect so the assert can show that reopening the
		// page did not replace it.
		PrefHelper.getInstance(a).setAutoPowerOff(40);
		ServiceBindingHelper.disconnectDevice();
		PenTestHost.waitFor(() -> !ServiceBindingHelper.isDeviceConnected());
		a.findViewById(R.id.setting_pen).performClick();
		PenTestHost.idle();
		assertEquals(40, PrefHelper.getInstance(a).getAutoPowerOff());
	}

	/** The checker row stays hidden until twelve taps on the pen info title turn developer mode on and show it. */
	@Test
	public void titleTouchesTurnDeveloperModeOn() {
		MainActivity a = SettingFragmentTest.openSettings();
		a.findViewById(R.id.setting_pen).performClick();
		PenTestHost.idle();
		assertEquals(View.GONE, a.findViewById(R.id.setting_checker).getVisibility());
		for (int i = 0; i < 12; i++)
			TestData.tap(a.findViewById(R.id.setting_pen_info_title));
		assertTrue(Configuration.DEVELOPER_MODE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.setting_checker).getVisibility());
		((Switch) a.findViewById(R.id.setting_checker_switch)).setChecked(true);
		assertTrue(Configuration.NCODE_CHECKER_MODE);
		// These are static flags, so they are reset here to keep them out of later tests in the
		// same process. A failed assert above skips this reset.
		Configuration.DEVELOPER_MODE = Configuration.NCODE_CHECKER_MODE = false;
	}
}
