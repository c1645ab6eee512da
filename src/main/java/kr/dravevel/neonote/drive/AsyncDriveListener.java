/*
 * Callback contract shared by the Drive tasks; each call carries one of the TYPE constants so that
 * one listener can tell the tasks apart.
 */
package kr.dravevel.neonote.drive;

import android.os.Bundle;

public interface AsyncDriveListener {

    /**
     * Values passed as the type argument of every callback.
     */
    public final static int TYPE_LIST = 0;
    public final static int TYPE_DOWNLOAD = 1;
    public final static int TYPE_UPLOAD = 2;
    public final static int TYPE_BACKUP = 3;
    public final static int TYPE_IMAGE_DOWNLOAD = 4;
    public final static int TYPE_RENAME = 5;
    public final static int TYPE_TRASH = 6;

	public void onComplete(int type, Bundle b, int error, Object result);
	public void onCompleteAll(int type, Bundle b, Object result);
    public void onProgress(int type, int state);
	public void onError(int type, Bundle b, int error, String result);
}
