// Stand-in for the pen SDK's pen controller (kr.dravevel.sdk.pen.PenCtrl) and for the pen itself.
// Pens in range are PenCtrl.Pen objects that an example or test adds (addPen); connect() answers with the
// messages a pen sends (1 try, 2 connected, 16 info, 81 password request or 5 authorised, 17 status) and
// every request is answered as a pen would, on the SDK's own thread. The pen's part -- the dots a person
// writes, the strokes stored offline, error logs -- goes to the listeners the app registered.
// A profile write is checked against the password the profile was created with; an empty one is refused.
package kr.dravevel.sdk.pen;

import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.pen.bluetooth.BLENotSupportedException;
import kr.dravevel.sdk.pen.bluetooth.lib.ProfileKeyValueLimitException;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.pen.offline.OfflineFile;
import kr.dravevel.sdk.pen.offline.OfflineFileParser;
import kr.dravevel.sdk.pen.penmsg.IOfflineDataListener;
import kr.dravevel.sdk.pen.penmsg.IPenDotListener;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;
import kr.dravevel.sdk.pen.penmsg.PenMsg;
import kr.dravevel.sdk.pen.penmsg.PenMsgType;
import kr.dravevel.sdk.util.NLog;

public class PenCtrl {

	/** A pen: its identity, settings, password, profiles and the strokes it keeps offline. */
	public static class Pen {
		public final String address;
		public String subName, deviceName, fwVersion = "1.00";
		public int protocolVersion;
		public boolean supportProfile;
		public int pressSensorType = 0;
		public String password = "";
		public int retryCount = 0;
		public boolean autoPowerOn = true, beep = true, hoverMode = false, capOff = false;
		public int autoPowerOffTime = 20, sensitivity = 0, penTipColor = 0xFF000000, battery = 80, usedMemory = 0;
		public final ArrayList<Stroke> offlineStrokes = new ArrayList<Stroke>();
		final HashMap<String, byte[]> profilePass = new HashMap<String, byte[]>();
		final HashMap<String, LinkedHashMap<String, byte[]>> profiles = new HashMap<String, LinkedHashMap<String, byte[]>>();

		public Pen(String address, String subName, String deviceName, int protocolVersion) {
			this.address = address;
			this.subName = subName;
			this.deviceName = deviceName;
			this.protocolVersion = protocolVersion;
			this.supportProfile = protocolVersion == 2;
		}
	}

	private static final int PASSWORD_RESET_COUNT = 10;
	private static final int PROFILE_NAME_LIMIT = 8, PROFILE_KEY_LIMIT = 16, PROFILE_VALUE_LIMIT = 256;

	private static PenCtrl myInstance;

	private final ExecutorService mPenThread = Executors.newSingleThreadExecutor();
	private final HashMap<String, Pen> mPens = new HashMap<String, Pen>();

	private IPenMsgListener mListener;
	private IPenDotListener mDotListener;
	private IOfflineDataListener mOfflineListener;
	private boolean mAllowOfflineData = true;
	private float[] mCalibrate;

	private Pen mPen;
	private boolean mAuthorized;
	private String mConnecting;
	private boolean mUpgradeSuspended;

	public static synchronized PenCtrl getInstance() {
		if (myInstance == null)
			myInstance = new PenCtrl();
		return myInstance;
	}

	// ---------------------------------------------------------------- the pen's side

	/** A pen switched on in range. */
	public synchronized void addPen(Pen pen) {
		mPens.put(pen.address, pen);
	}

	public synchronized Pen getPen(String address) {
		return mPens.get(address);
	}

	public IPenMsgListener getListener() {
		return mListener;
	}

	public IOfflineDataListener getOffLineDataListener() {
		return mOfflineListener;
	}

	/** A dot written with the connected pen: calibrated, then handed to the dot listener. */
	public void writeDot(final Dot dot) {
		mPenThread.execute(new Runnable() {
			@Override
			public void run() {
				if (mPen == null || !mAuthorized || mDotListener == null)
					return;
				dot.pressure = OfflineFileParser.calibrate(mCalibrate, dot.pressure);
				mDotListener.onReceiveDot(mPen.address, dot);
			}
		});
	}

	/** Writes a stroke through (x, y) pairs from pen down to pen up. */
	public void writeStroke(int sectionId, int ownerId, int noteId, int pageId, float... xy) {
		long ts = System.currentTimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int type = i == 0 ? DotType.PEN_ACTION_DOWN.getValue()
					: i == xy.length - 2 ? DotType.PEN_ACTION_UP.getValue() : DotType.PEN_ACTION_MOVE.getValue();
			Dot d = new Dot(0, 0, 0, 0, 128, type, ts + i * 5, sectionId, ownerId, noteId, pageId, 0, 0, 0, 0, 0);
			d.x = xy[i];
			d.y = xy[i + 1];
			writeDot(d);
		}
	}

	// ---------------------------------------------------------------- listeners

	public void setListener(IPenMsgListener listener) {
		mListener = listener;
	}

	public void setDotListener(IPenDotListener listener) {
		mDotListener = listener;
	}

	public void setOffLineDataListener(IOfflineDataListener listener) {
		mOfflineListener = listener;
	}

	public void setAllowOfflineData(boolean allow) {
		mAllowOfflineData = allow;
	}

	private void send(final int type, final Object content) {
		final String address = mPen != null ? mPen.address : mConnecting;
		mPenThread.execute(new Runnable() {
			@Override
			public void run() {
				NLog.d("[PenCtrl] message " + type + " " + content);
				if (mListener != null)
					mListener.onReceiveMessage(address, new PenMsg(type, content == null ? "{}" : content.toString()));
			}
		});
	}

	private static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	// ---------------------------------------------------------------- connection

	public synchronized void connect(String address) throws BLENotSupportedException {
		if (mPen != null)
			disconnect();
		mConnecting = address;
		send(PenMsgType.PEN_CONNECTION_TRY, null);
		Pen pen = mPens.get(address);
		if (pen == null) {
			send(PenMsgType.PEN_CONNECTION_FAILURE, null);
			mConnecting = null;
			return;
		}
		mPen = pen;
		mAuthorized = false;
		send(PenMsgType.PEN_CONNECTION_SUCCESS, null);
		send(PenMsgType.PEN_FW_VERSION, json("firmware_version", pen.fwVersion, "sub_name", pen.subName, "device_name", pen.deviceName,
				"press_sensor_type", pen.pressSensorType, "protocol_version", String.valueOf(pen.protocolVersion)));
		if (pen.password.length() > 0)
			requestPassword();
		else
			authorize();
	}

	private void authorize() {
		mAuthorized = true;
		send(PenMsgType.PEN_AUTHORIZED, json("pen_password", mPen.password));
		reqPenStatus();
	}

	public synchronized void disconnect() {
		if (mPen == null)
			return;
		send(PenMsgType.PEN_DISCONNECTED, null);
		mPen = null;
		mAuthorized = false;
		mConnecting = null;
	}

	public synchronized String getConnectedDevice() {
		return mPen != null && mAuthorized ? mPen.address : null;
	}

	public synchronized String getConnectingDevice() {
		return mConnecting;
	}

	public synchronized int getProtocolVersion() {
		return mPen != null ? mPen.protocolVersion : -1;
	}

	public synchronized boolean isSupportPenProfile() {
		return mPen != null && mPen.supportProfile;
	}

	public synchronized boolean unpairDevice(String address) {
		if (mPen != null && mPen.address.equals(address))
			disconnect();
		return mPens.containsKey(address);
	}

	public synchronized void inputPassword(String password) {
		if (mPen == null || mAuthorized)
			return;
		if (mPen.password.equals(password)) {
			mPen.retryCount = 0;
			authorize();
		} else if (++mPen.retryCount >= PASSWORD_RESET_COUNT) {
			// the pen wipes its password and its offline data, then drops the connection
			mPen.retryCount = 0;
			mPen.password = "";
			mPen.offlineStrokes.clear();
			disconnect();
		} else {
			requestPassword();
		}
	}

	/** Protocol 1 pens count the tries left, protocol 2 pens the failed tries. */
	private void requestPassword() {
		int retry = mPen.protocolVersion == 1 ? PASSWORD_RESET_COUNT - mPen.retryCount : mPen.retryCount;
		send(PenMsgType.PASSWORD_REQUEST, json("retry_count", retry, "reset_count", PASSWORD_RESET_COUNT));
	}

	public synchronized void reqSetupPassword(String oldPassword, String newPassword) {
		if (mPen == null)
			return;
		if (mPen.password.equals(oldPassword == null ? "" : oldPassword)) {
			mPen.password = newPassword == null ? "" : newPassword;
			send(PenMsgType.PASSWORD_SETUP_SUCCESS, null);
		} else {
			send(PenMsgType.PASSWORD_SETUP_FAILURE, null);
		}
	}

	public synchronized void reqPenStatus() {
		if (mPen == null || !mAuthorized)
			return;
		JSONObject status = json("protocol_version", String.valueOf(mPen.protocolVersion), "timetick", System.currentTimeMillis(),
				"force_max", 255, "battery", mPen.battery, "used_memory", mPen.usedMemory, "auto_power_onoff", mPen.autoPowerOn,
				"hover_mode", mPen.hoverMode, "beep", mPen.beep, "auto_power_off_time", mPen.autoPowerOffTime, "sensitivity", mPen.sensitivity);
		if (mPen.protocolVersion == 1) {
			try {
				status.put("acceleration_sensor_onoff", true);
				status.put("status", "ok");
				status.put("timezone", 0);
				status.put("pen_tip_color", mPen.penTipColor);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		send(PenMsgType.PEN_STATUS, status);
	}

	// ---------------------------------------------------------------- notes and offline data

	public void reqAddUsingNoteAll() {
	}

	public void reqAddUsingNote(int sectionId, int ownerId) {
	}

	public void reqAddUsingNote(int[] noteIds, int[] sectionIds) {
	}

	/** Notes the pen holds offline, each once. */
	public synchronized void reqOfflineDataList() {
		if (mPen == null)
			return;
		JSONArray list = new JSONArray();
		ArrayList<String> seen = new ArrayList<String>();
		if (mAllowOfflineData) {
			for (Stroke s : mPen.offlineStrokes) {
				String key = s.sectionId + "_" + s.ownerId + "_" + s.noteId;
				if (!seen.contains(key)) {
					seen.add(key);
					list.put(json("section_id", s.sectionId, "owner_id", s.ownerId, "note_id", s.noteId));
				}
			}
		}
		send(PenMsgType.OFFLINE_DATA_NOTE_LIST, list);
	}

	/** Sends the note's offline strokes: a file (protocol 1, kept until removed) or the listener (protocol 2, then dropped). */
	public synchronized void reqOfflineData(int sectionId, int ownerId, int noteId) {
		if (mPen == null)
			return;
		final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
		int size = 0;
		for (Stroke s : mPen.offlineStrokes) {
			if (s.sectionId == sectionId && s.ownerId == ownerId && s.noteId == noteId) {
				strokes.add(s);
				size += 16 * s.size();
			}
		}
		send(PenMsgType.OFFLINE_DATA_SEND_START, null);
		send(PenMsgType.OFFLINE_DATA_SEND_STATUS, json("total_size", size, "received_size", size / 2));
		send(PenMsgType.OFFLINE_DATA_SEND_STATUS, json("total_size", size, "received_size", size));
		if (mPen.protocolVersion == 1) {
			try {
				File file = OfflineFile.write(sectionId, ownerId, noteId, strokes);
				send(PenMsgType.OFFLINE_DATA_FILE_CREATED, json("section_id", sectionId, "owner_id", ownerId, "note_id", noteId, "file_path", file.getAbsolutePath()));
				send(PenMsgType.OFFLINE_DATA_SEND_SUCCESS, null);
			} catch (Exception e) {
				NLog.e("[PenCtrl] offline file", e);
				send(PenMsgType.OFFLINE_DATA_SEND_FAILURE, null);
			}
		} else {
			mPen.offlineStrokes.removeAll(strokes);
			final String address = mPen.address;
			final int s = sectionId, o = ownerId, n = noteId;
			mPenThread.execute(new Runnable() {
				@Override
				public void run() {
					if (mOfflineListener != null)
						mOfflineListener.onReceiveOfflineStrokes(address, strokes.toArray(new Stroke[strokes.size()]), s, o, n);
				}
			});
		}
	}

	/** Removes the offline data of the note; the app's only caller passes 4 as the first argument whatever the note's section. */
	public synchronized void removeOfflineData(int type, int noteId) throws ProtocolNotSupportedException {
		if (mPen == null)
			return;
		if (mPen.protocolVersion != 1)
			throw new ProtocolNotSupportedException("removeOfflineData");
		ArrayList<Stroke> removed = new ArrayList<Stroke>();
		for (Stroke s : mPen.offlineStrokes)
			if (s.noteId == noteId)
				removed.add(s);
		mPen.offlineStrokes.removeAll(removed);
	}

	// ---------------------------------------------------------------- firmware

	public synchronized void upgradePen(File file) throws ProtocolNotSupportedException {
		if (mPen != null && mPen.protocolVersion != 1)
			throw new ProtocolNotSupportedException("upgradePen");
		upgrade(file, null);
	}

	public synchronized void upgradePen2(File file, String version) throws ProtocolNotSupportedException {
		if (mPen != null && mPen.protocolVersion != 2)
			throw new ProtocolNotSupportedException("upgradePen2");
		upgrade(file, version);
	}

	private void upgrade(File file, String version) {
		if (mPen == null)
			return;
		mUpgradeSuspended = false;
		if (!file.isFile() || file.length() == 0) {
			send(PenMsgType.PEN_FW_UPGRADE_FAILURE, null);
			return;
		}
		int total = (int) file.length();
		for (int sent = 0; sent < total; sent = Math.min(total, sent + 2048))
			send(PenMsgType.PEN_FW_UPGRADE_STATUS, json("total_size", total, "sent_size", sent));
		send(PenMsgType.PEN_FW_UPGRADE_STATUS, json("total_size", total, "sent_size", total));
		mPenThread.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (PenCtrl.this) {
					if (mUpgradeSuspended)
						return;
				}
				send(PenMsgType.PEN_FW_UPGRADE_SUCCESS, null);
			}
		});
		if (version != null)
			mPen.fwVersion = version;
	}

	public synchronized void suspendPenUpgrade() {
		mUpgradeSuspended = true;
		send(PenMsgType.PEN_FW_UPGRADE_SUSPEND, null);
	}

	// ---------------------------------------------------------------- settings

	public synchronized void reqSetupAutoPowerOnOff(boolean on) {
		if (mPen == null)
			return;
		mPen.autoPowerOn = on;
		send(PenMsgType.PEN_SETUP_SUCCESS, null);
	}

	public synchronized void reqSetupPenBeepOnOff(boolean on) {
		if (mPen == null)
			return;
		mPen.beep = on;
		send(PenMsgType.PEN_SETUP_BEEP_RESULT, json("result", true));
	}

	public synchronized void reqSetupPenTipColor(int color) {
		if (mPen == null)
			return;
		mPen.penTipColor = color;
		send(PenMsgType.PEN_SETUP_PEN_TIP_COLOR_RESULT, json("result", true));
	}

	public synchronized void reqSetupAutoShutdownTime(short minutes) {
		if (mPen == null)
			return;
		mPen.autoPowerOffTime = minutes;
		send(PenMsgType.PEN_SETUP_AUTO_SHUTDOWN_RESULT, json("result", true));
	}

	public synchronized void reqSetupPenSensitivity(short level) {
		if (mPen == null)
			return;
		mPen.sensitivity = level;
		send(PenMsgType.PEN_SETUP_SENSITIVITY_RESULT, json("result", true));
	}

	public synchronized void reqSetupPenSensitivityFSC(short level) throws ProtocolNotSupportedException {
		if (mPen == null)
			return;
		if (mPen.protocolVersion != 2)
			throw new ProtocolNotSupportedException("reqSetupPenSensitivityFSC");
		mPen.sensitivity = level;
		send(PenMsgType.PEN_SETUP_SENSITIVITY_RESULT_FSC, json("result", true));
	}

	public synchronized void reqSetupPenCapOff(boolean on) throws ProtocolNotSupportedException {
		if (mPen == null)
			return;
		if (mPen.protocolVersion != 2)
			throw new ProtocolNotSupportedException("reqSetupPenCapOff");
		mPen.capOff = on;
		send(PenMsgType.PEN_SETUP_SUCCESS, null);
	}

	public synchronized void calibratePen() {
		if (mPen == null)
			return;
		send(PenMsgType.PEN_CALIBRATION_SUCCESS, null);
	}

	/** 256-entry pressure table applied to the dots the pen sends. */
	public void setCalibrate2(float[] factor) {
		mCalibrate = factor == null ? null : factor.clone();
	}

	// ---------------------------------------------------------------- profile

	private void checkProfile(String name, String[] keys, byte[][] values) throws ProtocolNotSupportedException, ProfileKeyValueLimitException {
		if (mPen != null && !mPen.supportProfile)
			throw new ProtocolNotSupportedException("profile");
		if (name == null || name.getBytes().length > PROFILE_NAME_LIMIT)
			throw new ProfileKeyValueLimitException("profile name");
		if (keys != null)
			for (String k : keys)
				if (k.getBytes().length > PROFILE_KEY_LIMIT)
					throw new ProfileKeyValueLimitException("profile key " + k);
		if (values != null)
			for (byte[] v : values)
				if (v != null && v.length > PROFILE_VALUE_LIMIT)
					throw new ProfileKeyValueLimitException("profile value");
	}

	public synchronized void getProfileInfo(String name) throws ProtocolNotSupportedException, ProfileKeyValueLimitException {
		checkProfile(name, null, null);
		if (mPen == null)
			return;
		LinkedHashMap<String, byte[]> profile = mPen.profiles.get(name);
		if (profile == null) {
			send(PenMsgType.PROFILE_INFO, json("profile_res_status", PenMsgType.PROFILE_STATUS_NO_EXIST_PROFILE));
			return;
		}
		int used = 0;
		for (byte[] v : profile.values())
			used += v.length;
		send(PenMsgType.PROFILE_INFO, json("profile_res_status", 0, "profile_total_sector", 32, "profile_sector_size", 64,
				"profile_use_sector", (used + 63) / 64, "profile_use_key_count", profile.size()));
	}

	public synchronized void createProfile(String name, byte[] password) throws ProtocolNotSupportedException, ProfileKeyValueLimitException {
		checkProfile(name, null, null);
		if (mPen == null)
			return;
		int status;
		if (password == null || password.length == 0)
			status = PenMsgType.PROFILE_STATUS_NO_PERMISSION;
		else if (mPen.profiles.containsKey(name))
			status = Arrays.equals(password, mPen.profilePass.get(name)) ? 0 : PenMsgType.PROFILE_STATUS_NO_PERMISSION;
		else {
			mPen.profiles.put(name, new LinkedHashMap<String, byte[]>());
			mPen.profilePass.put(name, password.clone());
			status = 0;
		}
		send(PenMsgType.PROFILE_CREATE, json("profile_res_status", status));
	}

	public synchronized void readProfileValue(String name, String[] keys) throws ProtocolNotSupportedException, ProfileKeyValueLimitException {
		checkProfile(name, keys, null);
		if (mPen == null)
			return;
		LinkedHashMap<String, byte[]> profile = mPen.profiles.get(name);
		JSONArray array = new JSONArray();
		for (String key : keys) {
			byte[] v = profile == null ? null : profile.get(key);
			if (v == null)
				array.put(json("profile_key", key, "profile_res_status",
						profile == null ? PenMsgType.PROFILE_STATUS_NO_EXIST_PROFILE : PenMsgType.PROFILE_STATUS_NO_EXIST_KEY));
			else
				array.put(json("profile_key", key, "profile_res_status", 0, "profile_value", Base64.encodeToString(v, Base64.NO_WRAP)));
		}
		send(PenMsgType.PROFILE_READ_VALUE, json("profile_res_array", array));
	}

	public synchronized void writeProfileValue(String name, byte[] password, String[] keys, byte[][] values)
			throws ProtocolNotSupportedException, ProfileKeyValueLimitException {
		checkProfile(name, keys, values);
		if (mPen == null)
			return;
		LinkedHashMap<String, byte[]> profile = mPen.profiles.get(name);
		int status = profile == null ? PenMsgType.PROFILE_STATUS_NO_EXIST_PROFILE
				: password != null && password.length > 0 && Arrays.equals(password, mPen.profilePass.get(name)) ? 0
						: PenMsgType.PROFILE_STATUS_NO_PERMISSION;
		JSONArray array = new JSONArray();
		for (int i = 0; i < keys.length; i++) {
			if (status == 0)
				profile.put(keys[i], values[i].clone());
			array.put(json("profile_key", keys[i], "profile_res_status", status));
		}
		send(PenMsgType.PROFILE_WRITE_VALUE, json("profile_res_array", array));
	}
}
