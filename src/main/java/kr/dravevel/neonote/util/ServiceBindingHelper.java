/*
 * Binds Android contexts to NeoNoteService, keeps the resulting remote interface in one shared
 * static field, and forwards pen and firmware requests to it. bindToService registers a
 * ServiceBinder under a fresh ContextWrapper. When Android connects, the binder stores the proxy
 * in sService, which each forwarding method checks first. Until then, or after a RemoteException,
 * calls do nothing or return a fixed default (false, null, -1, 0 or 4). unbindFromService removes
 * the binding, unbinds and stops the service, and clears sService once no bindings remain, so
 * callers must bind and wait for the connection before forwarding works.
 */
package kr.dravevel.neonote.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.service.IPenDotReceiver;
import kr.dravevel.neonote.service.IRemoteService;
import kr.dravevel.neonote.service.NeoNoteService;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.util.NLog;

public class ServiceBindingHelper {
    private final static String TAG = "ServiceBindingHelper";
    /**
     * Keyed by the wrapper built inside bindToService, not by the caller's Context; only the
     * wrapper held in the returned ServiceToken finds the entry again.
     */
    private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
    /**
     * Set by ServiceBinder.onServiceConnected and cleared on disconnect or when the last binding
     * is removed; null is the "not connected" signal every forwarder tests before calling.
     */
    private static IRemoteService sService = null;

    /**
     * Returns null before the first connection callback arrives and after the last unbind, so
     * callers must null-check it.
     */
    public static IRemoteService getServiceInterface() {
        return sService;
    }


    public static ServiceToken bindToService(Context context) {
        return bindToService(context, null);
    }

    /**
     * The callback may be null; ServiceBinder sets sService before forwarding each connection
     * event to it, so the callback can already use this helper's methods. BIND_AUTO_CREATE lets
     * the bind create the service if it is not running. A failed bind logs, stores nothing and
     * returns null.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper cw = new ContextWrapper(context);
        ServiceBinder sb = new ServiceBinder(callback);
        if (cw.bindService(new Intent(context, NeoNoteService.class), sb, Context.BIND_AUTO_CREATE)) {
            // Stored only after bindService succeeds, so a failed bind leaves no entry for
            // unbindFromService to find.
            sConnectionMap.put(cw, sb);
            return new ServiceToken(cw);
        }
        Log.e(TAG, "Failed to bind to service");
        return null;
    }


    /**
     * Steps run in order: remove the map entry, unbind, then request a stop. A null token, or a
     * token already unbound, only logs and returns, so a repeated unbind has no further effect.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            Log.e(TAG, "Trying to unbind with null token");
            return;
        }
        ContextWrapper cw = token.mWrappedContext;
        ServiceBinder sb = sConnectionMap.remove(cw);
        if (sb == null) {
            Log.e(TAG, "Trying to unbind for unknown Context");
            return;
        }
        // Logs how many bindings remain after this one was removed.
        NLog.d("ServiceBindingHelper unbindFromService=" + sConnectionMap.size());
        cw.unbindService(sb);
        // Android destroys the service only after it is both stopped and left with no
        // BIND_AUTO_CREATE bindings, so other contexts that are still bound keep it alive.
        cw.stopService(new Intent(cw, NeoNoteService.class));
        // Android does not call onServiceDisconnected for a normal unbind, so the shared proxy is
        // cleared here. It is cleared only when no bindings remain, so other contexts keep
        // working.
        if (sConnectionMap.isEmpty()) {
            sService = null;
        }
    }




    /**
     * When the address matches the stored pen, the connection is dropped before the pen row is
     * deleted. The comparison therefore runs while that row still exists. The stored firmware
     * version, protocol version and firmware check time are then reset.
     */
    public static void unregisterPenDevice(final Context ctx, String deviceAddr) {

        if (NoteStore.Pens.getPenInfo(ctx.getContentResolver()).macAddress.equals(deviceAddr)) {
            // Clears the flag that connectDevice sets to true, before the disconnect request is
            // sent.
            Configuration.DISCONNECT_DIALOG_SHOW = false;
            disconnectDevice();
        }
        NoteStore.Pens.deletePen(ctx.getContentResolver(), deviceAddr);
        PrefHelper.getInstance(ctx).setPenFWVersion(deviceAddr, null);
        PrefHelper.getInstance(ctx).setFWProtocolVersion(deviceAddr, 0);
        // The check time is reset to 0 without a device address, unlike the two per-device values
        // above.
        PrefHelper.getInstance(ctx).setFWCheckTime(0L);
    }


    /**
     * Does nothing when not bound. Otherwise it sets the dialog flag and passes the target address
     * to the service.
     */
    public static void connectDevice(String targetDevice) {
        if (sService == null) return;
        Configuration.DISCONNECT_DIALOG_SHOW = true;
        try {
            sService.connectDevice(targetDevice);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public static void disconnectDevice() {
        if (sService == null) return;
        try {
            sService.disconnectDevice();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only status codes 5 and 2 count as connected. Any other code, a missing service or a
     * RemoteException yields false.
     */
    public static boolean isDeviceConnected() {
        if (sService == null)
            return false;

        boolean rs = false;
        try {
            int status = sService.getConnectionStatus();
            if (status == 5 || status == 2) {
                rs = true;
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return rs;

    }


    /**
     * Returns the service's own answer, or false when not bound or when the call fails.
     */
    public static boolean isDeviceConnectionAuthorized() {
        if (sService == null) return false;

        try {
            return sService.isPenConnectionAuthorized();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Null means no service, a failed call, or whatever the service itself returns.
     */
    public static String getConnectedDevice() {
        if (sService == null) return null;
        try {
            return sService.getConnectedDevice();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * -1 is returned both when not bound and when the remote call fails.
     */
    public static int getConnectedDeviceProtocolVer() {
        if (sService == null) return -1;
        try {
            return sService.getConnectedDeviceProtocolVer();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return -1;
    }


    /**
     * Falls back to 4 when not bound or when the call throws, so a missing service reads the same
     * as a service reporting status 4.
     */
    public static int getConnectionStatus() {
        if (sService == null)
            return 4;
        try {
            return sService.getConnectionStatus();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

        return 4;
    }


    /**
     * The receiver is handed to the service. False means not bound, a failed call, or a refusal by
     * the service, so registration must happen after the connection exists.
     */
    public static boolean registerPenDotReceiver(IPenDotReceiver ear) {
        if (sService == null)
            return false;
        try {
            return sService.registerPenDotReceiver(ear);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Mirrors registerPenDotReceiver and gives false under the same conditions.
     */
    public static boolean unregisterPenDotReceiver(IPenDotReceiver ear) {
        if (sService == null)
            return false;
        try {
            return sService.unregisterPenDotReceiver(ear);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * The length check runs only after the service check. With no service, even an invalid
     * password returns silently; with a service, "12345" (5 characters) or an empty string throws
     * IllegalArgumentException before anything is sent.
     */
    public static void inputPassword(String password) {
        if (sService == null) return;

        if (TextUtils.isEmpty(password) || password.length() != 4) {
            throw new IllegalArgumentException("Pen Password is 4 characters");
        }

        try {
            sService.inputPassword(password);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike inputPassword, neither password is validated here.
     */
    public static void reqSetupPassword(String oldPw, String newPw) {
        if (sService == null) return;

        try {
            sService.reqSetupPassword(oldPw, newPw);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public static void reqUsingAddNote() {
        if (sService == null) return;

        try {
            sService.reqAddUsingNote();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public static void reqPenStatus() {
        if (sService == null) return;

        try {
            sService.reqPenStatus();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public static void reqOfflineNoteList() {
        if (sService == null) return;

        try {
            sService.reqOfflineNoteList();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public static void reqOfflineData() {
        if (sService == null) return;

        try {
            sService.reqOfflineData();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only RemoteException is caught; a ProtocolNotSupportedException from the call reaches the
     * caller. The log line is written only when the remote call returns normally.
     */
    public static void reqFWUpgrade(String file) throws ProtocolNotSupportedException {
        if (sService == null) return;
        try {
            sService.reqFWUpgrade(file);
            Log.d("NeoNoteService", "sent upgrade request");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as reqFWUpgrade, but also passes btname to the service; the log includes both values.
     */
    public static void reqFWUpgrade2(String file, String btname) throws ProtocolNotSupportedException {
        if (sService == null) return;
        try {
            sService.reqFWUpgrade2(file, btname);
            Log.d("NeoNoteService", "sent upgrade2 request" + btname + "filepath=" + file);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Logged as sent only if the remote call did not throw.
     */
    public static void reqSuspendFWUpgrade() {
        if (sService == null) return;
        try {
            sService.reqSuspendFWUpgrade();
            Log.d("NeoNoteService", "sent suspend firmware upgrading request");
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public static void reqSetupAutoPowerOnOff(boolean isOn) {
        if (sService == null) return;
        try {
            sService.reqSetupAutoPowerOnOff(isOn);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public static void reqSetupPenBeepOnOff(boolean isOn) {
        if (sService == null) return;
        try {
            sService.reqSetupPenBeepOnOff(isOn);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public static void reqSetupPenTipColor(int color) {
        if (sService == null) return;
        try {
            sService.reqSetupPenTipColor(color);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * The short minute value is forwarded unchanged to the service's reqSetupAutoShutdownTime.
     */
    public static void reqSetupPenAutoShutdownTime(short minute) {
        if (sService == null) return;
        try {
            sService.reqSetupAutoShutdownTime(minute);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void reqSetupPenSensitivity(short level) {
        if (sService == null) return;
        try {
            sService.reqSetupPenSensitivity(level);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void reqSetupPenSensitivityFSC(short fsc) {
        if (sService == null) return;
        try {
            sService.reqSetupPenSensitivityFSC(fsc);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void calibratePen() {
        if (sService == null) return;
        try {
            sService.calibratePen();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void showRenderingThumb() {
        if (sService == null) return;
        try {
            sService.showRenderingThumbnail();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void hideRenderingThumb() {
        if (sService == null) return;
        try {
            sService.hideRenderingThumbnail();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * False also covers "not bound" and "call failed", not only "hidden".
     */
    public static boolean isRenderingThumbShown() {
        if (sService == null) return false;
        try {
            return sService.isRenderingThumbnailShown();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false when not bound or on a RemoteException, as well as when the service reports
     * false.
     */
    public static boolean isOfflineWorking() {
        if (sService == null) return false;
        try {
            return sService.isOfflineWorking();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getConnectedDeviceSubName() {
        if (sService == null) return null;
        try {
            return sService.getConnectedDeviceSubName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String getConnectedDeviceName() {
        if (sService == null) return null;
        try {
            return sService.getConnectedDeviceName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 0 is the fallback when not bound or when the call fails.
     */
    public static int getPressSensorType() {
        if (sService == null) return 0;
        try {
            return sService.getPressSensorType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }


    public static void saveProfilePenName(String penName) {
        if (sService == null) return;
        try {
            sService.saveProfilePenName(penName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public static void saveProfilePenStrokeThicknessLevel(int penStrokeThicknessLevel) {
        if (sService == null) return;
        try {
            sService.saveProfilePenStrokeThicknessLevel(penStrokeThicknessLevel);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public static void saveProfileColorIndex(int colorIndex) {
        if (sService == null) return;
        try {
            sService.saveProfileColorIndex(colorIndex);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public static void saveProfileColorHistory() {
        if (sService == null) return;
        try {
            sService.saveProfileColorHistory();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * The six values are forwarded in the same order they are received: x1, x2, y1, y2, force1,
     * force2.
     */
    public static void saveProfileUserCalibration(int x1, int x2, int y1, int y2, int force1, int force2) {
        if (sService == null) return;
        try {
            sService.saveProfileUserCalibration(x1, x2, y1, y2, force1, force2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * One instance is created per bind call, but all instances write the same static sService, so
     * every binding shares the most recently connected proxy.
     */
    private static class ServiceBinder implements ServiceConnection {

        ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stub.asInterface wraps the binder in an IRemoteService proxy. It is assigned before
            // the callback runs so the callback sees a usable interface.
            sService = IRemoteService.Stub.asInterface(service);

            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }

            Log.i(TAG, "Service BINDING COMPLETE");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }

            // Android calls this when the service's process dies, not on unbindService. The
            // callback is notified first, and the shared proxy is then cleared so forwarders fall
            // back to their defaults.
            sService = null;
            Log.i(TAG, "Service UNBINDING COMPLETE");
        }
    }


    /**
     * Opaque handle returned by bindToService; its package-private wrapper is the map key that
     * unbindFromService needs.
     */
    public static class ServiceToken {
        ContextWrapper mWrappedContext;

        ServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

}
