package kr.dravevel.neonote;

import org.junit.rules.ExternalResource;

import replacement.HostServer;
import replacement.VendorServer;

/** The vendor's note, file and notice servers on this machine for one test, with fresh preferences. */
public class VendorServers extends ExternalResource {
	public HostServer host;
	public VendorServer vendor;

	@Override
	protected void before() throws Throwable {
		CloudTestData.freshPrefs();
		host = HostServer.start();
		vendor = VendorServer.start(host);
	}

	@Override
	protected void after() {
		host.stop();
	}
}
