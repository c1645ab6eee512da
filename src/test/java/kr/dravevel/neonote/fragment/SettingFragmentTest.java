/*
 * Holds openSettings, the shared setup that the other settings tests call, and a test of the
 * settings hub. openSettings binds the pen test service and connects one registered pen. It then
 * builds MainActivity and moves its ViewPager to the settings page. rowsOpenTheirPages clicks each
 * hub row, checks the tag of the fragment in the settings frame and pops back so that the next row
 * starts from the hub.
 */
package kr.dravevel.neonote.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.app.NoticeActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	/** Opens MainActivity's settings page with a registered, connected pen. */
	public static MainActivity openSettings() {
		PenTestHost.bindService();
		// Other tests look this pen up again by the same address, ending in 00:03.
		PenTestHost.connect(PenTestHost.pen("9C:7B:D2:00:00:03", "NWP-F50").address);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((ViewPager) a.findViewById(R.id.content_frame)).setCurrentItem(DrawerMenu.getDrawerMenuPosition("setting"), false);
		PenTestHost.idle();
		return a;
	}

	/** Each row of the settings hub opens its page in the settings frame. */
	@Test
	public void rowsOpenTheirPages() {
		MainActivity a = openSettings();
		FragmentManager fm = a.getSupportFragmentManager();
		// rows and tags are parallel arrays: the tag at index i must be the one row i opens. A row
		// added to one array needs its tag at the same index in the other.
		int[] rows = { R.id.setting_pen, R.id.setting_pen_manager_menu, R.id.setting_franklin, R.id.setting_email,
				R.id.setting_transcribe, R.id.setting_share, R.id.setting_customer_support, R.id.setting_auth,
				R.id.setting_auto_save, R.id.setting_backup_restore, R.id.setting_app };
		String[] tags = { SettingPenInfoFragment.TAG, SettingPenManagerFragment.TAG, "setting_alarm", "setting_email",
				"setting_transcribe", "setting_share", "setting_support", "setting_Auth",
				"setting_autosave", "setting_backup", "setting_appInfo" };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			PenTestHost.idle();
			assertEquals(tags[i], fm.findFragmentById(R.id.setting_frame).getTag());
			// Without this pop, the next row's page would be stacked on the last one and the hub
			// rows could not be reached.
			fm.popBackStackImmediate();
		}
		// The notice row starts an activity rather than placing a fragment in the settings frame.
		a.findViewById(R.id.setting_notice).performClick();
		assertEquals(NoticeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
