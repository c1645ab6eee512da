/*
 * Handles incoming push messages by storing the raw JSON payload and an unread flag in
 * preferences. It then either tells the running app to show a dialog or, if the app is not running
 * and the payload asks for it, launches the splash screen. onMessageReceive only logs the action.
 */
package kr.dravevel.neonote.broadcast;

import android.content.Context;
import android.content.Intent;

import com.pushwoosh.BasePushMessageReceiver;

import kr.dravevel.neonote.app.SplashActivity;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends BasePushMessageReceiver
{
	@Override 
	public void onReceive(final Context c, Intent intent)
	{	
	    NLog.d("PushBroadcastReceiver onReceive=" + intent.getStringExtra("pw_data_json_string"));
	    
	  	if(intent != null )
	  	{
	  		// Only intents carrying both the JSON payload and a title are handled; others are
	  		// ignored.
	  		if(intent.hasExtra("pw_data_json_string") && intent.hasExtra("title"))
	  		{
	  			//PUSH MESSAGE JSON
		  		String pushMsg = intent.getExtras().getString("pw_data_json_string");
		  		
		  		//앱 강제실행 yn값
		  		String forceYN = "N";
		  		//앱 실행 여부 값
		  		String flagOpen = "N";
		  		try 
		  		{
		  		    JSONObject rootObject = new JSONObject(pushMsg); 
		  		    // The u field holds a JSON string, so it is parsed a second time into its own
		  		    // object.
		  		    JSONObject jsonObject = new JSONObject(rootObject.getString("u"));
		  		    
		  		    if(jsonObject.has("forceYN")) {
		  		    	forceYN = jsonObject.getString("forceYN");
		  		    }
		  		    if(jsonObject.has("appopen")){
		  		    	flagOpen = jsonObject.getString("appopen");
		  		    }
		  		} 
		  		catch (JSONException e) 
		  		{
		  		    // On a parse error both flags stay N, so the app is never force-launched for
		  		    // that message.
		  		    e.printStackTrace();
		  		}
		  		
		  		//Preference에 저장 => 실행 될 Activity에서 사용
	  			PrefHelper.getInstance(c).setPushMsgInfo(pushMsg);
	  			// Every new message is marked unread, whether or not the app is running.
	  			PrefHelper.getInstance(c).setPushIsRead(false);
	  			
	  			//앱이 실행중이면 dialog를 띄우도록 알린다.
	  			if(CommonUtils.isRunningNeoNotes(c)) {
	  				Intent intent2 = new Intent("kr.dravevel.neonote.broadcast.action.push_app_running");
	  				intent2.putExtra("kr.dravevel.neonote.broadcast.extra.push_is_dialog", true);
	  				c.sendBroadcast(intent2);
		  		} else if(forceYN.equals("Y") && flagOpen.equals("Y")){
		  			Intent intent2 = new Intent(c, SplashActivity.class);
		  			// The new-task flag is needed because the start comes from a receiver context,
		  			// not an activity.
		  			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  			c.startActivity(intent2);
            	}  
    		}
	  	}
	}

	@Override
	protected void onMessageReceive(Intent intent) {
		//푸시 메시지가 왔을 때 동작하는 메서드 입니다. 
		NLog.d("onMessageReceive=" + intent.getAction());
	}
}
