/*
 * Declares the calls a bound client can make on the pen service: connection control and state
 * queries, live-dot receiver registration, password and pen-setting requests, profile saves,
 * calibration, firmware upgrade, offline data and thumbnail display. The service implements these
 * methods by subclassing Stub, and a client gets an instance by passing the service's IBinder to
 * Stub.asInterface. asInterface only looks up the local interface, so a usable binder must come
 * from the same process.
 */
package kr.dravevel.neonote.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * NeoNoteService's binder interface (its mBinder), used through ServiceBindingHelper. Written as aidl
 * would generate it, for a service in the app's own process only: Stub is a local Binder and has no Proxy.
 */
public interface IRemoteService extends IInterface {

	/**
	 * Every method declares RemoteException as aidl interfaces do, so callers must catch it even
	 * though these calls stay in-process.
	 */
	void connectDevice(String address) throws RemoteException;
	void disconnectDevice() throws RemoteException;
	boolean isPenConnectionAuthorized() throws RemoteException;
	String getConnectedDevice() throws RemoteException;
	int getConnectedDeviceProtocolVer() throws RemoteException;
	int getConnectionStatus() throws RemoteException;
	boolean registerPenDotReceiver(IPenDotReceiver receiver) throws RemoteException;
	boolean unregisterPenDotReceiver(IPenDotReceiver receiver) throws RemoteException;
	void inputPassword(String password) throws RemoteException;
	void reqSetupPassword(String oldpass, String newpass) throws RemoteException;
	void reqAddUsingNote() throws RemoteException;
	void reqPenStatus() throws RemoteException;
	void reqOfflineNoteList() throws RemoteException;
	void reqFWUpgrade(String filepath) throws RemoteException;
	void reqFWUpgrade2(String filepath, String uuid) throws RemoteException;
	void reqSuspendFWUpgrade() throws RemoteException;
	void reqSetupAutoPowerOnOff(boolean onoff) throws RemoteException;
	void reqSetupPenBeepOnOff(boolean onoff) throws RemoteException;
	void reqSetupPenTipColor(int rgb_565) throws RemoteException;
	void reqSetupAutoShutdownTime(int time) throws RemoteException;
	void reqSetupPenSensitivity(int level) throws RemoteException;
	void reqSetupPenSensitivityFSC(int level) throws RemoteException;
	void saveProfilePenName(String penName) throws RemoteException;
	void saveProfilePenStrokeThicknessLevel(int thicknessLevel) throws RemoteException;
	void saveProfileColorIndex(int colorIndex) throws RemoteException;
	void saveProfileColorHistory() throws RemoteException;
	void saveProfileUserCalibration(int levelPressure1, int levelPressure2, int levelPressure3, int levelCalibratedPressure1,
			int levelCalibratedPressure2, int levelCalibratedPressure3) throws RemoteException;
	void calibratePen() throws RemoteException;
	void showRenderingThumbnail() throws RemoteException;
	void hideRenderingThumbnail() throws RemoteException;
	boolean isRenderingThumbnailShown() throws RemoteException;
	void setRecordingIndicatorShown(boolean shown) throws RemoteException;
	void reqOfflineData() throws RemoteException;
	boolean isOfflineWorking() throws RemoteException;
	String getConnectedDeviceSubName() throws RemoteException;
	String getConnectedDeviceName() throws RemoteException;
	int getPressSensorType() throws RemoteException;

	abstract class Stub extends Binder implements IRemoteService {
		/**
		 * The same string must be used by attachInterface and queryLocalInterface for asInterface
		 * to find the Stub.
		 */
		private static final String DESCRIPTOR = "kr.dravevel.neonote.service.IRemoteService";

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
			// returns it.
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteService asInterface(IBinder obj) {
			// Null in gives null out. A binder not attached with DESCRIPTOR in this process also
			// gives null, because queryLocalInterface returns null and nothing wraps it.
			return obj == null ? null : (IRemoteService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			// The Stub is its own binder, so the object handed to clients and the one asInterface
			// finds are the same instance.
			return this;
		}
	}
}
