// Stand-in for the pen SDK's exception (kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException): the pen's protocol lacks the request.
package kr.dravevel.sdk.pen.bluetooth.lib;

public class ProtocolNotSupportedException extends Exception {
	public ProtocolNotSupportedException(String msg) {
		super(msg);
	}
}
