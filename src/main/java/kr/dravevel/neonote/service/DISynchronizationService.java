package kr.dravevel.neonote.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import kr.dravevel.neonote.noteserver.DISynchronizationCtrl;

/**
 * Runs a DI synchronization pass when NeoNoteService goes away (started from its onDestroy).
 */
public class DISynchronizationService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DISynchronizationCtrl.getInstance(getApplicationContext()).startDISync();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
