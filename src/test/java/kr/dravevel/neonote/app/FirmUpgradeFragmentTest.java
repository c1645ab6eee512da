package kr.dravevel.neonote.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.ReplacementHost;
import kr.dravevel.neonote.fragment.PenTestHost;
import kr.dravevel.neonote.fragment.SettingFragmentTest;
import kr.dravevel.sdk.pen.PenCtrl;
import replacement.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
public class FirmUpgradeFragmentTest {
	@Rule
	public ReplacementHost mServers = new ReplacementHost();
	private FirmwareServer mFirmware;

	@Before
	public void startServers() throws Exception {
		mFirmware = new FirmwareServer(mServers.host);
		mFirmware.addFirmware("NWP-F50", "COMMON", "1.10", new byte[64 * 1024]);
	}

	/** Opens the firmware page from the pen info page; it checks the server for a newer version. */
	private Button openFirmware(MainActivity a) {
		a.findViewById(R.id.setting_pen).performClick();
		PenTestHost.idle();
		a.findViewById(R.id.setting_FWUpdate).performClick();
		PenTestHost.idle();
		// the settings frame's page, not the firmware page of the main pager
		View page = a.getSupportFragmentManager().findFragmentById(R.id.setting_frame).getView();
		Button btn = (Button) page.findViewById(R.id.btn_firm);
		PenTestHost.waitFor(() -> btn.isEnabled());
		assertTrue(((TextView) page.findViewById(R.id.firm_ver_new)).getText().toString().endsWith("1.10"));
		return btn;
	}

	/** The newer firmware on the server is found, downloaded and sent to the pen; list and file come over TLS. */
	@Test
	public void upgradesThePen() {
		MainActivity a = SettingFragmentTest.openSettings();
		PenCtrl.Pen pen = PenCtrl.getInstance().getPen("9C:7B:D2:00:00:03");
		openFirmware(a).performClick();
		PenTestHost.waitFor(() -> "1.10".equals(pen.fwVersion));
		assertTrue(mServers.host.requests.stream().anyMatch(r -> r.secure && r.host.startsWith("files.example") && r.path.endsWith("/firmware_all_3.json")));
		assertTrue(mServers.host.requests.stream().anyMatch(r -> r.secure && r.host.startsWith("fw.example") && r.path.endsWith("/files/FW_NWP-F50_1.10.bin")));
	}

	/** Stopping during the download stops it: nothing is sent to the pen. */
	@Test
	public void stopEndsTheDownload() throws Exception {
		MainActivity a = SettingFragmentTest.openSettings();
		PenCtrl.Pen pen = PenCtrl.getInstance().getPen("9C:7B:D2:00:00:03");
		mFirmware.setBytesPerSecond(16 * 1024);
		Button btn = openFirmware(a);
		btn.performClick();
		btn.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PenTestHost.waitFor(() -> btn.isEnabled());
		Thread.sleep(500);
		PenTestHost.idle();
		assertEquals("1.00", pen.fwVersion);
		// a stopped download never reports its end (which would send the partial file)
		assertFalse(shadowOf(a.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
				"kr.dravevel.neonote.broadcast.action.firm_download_state".equals(i.getAction())
						&& i.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_state", 0) == 2));
		assertEquals(a.getString(R.string.fu_update_now), btn.getText().toString());
	}
}
