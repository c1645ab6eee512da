// Stand-in for the OneDrive SDK (not served): lets one thread wait until another signals.
package com.onedrive.sdk.concurrency;

public class SimpleWaiter {
    private final Object mLock = new Object();
    private boolean mTriggered;

    public void waitForSignal() {
        synchronized (mLock) {
            while (!mTriggered) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void signal() {
        synchronized (mLock) {
            mTriggered = true;
            mLock.notifyAll();
        }
    }
}
