// Stand-in for the pen SDK's exception (kr.dravevel.sdk.pen.bluetooth.lib.ProfileKeyValueLimitException): a profile name, key or value too long.
package kr.dravevel.sdk.pen.bluetooth.lib;

public class ProfileKeyValueLimitException extends Exception {
	public ProfileKeyValueLimitException(String msg) {
		super(msg);
	}
}
