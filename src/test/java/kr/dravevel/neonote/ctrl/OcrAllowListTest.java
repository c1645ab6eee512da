/*
 * Each test adds one pen name to the vendor server's OCR allow list and fetches that list with
 * AsyncOcrAllowList. It then binds the pen service, connects a pen named NWP-F50 and reads
 * PrefHelper's OCR user flag.
 */
package kr.dravevel.neonote.ctrl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import kr.dravevel.neonote.VendorServers;
import kr.dravevel.neonote.fragment.PenTestHost;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** N2: the allow list from the file server decides whether a connected protocol 2 pen is an OCR user. */
@RunWith(RobolectricTestRunner.class)
public class OcrAllowListTest {
	@Rule
	public VendorServers mServers = new VendorServers();
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits until the fetched list is stored, so it is in place before the pen connects.
	 */
	private boolean connectWithList(String allowed, String address) {
		mServers.vendor.ocrAllowList.add(allowed);
		new AsyncOcrAllowList(mApp).execute();
		PenTestHost.waitFor(() -> PrefHelper.getInstance(mApp).getOcrAllowListJson() != null);
		PenTestHost.bindService();
		PenCtrl.Pen pen = PenTestHost.pen(address, "NWP-F50");
		PenTestHost.connect(pen.address);
		return PrefHelper.getInstance(mApp).getOCRUser();
	}

	@Test
	public void listedPenIsOcrUser() {
		// The listed name matches the connected pen's name, so the flag is set.
		assertTrue(connectWithList("NWP-F50", "9C:7B:D2:00:00:31"));
	}

	@Test
	public void unlistedPenIsNot() {
		// A different name is listed, so the same pen is not an OCR user; each test uses its own
		// pen address.
		assertFalse(connectWithList("NWP-F121", "9C:7B:D2:00:00:32"));
	}
}
