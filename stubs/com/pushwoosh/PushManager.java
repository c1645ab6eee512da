// Stand-in for Pushwoosh (com.pushwoosh.PushManager): registration only. Registering makes a device
// token, keeps it in the stand-in's preferences and announces it with the library's registration
// broadcast; unregistering drops it. No messages arrive from any server.
package com.pushwoosh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	public static final String REGISTER_BROAD_CAST_ACTION = "com.pushwoosh.REGISTER_BROAD_CAST_ACTION";
	public static final String REGISTER_EVENT = "REGISTER_EVENT";
	public static final String UNREGISTER_EVENT = "UNREGISTER_EVENT";

	private final Context mContext;

	private PushManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static PushManager getInstance(Context context) {
		return new PushManager(context);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("pushwoosh", Context.MODE_PRIVATE);
	}

	public void onStartup(Context context) {
		prefs().edit().putLong("started", System.currentTimeMillis()).apply();
	}

	public void registerForPushNotifications() {
		String token = prefs().getString("push_token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs().edit().putString("push_token", token).apply();
		}
		announce(REGISTER_EVENT, token);
	}

	public void unregisterForPushNotifications() {
		prefs().edit().remove("push_token").apply();
		announce(UNREGISTER_EVENT, "");
	}

	private void announce(String event, String value) {
		Intent intent = new Intent(mContext.getPackageName() + "." + REGISTER_BROAD_CAST_ACTION);
		intent.putExtra("PUSH_RECEIVE_EVENT", value);
		intent.putExtra(event, value);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}
}
