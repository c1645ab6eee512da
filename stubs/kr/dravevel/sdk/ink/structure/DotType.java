// Stand-in for the pen SDK's dot type (kr.dravevel.sdk.ink.structure.DotType): pen down, move and up codes.
package kr.dravevel.sdk.ink.structure;

public enum DotType {
	PEN_ACTION_DOWN(0x11), PEN_ACTION_MOVE(0x12), PEN_ACTION_UP(0x14);

	private final int value;

	DotType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static boolean isPenActionDown(int type) {
		return type == PEN_ACTION_DOWN.value;
	}

	public static boolean isPenActionMove(int type) {
		return type == PEN_ACTION_MOVE.value;
	}

	public static boolean isPenActionUp(int type) {
		return type == PEN_ACTION_UP.value;
	}
}
