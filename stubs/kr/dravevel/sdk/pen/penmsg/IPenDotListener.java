// Stand-in for the pen SDK's listener (kr.dravevel.sdk.pen.penmsg.IPenDotListener): live dots from the pen.
package kr.dravevel.sdk.pen.penmsg;

import kr.dravevel.sdk.ink.structure.Dot;

public interface IPenDotListener {
	void onReceiveDot(String deviceAddress, Dot dot);
}
