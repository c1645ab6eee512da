/*
 * Callback a sync-mode UploadDriveTask calls from onPostExecute when it finishes.
 */
package kr.dravevel.neonote.drive;

public interface DriveUploadSyncListener
{
    public void onSyncComplete();
}
