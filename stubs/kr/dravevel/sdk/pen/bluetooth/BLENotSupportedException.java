// Stand-in for the pen SDK's exception (kr.dravevel.sdk.pen.bluetooth.BLENotSupportedException): the host lacks Bluetooth LE.
package kr.dravevel.sdk.pen.bluetooth;

public class BLENotSupportedException extends Exception {
	public BLENotSupportedException(String msg) {
		super(msg);
	}
}
