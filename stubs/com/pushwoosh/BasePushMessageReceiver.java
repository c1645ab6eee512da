// Stand-in for Pushwoosh (com.pushwoosh.BasePushMessageReceiver): a push message arrives as a
// broadcast; the message is handed to onMessageReceive.
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		onMessageReceive(intent);
	}

	protected abstract void onMessageReceive(Intent intent);
}
