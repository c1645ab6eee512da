/*
 * Progress callback for backup and restore tasks; returning false cancels the task.
 */
package kr.dravevel.neonote.backup;

public interface IBackupTaskListener {
    public boolean onUpdate(int taskId, int value, int max);
}
