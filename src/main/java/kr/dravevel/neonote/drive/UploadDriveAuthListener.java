/*
 * Reports an upload outcome: failure, success, or success with existing and total counts.
 */
package kr.dravevel.neonote.drive;

public interface UploadDriveAuthListener {
    void onFail();
    void onSuccess();
    void onSuccess(int countAlreadyExist, int countTotal);
}
