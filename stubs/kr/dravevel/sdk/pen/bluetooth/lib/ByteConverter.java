// Stand-in for the pen SDK's byte helper (kr.dravevel.sdk.pen.bluetooth.lib.ByteConverter): little-endian, as the pen's protocol.
package kr.dravevel.sdk.pen.bluetooth.lib;

public class ByteConverter {
	public static byte[] intTobyte(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static byte[] shortTobyte(short v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}
}
