/*
 * Looks up a OneNote page's content etag in the background and reports the result through the
 * Handler. On success the etag is written to the local page row's save_hashtag column and message
 * 2 is sent. A missing etag sends message 0 to schedule a retry, and once the retries are used up
 * it sends message 1.
 */
package kr.dravevel.neonote.one;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.sdk.util.NLog;

public class EtagAsyncTask extends AbsOneNoteAsync {

    private Bundle bundle;
    private int reTryCount;
    private Handler mHandler;

    public EtagAsyncTask(Context context, Handler handler, Bundle bundle, int reTryCount) {
        super(context);
        this.bundle = bundle;
        this.reTryCount = reTryCount;
        this.mHandler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String uid = bundle.getString("uid");
        long mPageId = bundle.getLong("page_id");
        String etag = getPageContentEtag(uid);
        NLog.d("OneNoteAsync getPageContentEtag uid =" + uid + ",reTryCount=" + reTryCount);
        if (etag == null) {
            // The task retries at counts 0 and 1 and gives up at 2. With reTryCount 0 the retry
            // message goes out after 5000 ms with arg1 1; with reTryCount 1 it goes out after 4000
            // ms with arg1 2.
            if(reTryCount < 2) {
                Message message = new Message();
                message.what = 0;
                message.arg1 = reTryCount + 1;
                message.setData(bundle);
                // retry with a shorter delay each time
                mHandler.sendMessageDelayed(message, 5000 - (reTryCount * 1000));
            } else {
                Message message = new Message();
                message.what = 1;
                message.obj = uid;
                mHandler.sendMessage(message);
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("save_hashtag", etag);
            NoteStore.AutoSavePage.updatePageData(mContext.getContentResolver(), values, mPageId);
            Message message = new Message();
            message.what = 2;
            message.obj = uid;
            mHandler.sendMessage(message);
        }
        return null;
    }
}
