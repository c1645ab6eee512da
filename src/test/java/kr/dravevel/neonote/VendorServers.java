package kr.dravevel.neonote;

import replacement.VendorServer;

/** The vendor's note, file and notice servers on this machine for one test, with fresh preferences. */
public class VendorServers extends ReplacementHost {
	public VendorServer vendor;

	@Override
	protected void before() throws Throwable {
		super.before();
		vendor = VendorServer.start(host);
	}
}
