// Stand-in for the pen SDK's listener (kr.dravevel.sdk.pen.penmsg.IPenMsgListener): messages from the pen.
package kr.dravevel.sdk.pen.penmsg;

public interface IPenMsgListener {
	void onReceiveMessage(String deviceAddress, PenMsg msg);
}
