/*
 * Handles the app's own expansion broadcast by showing or removing a single download notification
 * under a fixed id. A start value posts the notification, and tapping it sends the same broadcast
 * with the end value, which clears it. An end value cancels the notification.
 */
package kr.dravevel.neonote.expansionloader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kr.dravevel.neonote.R;

/**
 * Posts or clears the resource download notification, depending on the ExpBroadcastInfo extra of
 * an expansion broadcast.
 */
public class ExpansionBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "[ExpansionReceiver]";
    public static String        BroadcastIntent = "kr.dravevel.neonote.expansionloader.ExpansionBroadcast";

    public static final String  ExpBroadcastInfo   = "ExpBroadcastInfo";

    public static final int     StartNotification  = 0;
    public static final int     EndNotification    = 1;

	public static final int     NotiID          = 987;


    @SuppressLint("NewApi") @Override
    public void onReceive(Context context, Intent intent) {

        String intentName = intent.getAction();

        // Any action other than BroadcastIntent is ignored.
        if (BroadcastIntent.equals(intentName)) {

            Log.d(TAG, TAG + intentName);

            // A missing extra defaults to EndNotification, so a bare broadcast with this action
            // only clears the notification.
            int expBroadcastInfo = intent.getIntExtra(ExpansionBroadcastReceiver.ExpBroadcastInfo, EndNotification);
            NotificationManager         notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Values other than these two constants fall through both branches and change nothing.
            if(expBroadcastInfo == StartNotification){
                Intent              actionIntent = new Intent(ExpansionBroadcastReceiver.BroadcastIntent);
                actionIntent.putExtra(ExpansionBroadcastReceiver.ExpBroadcastInfo, EndNotification);
                // Request code StartNotification (0) with FLAG_UPDATE_CURRENT reuses one matching
                // PendingIntent and refreshes its extras instead of making a new one on each post.
                PendingIntent contentIntent = PendingIntent.getBroadcast( context.getApplicationContext(), StartNotification, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT );

                Notification noti;
                // API 21 and later get the silhouette icon, and older releases use the full icon.
                int smallIcon = android.os.Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_notification_silhouette_40px : R.drawable.ic_notification;
                noti = new android.app.Notification.Builder(context)
                        .setSmallIcon(smallIcon)
                        .setTicker(context.getString(R.string.app_name))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText("Resource Download")
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(contentIntent)
                        .build();

                // Because the id is fixed, a second start replaces the existing notification
                // rather than adding another, and the cancel branch removes that same entry.
                notifManager.notify(NotiID, noti);
            }else if(expBroadcastInfo == EndNotification){
                notifManager.cancel(NotiID);
            }
        }
    }
}
