// Stand-in for the Adobe Creative SDK (not served): the SDK's hold on the application context.
package com.adobe.creativesdk.foundation.internal.utils;

import android.app.ActivityThread;
import android.content.Context;

public class Util {
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
