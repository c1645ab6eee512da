/*
 * Checks the pen list: it connects a second pen beside the one openSettings already registers,
 * opens the pen manager and expects two rows. It opens the detail page for the 00:03 pen, deletes
 * it through the confirm dialog and checks that only the 00:04 pen stays in the store.
 */
package kr.dravevel.neonote.fragment;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;

@RunWith(RobolectricTestRunner.class)
public class SettingPenManagerFragmentTest {

	/** The pen manager lists both registered pens; one is opened and unregistered. */
	@Test
	public void listsPensAndUnregistersOne() {
		MainActivity a = SettingFragmentTest.openSettings();
		PenTestHost.connect(PenTestHost.pen("9C:7B:D2:00:00:04", "NWP-F50").address);

		a.findViewById(R.id.setting_pen_manager_menu).performClick();
		PenTestHost.idle();
		ListView list = (ListView) a.findViewById(R.id.setting_pen_list);
		assertEquals(2, list.getAdapter().getCount());

		// The adapter's order is not assumed: if row 0 is not the 00:03 pen, row 1 must be. That
		// choice holds only because exactly two rows were just asserted.
		int row = ((PenInfo) list.getAdapter().getItem(0)).macAddress.equals("9C:7B:D2:00:00:03") ? 0 : 1;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		PenTestHost.idle();
		assertEquals(SettingPenDetailFragment.TAG, a.getSupportFragmentManager().findFragmentById(R.id.setting_frame).getTag());
		a.findViewById(R.id.setting_pen_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PenTestHost.idle();

		ArrayList<PenInfo> pens = NoteStore.Pens.getPenInfoList(a.getContentResolver());
		assertEquals(1, pens.size());
		assertEquals("9C:7B:D2:00:00:04", pens.get(0).macAddress);
	}
}
