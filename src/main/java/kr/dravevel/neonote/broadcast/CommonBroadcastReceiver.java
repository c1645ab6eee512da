package kr.dravevel.neonote.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.dravevel.neonote.app.MainActivity;
import kr.dravevel.neonote.app.PageDetailActivity;
import kr.dravevel.neonote.diary.AlarmSetter;

public class CommonBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context c, Intent i)
	{
		if ("kr.dravevel.neonote.broadcast.action.rendering_page_start".equals(i.getAction()))
		{
			// An id of 0 means no id was sent. Only a nonzero id opens the main screen and the
			// page over it, but the notification is cancelled either way, even for 0.
			int id = i.getIntExtra("Noti_ID", 0);
			
			if(id != 0){
				Intent intent = new Intent(c, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				c.startActivity(intent);
				PageDetailActivity.startPageDetailActivity(c, i.getLongExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", 0), i.getLongExtra("kr.dravevel.neonote.broadcast.extra.page_id", 0), true);
			}
			AlarmSetter.cancleNotification(c, id);
		}
	}
}
