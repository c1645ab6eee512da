package kr.dravevel.neonote.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the pen's live dots from NeoNoteService (registerPenDotReceiver). Written as aidl would
 * generate it, for a service in the app's own process only: Stub is a local Binder and has no Proxy.
 */
public interface IPenDotReceiver extends IInterface {

	void onDotReceived(int sectionId, int ownerId, int noteId, int pageId, int x, int y, int fx, int fy, int force, long timestamp, int dotType)
			throws RemoteException;

	abstract class Stub extends Binder implements IPenDotReceiver {
		private static final String DESCRIPTOR = "kr.dravevel.neonote.service.IPenDotReceiver";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPenDotReceiver asInterface(IBinder obj) {
			return obj == null ? null : (IPenDotReceiver) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
