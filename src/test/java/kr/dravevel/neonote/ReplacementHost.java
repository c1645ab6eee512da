package kr.dravevel.neonote;

import org.junit.rules.ExternalResource;

import replacement.HostServer;

/** The replacement servers' host on this machine for one test, with fresh preferences; the test adds the servers it needs. */
public class ReplacementHost extends ExternalResource {
	public HostServer host;

	@Override
	protected void before() throws Throwable {
		CloudTestData.freshPrefs();
		host = HostServer.start();
	}

	@Override
	protected void after() {
		host.stop();
	}
}
