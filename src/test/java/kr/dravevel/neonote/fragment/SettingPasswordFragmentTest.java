package kr.dravevel.neonote.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.FirstPasswordActivity;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.pen.PenCtrl;

@RunWith(RobolectricTestRunner.class)
public class SettingPasswordFragmentTest {

	private static void type(Activity a, String digits) {
		int[] keys = { R.id.set_btn_0, R.id.set_btn_1, R.id.set_btn_2, R.id.set_btn_3, R.id.set_btn_4,
				R.id.set_btn_5, R.id.set_btn_6, R.id.set_btn_7, R.id.set_btn_8, R.id.set_btn_9 };
		for (char c : digits.toCharArray())
			a.findViewById(keys[c - '0']).performClick();
	}

	/** A password typed twice reaches the pen and the pens row; the next connection passes it. */
	@Test
	public void setsPenPassword() {
		PenTestHost.bindService();
		PenCtrl.Pen pen = PenTestHost.pen("9C:7B:D2:00:00:01", "NWP-F50");
		PenTestHost.connect(pen.address);

		Activity a = Robolectric.buildActivity(FirstPasswordActivity.class).setup().get();
		type(a, "1234");
		type(a, "1234");
		PenTestHost.waitFor(() -> "1234".equals(NoteStore.Pens.getPenInfo(a.getContentResolver()).password));

		assertEquals("1234", pen.password);

		ServiceBindingHelper.disconnectDevice();
		ServiceBindingHelper.connectDevice(pen.address);
		// the pen now asks for the password; the app answers with the one it stored
		PenTestHost.waitFor(() -> ServiceBindingHelper.isDeviceConnected());
	}
}
