/*
 * Covers two parts of the APK expansion file support. One test writes a zip at the standard
 * expansion path and checks that note page images are read from it by notebook and page number.
 * The other sends the download broadcasts and checks that the notification appears and then goes
 * away. The loader's cached static file is reset first so that the newly written archive is the
 * one opened.
 */
package kr.dravevel.neonote.expansionloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.HostServer;

/** N6: note page images come from the APK expansion file; its download notification follows its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {

	@Test
	public void pageImageIsReadFromTheExpansionFile() throws Exception {
		// Clearing the cached static field makes the loader open the archive written below rather
		// than one left from earlier.
		java.lang.reflect.Field f = ExpansionFileLoader.class.getDeclaredField("expansionFile");
		f.setAccessible(true);
		f.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		PageSizeProvider.getInstance().load(app);
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// The name follows the expansion file pattern main.<versionCode>.<package>.obb inside
		// Android/obb/<package> on external storage.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/main." + version + "." + app.getPackageName() + ".obb");
		obb.getParentFile().mkdirs();
		byte[] image = {(byte) 0xff, (byte) 0xd8, 9, 8, 7, (byte) 0xff, (byte) 0xd9};
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(obb))) {
			// The entry is stored under notebook 610, page 5, which the lookup below asks for.
			ZipEntry e = new ZipEntry("3_27_610/3_27_610_5.jpg");
			e.setMethod(ZipEntry.STORED); // expansion files hold their entries uncompressed
			// STORED entries need their size and CRC set before putNextEntry, otherwise
			// ZipOutputStream throws a ZipException.
			e.setSize(image.length);
			CRC32 crc = new CRC32();
			crc.update(image);
			e.setCrc(crc.getValue());
			zos.putNextEntry(e);
			zos.write(image);
			zos.closeEntry();
		}

		assertArrayEquals(image, HostServer.readAll(FileUtils.getNoteImageInputStream(app, 610, 5)));
		// Page 6 has no entry, so the lookup yields null rather than failing.
		assertNull(FileUtils.getNoteImageInputStream(app, 610, 6));
	}

	@Test
	public void downloadNotificationFollowsItsBroadcasts() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// setPackage limits the broadcast to this app's receiver, and the extra asks it to start
		// the notification.
		Intent start = new Intent(ExpansionBroadcastReceiver.BroadcastIntent).setPackage(app.getPackageName())
				.putExtra(ExpansionBroadcastReceiver.ExpBroadcastInfo, ExpansionBroadcastReceiver.StartNotification);
		app.sendBroadcast(start);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(nm).getNotification(ExpansionBroadcastReceiver.NotiID));

		// The same action without the StartNotification extra removes the notification, which
		// leaves none posted.
		app.sendBroadcast(new Intent(ExpansionBroadcastReceiver.BroadcastIntent).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
	}
}
