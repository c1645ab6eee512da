package kr.dravevel.neonote.drive;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.sdk.util.NLog;

/**
 * Uploads prepared backups (AsyncBackupDrive) to Drive. Each notebook gets a folder under rootId,
 * or reuses updateFolderId (its old files are deleted once the new data is in), whose properties AsyncListDrive
 * reads back. Into it go the zip (application/zip), the previews "preview0N.images" and the
 * covers "cover_N.cover" that AsyncImageDownloadDrive looks for. Each notebook's outcome is a
 * FailReport; the list goes to onComplete.
 */
public class AsyncUploadDrive extends AsyncTask<ConcurrentLinkedQueue<LocalNoteBookFileInfo>, Integer, Void> {

    AsyncDriveListener mListener = null;
    Drive service;
    Bundle para;
    String rootId;
    String updateFolderId;
    int listenerType = 0;
    volatile boolean cancel = false;
    List<String> oldFileIds = new ArrayList<String>();

    ArrayList<FailReport> failReportList = new ArrayList<FailReport>();

    public AsyncUploadDrive(int type, AsyncDriveListener listener, Drive service, String rootId, String updateFolderId, Bundle para) {
        this.listenerType = type;
        this.mListener = listener;
        this.service = service;
        this.rootId = rootId;
        this.updateFolderId = updateFolderId;
        this.para = para;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mListener.onProgress(listenerType, values[0]);
    }

    @Override
    protected Void doInBackground(ConcurrentLinkedQueue<LocalNoteBookFileInfo>... params) {
        ConcurrentLinkedQueue<LocalNoteBookFileInfo> queue = params[0];
        int total = queue.size();
        int done = 0;

        LocalNoteBookFileInfo info;
        while ((info = queue.poll()) != null) {
            FailReport report = new FailReport("" + info.noteId, updateFolderId, info.title, info.previewBufferList.size(), info.coverBufferList.size());
            failReportList.add(report);

            if (cancel) {
                report.dataFail = true;
            } else if (info.dataBuffer == null || !info.dataBuffer.exists()) {
                report.dataFail = true;
                report.dataFileNotFound = true;
            } else {
                upload(info, report);
            }
            done++;
            publishProgress(done * 100 / total);
        }
        return null;
    }

    private void upload(LocalNoteBookFileInfo info, FailReport report) {
        String folderId;
        try {
            oldFileIds.clear();
            folderId = prepareFolder(info);
            report.folderDriveId = folderId;
            insert(folderId, info.dataBuffer.getName(), "application/zip", info.dataBuffer);
        } catch (IOException e) {
            NLog.e("AsyncUploadDrive data upload failed: " + info.title, e);
            report.dataFail = true;
            return;
        }
        for (String id : oldFileIds) {
            try {
                service.files().delete(id).execute();
            } catch (IOException e) {
                NLog.e("AsyncUploadDrive old file delete failed: " + id, e);
            }
        }

        // Previews and covers are each reported alone; a failed one does not stop the others.
        for (int i = 0; i < info.previewBufferList.size(); i++) {
            try {
                insert(folderId, "preview0" + i + ".images", "image/png", info.previewBufferList.get(i));
            } catch (IOException e) {
                report.previewFailArray[i] = true;
            }
        }
        for (int i = 0; i < info.coverBufferList.size(); i++) {
            try {
                insert(folderId, "cover_" + i + ".cover", "image/png", info.coverBufferList.get(i));
            } catch (IOException e) {
                report.coverFailArray[i] = true;
            }
        }
    }

    /**
     * Creates the notebook's folder, or renames the target folder and notes its old files. Either way the
     * folder carries the notebook's properties.
     */
    private String prepareFolder(LocalNoteBookFileInfo info) throws IOException {
        File folder = new File();
        folder.setTitle(info.title);
        folder.setMimeType("application/vnd.google-apps.folder");
        folder.setProperties(Arrays.asList(
                property("numberOfpages", "" + info.pageCount),
                property("numberOfvms", "" + info.audioCount),
                property("dateCreated", "" + info.createTime),
                property("dateModified", "" + info.lastModifiedTime),
                property("noteType", noteTypeValue(info)),
                property("archiveFileSize", "" + info.dataBuffer.length())));

        if (updateFolderId == null) {
            folder.setParents(Arrays.asList(new ParentReference().setId(rootId)));
            return service.files().insert(folder).execute().getId();
        }

        service.files().patch(updateFolderId, folder).execute();
        Drive.Files.List request = service.files().list().setQ("'" + updateFolderId + "' in parents and trashed=false");
        List<String> old = oldFileIds;
        do {
            FileList files = request.execute();
            for (File file : files.getItems()) old.add(file.getId());
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null);
        return updateFolderId;
    }

    /**
     * A typed notebook stores its type; a digital one (type 0) stores 90000 plus its cover index,
     * or -1 for a custom cover (rawData "-1"). AsyncListDrive undoes this.
     */
    private static String noteTypeValue(LocalNoteBookFileInfo info) {
        if (info.noteType != 0) return "" + info.noteType;
        if ("-1".equals(info.rawData)) return "-1";
        int coverIndex = 0;
        try {
            coverIndex = Integer.parseInt(info.rawData);
        } catch (Exception e) {
            coverIndex = 0;
        }
        return "" + (90000 + coverIndex);
    }

    private static Property property(String key, String value) {
        return new Property().setKey(key).setValue(value).setVisibility("PUBLIC");
    }

    private void insert(String folderId, String title, String mimeType, java.io.File content) throws IOException {
        File body = new File();
        body.setTitle(title);
        body.setMimeType(mimeType);
        body.setParents(Arrays.asList(new ParentReference().setId(folderId)));
        service.files().insert(body, new FileContent(mimeType, content)).execute();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        mListener.onComplete(listenerType, para, -1, failReportList);
    }

    /**
     * Only sets a flag. The notebook being uploaded finishes; the rest are reported as failed.
     */
    public void cancel() {
        NLog.d("AsyncUploadDrive cancel");
        this.cancel = true;
    }
}
