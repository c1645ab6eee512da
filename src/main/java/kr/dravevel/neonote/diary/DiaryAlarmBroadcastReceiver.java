/*
 * Handles the daily diary alarm by posting a notification for each of today's reservations whose
 * page and notebook are still active. Each notification carries a broadcast asking the app to
 * start rendering that notebook page, along with the notification's own id. The reservation cursor
 * is closed both on the empty path and after the loop.
 */
package kr.dravevel.neonote.diary;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.sdk.util.NLog;

/**
 * 설정한 알람시간(레져베이션)에
 * 현재 설정된 노트 태블릿에 render 하도록 간접적으로 명령을 내린다.
 */
public class DiaryAlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "[diary/DiaryAlarmBroadcastReceiver]";

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (AlarmSetter.INTENT_ALARM_BROADCAST.equals(action)) {
            Log.d(TAG, TAG + action);

            Cursor cursor = NoteStore.History.getTodayReservations(context.getContentResolver());

            NotificationManager notificationManager;
            // With no reservations nothing is posted and the notification service is never
            // fetched.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            // Counts the notifications posted so far. It is both the request code and the offset
            // added to the base notification id, so each row gets its own pending intent and
            // notification.
            int alarmCodeOffset = 0;

            Notification.Builder builder;

            while (cursor.moveToNext()) {

                long page_id = cursor.getLong(cursor.getColumnIndexOrThrow("page_id"));
                long note_id = cursor.getLong(cursor.getColumnIndexOrThrow("notebook_id"));
                String nb_name = cursor.getString(cursor.getColumnIndexOrThrow("notebook_name"));

                ContentResolver cr= context.getContentResolver();

                boolean isPageDeleted = NoteStore.Pages.isPageDeleted(cr, note_id, page_id);

                // Skipped rows do not advance the offset, so ids stay consecutive. For example,
                // three rows with the second page deleted post ids 546 and 547.
                if(isPageDeleted) {
                    NLog.d("ALARM - PageDeleted");
                    continue;
                }

                boolean isNoteDeleted = NoteStore.Notebooks.isNotebookArchived(cr, note_id);
                if(isNoteDeleted) {
                    NLog.d("ALARM - notebook Archived");
                    continue;
                }


                NLog.d(TAG + " noteId: " + note_id + " pageId : " + page_id + " notebookName " + nb_name);

                Intent startRenderIntent = new Intent("kr.dravevel.neonote.broadcast.action.rendering_page_start");
                startRenderIntent.setPackage(context.getPackageName());
                startRenderIntent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", note_id);
                startRenderIntent.putExtra("kr.dravevel.neonote.broadcast.extra.page_id", page_id);
                startRenderIntent.putExtra("Noti_ID", AlarmSetter.Noti_ID + alarmCodeOffset);

                // Distinct request codes keep these pending intents apart. FLAG_UPDATE_CURRENT
                // replaces the extras of a matching one left from an earlier alarm with the same
                // code.
                PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alarmCodeOffset, startRenderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder = new Notification.Builder(context);

                int smallIcon = R.drawable.ic_notification;
                // From Lollipop on, a silhouette icon is used for the status bar.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    smallIcon = R.drawable.ic_notification_silhouette_40px;
                }

                builder.setSmallIcon(smallIcon);
                builder.setTicker(context.getString(R.string.aln_ticker));
                builder.setContentTitle(context.getString(R.string.aln_content_title));
                builder.setContentText(context.getString(R.string.aln_content_text));
                builder.setWhen(System.currentTimeMillis());
                builder.setContentIntent(pIntent);

                Notification nf = builder.build();
                // Posting with an id that is already shown replaces that notification instead of
                // adding another.
                notificationManager.notify(AlarmSetter.Noti_ID + alarmCodeOffset, nf);

                alarmCodeOffset++; //next code
            }

            cursor.close();
        }
    }

}
