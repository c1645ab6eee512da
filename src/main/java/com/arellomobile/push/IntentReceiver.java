/*
 * When a broadcast arrives and the stored push message is not yet marked read, reads the saved
 * payload and parses its "appopen" option. If the app is already running, it sends an in-app
 * broadcast instead of opening anything; otherwise it opens the splash screen only when "appopen"
 * is "Y". Nothing here changes the read flag.
 */
package com.arellomobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.dravevel.neonote.app.SplashActivity;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentReceiver extends BroadcastReceiver
{  
    @Override  
    public void onReceive(Context context, Intent intent) {  
        if (intent != null) 
        { 
            boolean bRead = PrefHelper.getInstance(context).getPushIsRead();
        	// Only unread pushes are handled, and since the flag is not updated here, repeated
        	// broadcasts keep acting until other code marks the push read.
        	if(bRead == false)
        	{
        		String message = PrefHelper.getInstance(context).getPushMsgInfo();
        		String bAppOpen = "N";
        		
        		try 
        		{
					JSONObject in_pmsg  = new JSONObject(message); 
			        // The "u" field holds a JSON string, so it is parsed a second time; any parse
			        // error leaves bAppOpen at "N", so no screen is launched.
			        JSONObject pmsg = new JSONObject(in_pmsg.getString("u"));

			        if(pmsg.has("appopen"))
			        	bAppOpen = pmsg.getString("appopen");
				} 
        		catch (JSONException e) {
					e.printStackTrace();
				}
        		
        		if (CommonUtils.isRunningNeoNotes(context))
    			{
        			Intent pushapprunning = new Intent("kr.dravevel.neonote.broadcast.action.push_app_running"); 
                	context.sendBroadcast(pushapprunning);
    			}
        		else
        		{
        			if(bAppOpen.equals("Y"))
        			{
        				Intent splash = new Intent(context, SplashActivity.class);
        				// A receiver context is not an Activity, so starting an activity from it
        				// needs FLAG_ACTIVITY_NEW_TASK.
        				splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     		            context.startActivity(splash);
        			}
        		}

        		NLog.d("IntentReceiver bRead="+bRead+"message="+message);
        	}
        }  
    }  
}
