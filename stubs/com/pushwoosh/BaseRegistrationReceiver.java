// Stand-in for Pushwoosh (com.pushwoosh.BaseRegistrationReceiver): receives the registration
// broadcast of the PushManager stand-in.
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseRegistrationReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		onRegisterActionReceive(context, intent);
	}

	protected abstract void onRegisterActionReceive(Context context, Intent intent);
}
