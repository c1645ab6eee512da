// Stand-in for the pen SDK's message types (kr.dravevel.sdk.pen.penmsg.PenMsgType): the codes NeoNoteService switches on.
package kr.dravevel.sdk.pen.penmsg;

public class PenMsgType {
	public static final int PEN_CONNECTION_TRY = 1;
	public static final int PEN_CONNECTION_SUCCESS = 2;
	public static final int PEN_CONNECTION_FAILURE = 3;
	public static final int PEN_DISCONNECTED = 4;
	public static final int PEN_AUTHORIZED = 5;
	public static final int PEN_FW_VERSION = 16;
	public static final int PEN_STATUS = 17;
	public static final int PEN_SETUP_SUCCESS = 18;
	public static final int PEN_SETUP_FAILURE = 19;
	public static final int PEN_SETUP_AUTO_SHUTDOWN_RESULT = 20;
	public static final int PEN_SETUP_SENSITIVITY_RESULT = 21;
	public static final int PEN_SETUP_BEEP_RESULT = 22;
	public static final int PEN_SETUP_PEN_TIP_COLOR_RESULT = 23;
	public static final int PEN_SETUP_SENSITIVITY_RESULT_FSC = 25;
	public static final int PEN_CALIBRATION_SUCCESS = 32;
	public static final int PEN_CALIBRATION_FAILURE = 33;
	public static final int PEN_FW_UPGRADE_STATUS = 34;
	public static final int PEN_FW_UPGRADE_SUCCESS = 35;
	public static final int PEN_FW_UPGRADE_FAILURE = 36;
	public static final int PEN_FW_UPGRADE_SUSPEND = 37;
	public static final int PASSWORD_ILLEGAL = 38;
	public static final int OFFLINE_DATA_NOTE_LIST = 48;
	public static final int OFFLINE_DATA_SEND_START = 49;
	public static final int OFFLINE_DATA_SEND_STATUS = 50;
	public static final int OFFLINE_DATA_SEND_SUCCESS = 51;
	public static final int OFFLINE_DATA_SEND_FAILURE = 52;
	public static final int OFFLINE_DATA_FILE_CREATED = 53;
	public static final int OFFLINE_DATA_SEND_END = 55;
	public static final int PROFILE_CREATE = 66;
	public static final int PROFILE_INFO = 68;
	public static final int PROFILE_READ_VALUE = 69;
	public static final int PROFILE_WRITE_VALUE = 70;
	public static final int PASSWORD_REQUEST = 81;
	public static final int PASSWORD_SETUP_SUCCESS = 82;
	public static final int PASSWORD_SETUP_FAILURE = 83;
	public static final int PEN_CONNECTION_FAILURE_BTDUPLICATE = 84;
	/** 112..119: stroke error logs */
	public static final int ERROR_LOG = 112;

	public static final int PROFILE_STATUS_SUCCESS = 0;
	public static final int PROFILE_STATUS_NO_EXIST_PROFILE = 0x11;
	public static final int PROFILE_STATUS_NO_EXIST_KEY = 0x21;
	public static final int PROFILE_STATUS_NO_PERMISSION = 0x30;
}
