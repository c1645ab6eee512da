// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient).
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
	public abstract void connect();

	public abstract void disconnect();

	public abstract boolean isConnected();
}
