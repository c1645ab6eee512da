/*
 * Drives pen registration against a simulated pen from PenTestSupport and a shadowed Bluetooth
 * adapter, with the service started at the beginning of each test. With no pen registered, the
 * main screen launches the intro, whose scan receives a found broadcast; four key taps then enter
 * the password, which must end up in the pens table. Other tests cover a default-password result
 * that routes to the first-password screen, a password prompt on reconnecting once the pen's
 * password has changed, and registering from the manual list with exactly one stored row.
 */
package kr.dravevel.neonote.app;

import static kr.dravevel.neonote.service.PenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.neonote.service.PenTestSupport;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.widget.NonSwipeableViewPager;
import kr.dravevel.sdk.pen.PenCtrl;

/** Registering a pen: by scanning with its password, its password asked again later, and from the list of pens. */
@RunWith(RobolectricTestRunner.class)
public class PenRegisterTest {

	/**
	 * Enables the adapter, grants fine location for scanning, names the device and turns off the
	 * GDPR and permission dialogs so they cannot interrupt the flow; the device it returns is the
	 * one put in the found broadcasts.
	 */
	private BluetoothDevice penInRange() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothDevice device = adapter.getRemoteDevice(PEN);
		shadowOf(device).setName("NWP-F50");
		PrefHelper.getInstance(RuntimeEnvironment.getApplication()).setShowNeoNoteGDPRAcceptDialog(false);
		PrefHelper.getInstance(RuntimeEnvironment.getApplication()).setShowNeoNotePermissionAcceptDialog(false);
		return device;
	}

	@Test
	public void scanFindsThePenAndItsPasswordIsEntered() throws Exception {
		startService();
		pen(2).password = "1234";
		BluetoothDevice device = penInRange();
		// the library, with no pen registered, opens the registration screen
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A one-element array lets the anonymous class record the intent. Each poll drains every
		// started activity and keeps only the intro launch.
		final Intent[] start = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next;
				while ((next = shadowOf(main).getNextStartedActivity()) != null)
					if (IntroActivity.class.getName().equals(next.getComponent().getClassName()))
						start[0] = next;
				return start[0] != null;
			}
		});
		final Activity intro = Robolectric.buildActivity(IntroActivity.class, start[0]).setup().get();

		intro.findViewById(R.id.go_register).performClick();
		intro.findViewById(R.id.go_connect_progress).performClick();
		idle(100);
		// The RSSI is given as a short, the type Bluetooth uses for this extra.
		intro.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
		final NonSwipeableViewPager pager = (NonSwipeableViewPager) intro.findViewById(R.id.viewpager);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getCurrentItem() == 3 && intro.findViewById(R.id.itro_1) != null; // SetPassword
			}
		});
		// Tapping these four keys in order must enter the pen's password "1234", which the stored
		// pen row has to hold once registration succeeds.
		for (int id : new int[] { R.id.itro_1, R.id.itro_2, R.id.itro_3, R.id.itro_4 })
			intro.findViewById(id).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getCurrentItem() == 4; // Success
			}
		});
		PenInfo pen = NoteStore.Pens.getPenInfo(intro.getContentResolver(), PEN);
		assertEquals("1234", pen.password);
	}

	@Test
	public void aPenWithoutPasswordGoesOnToItsFirstPassword() throws Exception {
		startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Simulates the intro returning with default_password set, which must lead the main screen
		// to start the first-password screen.
		Intent intro = new Intent(main, IntroActivity.class).putExtra("requestCode", IntroActivity.REQ_DEFAULT_PASSWORD);
		main.startActivityForResult(intro, IntroActivity.REQ_DEFAULT_PASSWORD);
		shadowOf(main).receiveResult(intro, Activity.RESULT_OK, new Intent().putExtra("default_password", true));
		Intent next;
		// Discards started activities until the first-password screen appears or none are left.
		while ((next = shadowOf(main).getNextStartedActivity()) != null && !FirstPasswordActivity.class.getName().equals(next.getComponent().getClassName()))
			;
		assertEquals(FirstPasswordActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aRegisteredPenAsksForItsPasswordOnTheNextConnection() throws Exception {
		NeoNoteService service = startService();
		PenCtrl.Pen pen = pen(2);
		// Connecting and then disconnecting registers the pen while it has no password; the
		// password then set on the pen no longer matches what is stored, so the next connection
		// must prompt.
		connect(service);
		binder(service).disconnectDevice();
		pen.password = "1234"; // set on the pen since
		// The main screen exists before the reconnect so that it is the activity that starts the
		// prompt.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		binder(service).connectDevice(PEN);
		final Intent[] prompt = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next;
				while ((next = shadowOf(main).getNextStartedActivity()) != null)
					if (PasswordInputActivity.class.getName().equals(next.getComponent().getClassName()))
						prompt[0] = next;
				return prompt[0] != null;
			}
		});
		Activity input = Robolectric.buildActivity(PasswordInputActivity.class, prompt[0]).setup().get();
		for (int id : new int[] { R.id.itro_1, R.id.itro_2, R.id.itro_3, R.id.itro_4 })
			input.findViewById(id).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return input.isFinishing();
			}
		});
		assertEquals("1234", NoteStore.Pens.getPenInfo(input.getContentResolver(), PEN).password);
	}

	@Test
	public void penIsChosenFromTheList() throws Exception {
		startService();
		pen(2);
		BluetoothDevice device = penInRange();
		ActivityController<ManualPenRegisterActivity> controller = Robolectric.buildActivity(ManualPenRegisterActivity.class).setup();
		final ManualPenRegisterActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.action_discovery_devices);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle(100);
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// populateItems builds the row views so that they can be clicked; it is called again after
		// the item click because the row changes to show its register button.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		idle(100);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.btn_register).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Exactly one row for the pen's address shows that registering stored it once.
		assertEquals(1, PenTestSupport.count("pens", "address='" + PEN + "'"));
	}
}
