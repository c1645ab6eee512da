/*
 * A Handler that passes each message to a listener held only weakly, so pending messages do not
 * keep that listener reachable. Once the listener is collected, messages are silently dropped and
 * getTarget returns null.
 */
package kr.dravevel.neonote.ctrl;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakUIHandler<T extends WeakUIHandler.WeakUIHandlerListener> extends Handler {


    private final WeakReference<T> mTargetReference;

    public WeakUIHandler(T target) {
        mTargetReference = new WeakReference<T>(target);
    }

    @Override
    public void handleMessage(Message message) {
        T target = mTargetReference.get();

        if (target != null) {
            target.weakUIHandleMessage(message);
        }
    }

    public T getTarget() {
        return mTargetReference.get();
    }

    public interface WeakUIHandlerListener {

        void weakUIHandleMessage(Message message);
    }
}
