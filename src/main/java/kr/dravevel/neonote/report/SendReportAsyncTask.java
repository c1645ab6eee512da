/*
 * Builds an error report for one notebook page, packs it into a zip and uploads it, then records
 * it in a Firebase Realtime Database. onPreExecute runs first on the UI thread: it shows a
 * progress dialog, wipes the temp folder under external storage, and creates a working directory
 * plus the three target file paths. doInBackground reads those paths to write three files: a
 * binary page file with a header and the strokes, a CSV of log rows for the same
 * section/owner/book/page, and a PNG of a view. It then zips the directory, deletes everything but
 * the zip, and starts a Firebase Storage upload. The upload listeners finish the job: on success
 * the download URL is stored, sendReport pushes a record that uses it, and a result popup replaces
 * the progress dialog; on failure a failure popup is shown.
 */
package kr.dravevel.neonote.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.R;
import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteProvider;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.neonote.util.ZipUtils;
import kr.dravevel.sdk.util.NLog;

/**
 * AsyncTask whose Boolean result is true once the upload has been started, not once the report has
 * been stored; the final outcome is reported only through the upload listeners.
 */
public class SendReportAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Numeric codes found in the log table's type column; makeErrorCSVFile writes both the code
     * and the name it maps to here.
     */
    public enum ErrorType {
        MissingPenUp(1), /* Pen Up Event 누락 */
        MissingPenDown(2), /* Pen Down Event 누락 */
        InvalidTime(3), /* 유효하지 않은 Time Stamp */
        MissingPenDownPenMove(4), /* Pen Down, Pen Move 이벤트 누락 */
        ImageProcessingError(5), /* 이미지 처리시 오류 */
        InvalidEventCount(6), /* 이벤트 개수 오류 */
        MissingPageChange(7), /* Page Change 누락 */
        MissingMove(8); /* Pen Move Event 누락 */

        ErrorType(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans every constant for a matching code, so 3 gives "InvalidTime"; an unknown code such
         * as 9 gives null, which the CSV writer appends as the text "null".
         */
        public static String getNameByValue(int type) {
            for (ErrorType e : ErrorType.values()) {
                if (type == e.value) {
                    return e.name();
                }
            }
            return null;
        }

        private final int value;
    }

    // 에러가 발생한 페이지 데이터를 담기위한 Zip파일 내부 폴더명/파일명
    public static final int REPORT_PAGE_VERSION = 1;
    /**
     * The CSV signature and the CSV version make up the CSV's first line, "NEO,1"; the file names
     * below name the three files inside the working directory and therefore inside the zip.
     */
    public static final String REPORT_ERROR_LOG_HEADER_SIGNATURE = "NEO";
    public static final int REPORT_ERROR_LOG_VERSION = 1;
    public static final String PAGE_DATA_FILE_NAME = "page";
    public static final String ERROR_CSV_FILE_NAME = "error.csv";
    public static final String SCREEN_CAPTURE_FILE_NAME = "image.png";

    // 기본 폴더명 및 파일명
    public static final String DEFAULT_BASE_DIRNAME = "dravevel"; //  업체명 폴더
    /**
     * This folder is deleted at the start of each run, so it holds only the current report's
     * working directory and zip.
     */
    public static final String DEFAULT_ROOT_DIRNAME = "temp"; // 에러 페이지 업로드 기본 폴더
    public static final String ARCHIVE_FILE_POSTFIX = ".zip"; // Zip 파일 확장자

    /**
     * Created in onPreExecute and dismissed by showResultPopup on either outcome.
     */
    private ProgressDialog progressDialog;
    Activity activity;

    /**
     * Zero or a negative value makes makeScreenshotFile capture the whole window instead of a
     * single view.
     */
    private int screenshotViewId = 0;
    /**
     * The section and owner codes are derived from the notebook type in the constructor and used
     * in the page header, the CSV query, the directory name and the database record.
     */
    int sectionId;
    int ownerId;
    int noteBookType;
    int pageNumber;
    int noteBookDBId;
    int pageDBId;

    /**
     * Set in onPreExecute; every file path below is a child of it, and makeZipFile archives its
     * contents.
     */
    private File exportRoot;
    private File pageDataFile;
    private File errorCSVFile;
    private File screenshotFile;
    /**
     * Filled only in the upload success listener, just before sendReport reads it for the database
     * record.
     */
    private String downloadUrlStr = "";

    public SendReportAsyncTask(Activity activity, int noteBookDBId, int pageDBId, int noteBookType, int pageNumber, int screenshotViewId) {
        this.activity = activity;
        this.noteBookType = noteBookType;
        this.pageNumber = pageNumber;
        this.noteBookDBId = noteBookDBId;
        this.pageDBId = pageDBId;
        this.screenshotViewId = screenshotViewId;

        // Looked up once so that every output uses the same codes; each depends only on the
        // notebook type.
        sectionId = PageSizeProvider.getInstance().getSectionCode(noteBookType);
        ownerId = PageSizeProvider.getInstance().getOwnerCode(noteBookType);
    }

    @Override
    protected void onPreExecute() {
        // Order matters here: the cleanup deletes the temp folder, and defaultExportRootDir
        // recreates it before the working directory is made inside it.
        NLog.d("[SendReportAsyncTask] onPreExecute() has called.");
        // show ProgressBar Popup.
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.plz_wait), true, false);

        // cleanup data in temp dir.
        cleanUpRootDir();

        // make work path in root dir.
        File rootDir = defaultExportRootDir();
        // For section 3, owner 27, type 610 and page 5 the name is "3_27_610_5_" followed by a
        // 14-digit local timestamp.
        exportRoot = new File(rootDir, makeWorkingDirName());
        if (!exportRoot.exists()) {
            // The result of mkdirs is not checked; if the directory is missing, opening the file
            // streams later throws and that step returns false.
            exportRoot.mkdirs();
        }

        pageDataFile = new File(exportRoot, PAGE_DATA_FILE_NAME);
        errorCSVFile = new File(exportRoot, ERROR_CSV_FILE_NAME);
        screenshotFile = new File(exportRoot, SCREEN_CAPTURE_FILE_NAME);
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        // Each step stops the task on failure. The zip must come after all three files, and the
        // upload must come after the zip.
        NLog.d("[SendReportAsyncTask] Step[1/7] doInBackground() has called.");

        if (!makeNoteBookPage()) return false;
        NLog.d("[SendReportAsyncTask] Step[2/7] makeNoteBookPage() has completed.");

        if (!makeErrorCSVFile()) return false;
        NLog.d("[SendReportAsyncTask] Step[3/7] makeErrorCSVFile() has completed.");

        if (!makeScreenshotFile()) return false;
        NLog.d("[SendReportAsyncTask] Step[4/7] makeScreenshotFile() has completed.");

        File zipFile;
        // Null means the working directory was missing or zipping threw.
        if ((zipFile = makeZipFile()) == null) return false;
        NLog.d("[SendReportAsyncTask] Step[5/7] makeZipFile() has completed.");

        if (!uploadFile(zipFile)) return false;
        NLog.d("[SendReportAsyncTask] Step[6/7] uploadFile() has completed.");

        // Step[7/7] sendReport() has called automatically when upload file completed.
        // Write Error Report to Firebase Realtime Database After Zip File Uploaded Successfully on Firebase Storage
        return true;
    }

    /**
     * Runs on the UI thread; a false result means no upload was started, so no listener will ever
     * close the progress dialog.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // After a started upload, the progress dialog is dismissed by showResultPopup(); a failed
        // step ends here.
        if (!result) showResultPopup(false);
    }

    // 결과 팝업을 보여준다.
    // 본 메소드는 반드시 UI Thread 에서 호출되어야 함.
    private void showResultPopup(boolean result) {
        // Also reached from the upload listeners, so the dialog may already be gone when this
        // runs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        AlertDialog.Builder popup = new AlertDialog.Builder(activity);
        // Only the message differs between success and failure; the single OK button just closes
        // the popup.
        int msgResId = result ? R.string.report_error_completed : R.string.report_error_failure;
        popup.setMessage(msgResId);
        popup.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        popup.create().show();
    }

    // FireBase Realtime Database 에 페이지 오류 신고 정보를 전송한다.
    public boolean sendReport() {
        NeoNoteApplication app = (NeoNoteApplication) activity.getApplication();
        DatabaseReference databaseRef = NeoNoteApplication.getDatabaseReference();

        // push() makes a new unique child key, so each report is stored as its own child instead
        // of overwriting an earlier one.
        String uniqueKey = databaseRef.push().getKey();

        try {
            String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            PenInfo penInfo = NoteStore.Pens.getPenInfo(activity.getContentResolver());
            // The literal string "null" is stored when no pen record exists.
            String penMacAddr = penInfo == null ? "null" : penInfo.macAddress;

            // The timestamp is in whole seconds, from currentTimeMillis divided by 1000.
            Report err = new Report(activity.getString(R.string.app_name), "v" + appVersion,
                    noteBookType, downloadUrlStr, penMacAddr, ownerId, pageNumber,
                    "Android", sectionId, System.currentTimeMillis() / 1000L);

            Map<String, Object> errValues = err.toMap();
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put(uniqueKey, errValues);
            // The Task returned by updateChildren is not awaited, so true means the write was
            // handed to the client, not that the server confirmed it.
            databaseRef.updateChildren(childUpdates);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes at most one page record to the page file: a 40-byte header, then the stroke block
     * from fillStrokesData.
     */
    private boolean makeNoteBookPage() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileOutputStream fos = null;

        Cursor cursor = null;

        try {
            fos = new FileOutputStream(pageDataFile);
            // The IDs are ints concatenated into the where clause, so the selection needs no
            // arguments.
            String whereClause = "notebook_id=" + noteBookDBId + " AND pages._id=" + pageDBId;

            cursor = activity.getContentResolver().query(NoteStore.Pages.getContentUri(),
                    null,
                    whereClause,
                    null,
                    null
            );
            // A null cursor leaves the page file empty, yet the method still returns true.
            if (cursor != null) {

                int colIdx_id = cursor.getColumnIndexOrThrow("_id");
                int colIdx_page_number = cursor.getColumnIndexOrThrow("page_number");
                int colIdx_notebook_type = cursor.getColumnIndexOrThrow("notebook_type");
                int colIdx_date_created = cursor.getColumnIndexOrThrow("date_created");
                int colIdx_date_modified = cursor.getColumnIndexOrThrow("date_modified");
                // only checks that the column exists
                cursor.getColumnIndexOrThrow("en_page_guid");
                // Only the first matching row is used; with no match, nothing is written and the
                // file stays empty.
                if (cursor.moveToNext()) {
                    long pageId = cursor.getLong(colIdx_id);
                    int page_number = cursor.getInt(colIdx_page_number);
                    int notebook_type = cursor.getInt(colIdx_notebook_type);
                    long date_created = cursor.getLong(colIdx_date_created);
                    long date_modified = cursor.getLong(colIdx_date_modified);

                    float page_width = PageSizeProvider.getInstance().getWidth(notebook_type, page_number);
                    float page_height = PageSizeProvider.getInstance().getHeight(notebook_type, page_number);

                    // Header layout, little-endian: 3 signature bytes, five 4-byte ints (version,
                    // section, owner, type, page), two 8-byte dates and a zero byte, which is
                    // 3+20+16+1 = 40 bytes and fills the buffer exactly.
                    ByteBuffer header = ByteBuffer.allocate(40);
                    header.order(ByteOrder.LITTLE_ENDIAN);
                    header.put((byte) 0x6e);                // magic header + Version
                    header.put((byte) 0x65);
                    header.put((byte) 0x6f);
                    header.putInt(REPORT_PAGE_VERSION);
                    header.putInt(sectionId);
                    header.putInt(ownerId);
                    header.putInt(notebook_type);
                    header.putInt(page_number);
                    header.putLong(date_created);
                    header.putLong(date_modified);
                    header.put((byte) 0);

                    bos.write(header.array());

                    // The larger page side is passed along with the page's row ID.
                    byte[] strokesData = fillStrokesData(pageId, Math.max(page_width, page_height));
                    // Null from fillStrokesData means reading the strokes threw; the finally block
                    // still closes the cursor and both streams.
                    if (strokesData == null) return false;
                    else bos.write(strokesData);
                }
                fos.write(bos.toByteArray());
                fos.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            try {
                bos.close();
            } catch (IOException e) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Returns a 4-byte little-endian stroke count followed by one record per stroke. Each record
     * is 18 fixed bytes (a zero, color, thickness, point count, start time), 13 bytes per dot,
     * then 3 trailer bytes and 21 extra bytes, so 42 + 13n in all; a 2-dot stroke takes 68 bytes.
     */
    private byte[] fillStrokesData(long pageId, float section_pageSize) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int strokeCount = 0;

        Cursor cursor = null;

        try {
            String[] args = new String[]{pageId + ""};

            // stroke2 테이블에서 dot 이 null 이 아닌 row 만 가져옴
            cursor = NoteProvider.getDBHelper().getReadableDatabase().rawQuery("" +
                    "SELECT * FROM strokes AS S1 " +
                    "LEFT JOIN strokes2 AS S2 " +
                    "ON S1._id = S2.stroke_id " +
                    "WHERE S1.page_id= ? " +
                    "AND dots IS NOT NULL " +
                    "ORDER BY S1.start", args);

            if (cursor != null) {

                int colIdx_color = cursor.getColumnIndexOrThrow("color");
                int colIdx_thickness = cursor.getColumnIndexOrThrow("thickness");
                int colIdx_start = cursor.getColumnIndexOrThrow("start");
                int colIdx_dots = cursor.getColumnIndexOrThrow("dots");
                int colIdx_type = cursor.getColumnIndexOrThrow("type");

                int colIdx_TransferType = cursor.getColumnIndexOrThrow("transfer_type");
                int colIdx_DotCount = cursor.getColumnIndexOrThrow("dot_count");
                int colIdx_TotalImageCount = cursor.getColumnIndexOrThrow("total_image_count");
                int colIdx_ProcessImageCount = cursor.getColumnIndexOrThrow("process_image_count");
                int colIdx_SuccessImageCount = cursor.getColumnIndexOrThrow("success_image_count");
                int colIdx_SendImageCount = cursor.getColumnIndexOrThrow("send_image_count");

                while (cursor.moveToNext()) {
                    byte[] dots = cursor.getBlob(colIdx_dots);
                    // Blobs shorter than one 16-byte dot are skipped and not counted in
                    // strokeCount.
                    if (dots != null && dots.length >= 16) {

                        int thickness = cursor.getInt(colIdx_thickness);
                        int color = cursor.getInt(colIdx_color);
                        long start = cursor.getLong(colIdx_start);
                        int type = cursor.getInt(colIdx_type);
                        int TransferType = !cursor.isNull(colIdx_TransferType) ? cursor.getInt(colIdx_TransferType) : 0;
                        int DotCount = !cursor.isNull(colIdx_DotCount) ? cursor.getInt(colIdx_DotCount) : -1;
                        int TotalImageCount = !cursor.isNull(colIdx_TotalImageCount) ? cursor.getInt(colIdx_TotalImageCount) : -1;
                        int ProcessImageCount = !cursor.isNull(colIdx_ProcessImageCount) ? cursor.getInt(colIdx_ProcessImageCount) : -1;
                        int SuccessImageCount = !cursor.isNull(colIdx_SuccessImageCount) ? cursor.getInt(colIdx_SuccessImageCount) : -1;
                        int SendImageCount = !cursor.isNull(colIdx_SendImageCount) ? cursor.getInt(colIdx_SendImageCount) : -1;

                        bos.write(0);
                        // color, lowest byte first
                        bos.write((byte) (color));
                        bos.write((byte) (color >> 8));
                        bos.write((byte) (color >> 16));
                        bos.write((byte) (color >> 24));
                        bos.write(BackupTask.ThicknessConverter.makeBackupValue((byte) thickness));
                        ByteBuffer dots_byte_buffer = ByteBuffer.wrap(dots);
                        // Each stored dot is 16 bytes, so any remainder is ignored: a 40-byte blob
                        // gives 2 points and 8 unread bytes.
                        int point_count = dots_byte_buffer.remaining() / 16;
                        //stroke point 개수. int type (4byte)
                        bos.write((point_count >> 0));
                        bos.write((point_count >> 8));
                        bos.write((point_count >> 16));
                        bos.write((point_count >> 24));

                        // The start time is written here, before the loop reuses the start
                        // variable for deltas.
                        bos.write((int) ((start >> 0) & 0xFF));
                        bos.write((int) ((start >> 8) & 0xFF));
                        bos.write((int) ((start >> 16) & 0xFF));
                        bos.write((int) ((start >> 24) & 0xFF));
                        bos.write((int) ((start >> 32) & 0xFF));
                        bos.write((int) ((start >> 40) & 0xFF));
                        bos.write((int) ((start >> 48) & 0xFF));
                        bos.write((int) ((start >> 56) & 0xFF));
                        // Each pass consumes exactly 16 bytes: state 1, x 2, y 2, fx 1, fy 1,
                        // force 1, time 8.
                        while ((dots_byte_buffer.remaining() / 16) > 0) {
                            dots_byte_buffer.get(); // state byte, not exported
                            // A wrapped ByteBuffer defaults to big-endian, so stored dots are read
                            // big-endian and then re-encoded little-endian below.
                            short x = dots_byte_buffer.getShort();
                            short y = dots_byte_buffer.getShort();
                            // Masking with 0xFF turns the signed byte into 0..255.
                            short fx = (short) (dots_byte_buffer.get() & 0xFF);
                            short fy = (short) (dots_byte_buffer.get() & 0xFF);
                            short force = (short) (dots_byte_buffer.get() & 0xFF);
                            long time = dots_byte_buffer.getLong();

                            ByteBuffer buffer = ByteBuffer.allocate(13);
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            // fx is in hundredths, so x = 120 with fx = 35 is written as 120.35.
                            buffer.putFloat((float) x + (float) fx / 100);
                            buffer.putFloat((float) y + (float) fy / 100);
                            // Force is scaled to 0..1, so 255 becomes 1.0.
                            buffer.putFloat((float) force / 255);

                            // time delta from the previous dot
                            buffer.put((byte) (time - start));

                            bos.write(buffer.array());

                            // Moving start to this dot makes the next delta relative to it.
                            start = time;
                        }

                        // Fixed byte written after every stroke's dots.
                        bos.write(0x17);

                        // Types of 100 and above are shifted down and flagged: 103 writes 3 and
                        // then 1, while 3 writes 3 and then 0.
                        if (type >= 100) {  //섹션 상관없이 1로 넣어주는  코드
                            bos.write((byte) (type - 100));
                            bos.write(0x01);
                        } else {
                            bos.write((byte) type);
                            bos.write(0x00);
                        }

                        // 21 = 1 transfer-type byte + 5 four-byte ints; a stroke without strokes2
                        // data gives transfer type 0 and counts of -1.
                        ByteBuffer addBuffer = ByteBuffer.allocate(21);
                        addBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        addBuffer.put((byte) TransferType);
                        addBuffer.putInt(DotCount);
                        addBuffer.putInt(TotalImageCount);
                        addBuffer.putInt(ProcessImageCount);
                        addBuffer.putInt(SuccessImageCount);
                        addBuffer.putInt(SendImageCount);
                        bos.write(addBuffer.array());
                        strokeCount++;
                    } else {
                        NLog.w("[SendReportAsyncTask] export empty dots");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Null tells makeNoteBookPage to fail the whole step.
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }

        // When no stroke was written, only these four zero bytes are returned, so the reader still
        // sees a count.
        byte[] strokeCountByte = new byte[4];
        strokeCountByte[0] = (byte) ((strokeCount >> 0) & 0xff);
        strokeCountByte[1] = (byte) ((strokeCount >> 8) & 0xff);
        strokeCountByte[2] = (byte) ((strokeCount >> 16) & 0xff);
        strokeCountByte[3] = (byte) ((strokeCount >> 24) & 0xff);
        if (strokeCount > 0) {
            byte[] strokesData = new byte[strokeCountByte.length + bos.size()];
            System.arraycopy(strokeCountByte, 0, strokesData, 0, strokeCountByte.length);
            System.arraycopy(bos.toByteArray(), 0, strokesData, strokeCountByte.length, bos.size());
            return strokesData;
        }
        return strokeCountByte;
    }

    /**
     * Writes the header line, then one line per matching log row. With no rows the file holds only
     * the header, and the method still returns true.
     */
    private boolean makeErrorCSVFile() {
        StringBuilder builder = new StringBuilder();
        builder.append(REPORT_ERROR_LOG_HEADER_SIGNATURE);
        builder.append(',');
        builder.append(REPORT_ERROR_LOG_VERSION);
        builder.append('\n');

        FileOutputStream fos = null;
        String section = String.valueOf(sectionId);
        String owner = String.valueOf(ownerId);
        String book = String.valueOf(noteBookType);
        String page = String.valueOf(pageNumber);

        Cursor cursor = null;
        // The four IDs are bound as string arguments to the placeholders in the query.
        String[] args = new String[]{section, owner, book, page};
        String query = "SELECT * FROM log WHERE section= ? AND owner= ? AND book= ? AND page= ?";

        try {
            fos = new FileOutputStream(errorCSVFile);

            cursor = NoteProvider.getDBHelper().getReadableDatabase().rawQuery(query, args);
            if (cursor != null) {
                int colIdx_time_pen = cursor.getColumnIndexOrThrow("time_pen");
                int colIdx_type = cursor.getColumnIndexOrThrow("type");
                int colIdx_section = cursor.getColumnIndexOrThrow("section");
                int colIdx_owner = cursor.getColumnIndexOrThrow("owner");
                int colIdx_book = cursor.getColumnIndexOrThrow("book");
                int colIdx_page = cursor.getColumnIndexOrThrow("page");
                int colIdx_x = cursor.getColumnIndexOrThrow("x");
                int colIdx_fx = cursor.getColumnIndexOrThrow("fx");
                int colIdx_y = cursor.getColumnIndexOrThrow("y");
                int colIdx_fy = cursor.getColumnIndexOrThrow("fy");
                int colIdx_force = cursor.getColumnIndexOrThrow("force");
                int colIdx_time = cursor.getColumnIndexOrThrow("time");
                int colIdx_image_brightness = cursor.getColumnIndexOrThrow("image_brightness");
                int colIdx_time_exposure = cursor.getColumnIndexOrThrow("time_exposure");
                int colIdx_time_ndac_process = cursor.getColumnIndexOrThrow("time_ndac_process");
                int colIdx_lable_count = cursor.getColumnIndexOrThrow("lable_count");
                int colIdx_error_code_ndac = cursor.getColumnIndexOrThrow("error_code_ndac");
                int colIdx_error_count_ndac = cursor.getColumnIndexOrThrow("error_count_ndac");
                int colIdx_class_type = cursor.getColumnIndexOrThrow("class_type");
                int colIdx_extra = cursor.getColumnIndexOrThrow("extra");

                while (cursor.moveToNext()) {
                    long time_pen = cursor.getLong(colIdx_time_pen);
                    int type = cursor.getInt(colIdx_type);
                    int c_section = cursor.getInt(colIdx_section);
                    int c_owner = cursor.getInt(colIdx_owner);
                    int c_book = cursor.getInt(colIdx_book);
                    int c_page = cursor.getInt(colIdx_page);
                    int c_xInt = cursor.getInt(colIdx_x);
                    int c_yInt = cursor.getInt(colIdx_y);
                    int c_xFraction = cursor.getInt(colIdx_fx);
                    int c_yFraction = cursor.getInt(colIdx_fy);
                    int force = cursor.getInt(colIdx_force);
                    long time = cursor.getLong(colIdx_time);
                    int image_brightness = cursor.getInt(colIdx_image_brightness);
                    int time_exposure = cursor.getInt(colIdx_time_exposure);
                    int time_ndac_process = cursor.getInt(colIdx_time_ndac_process);
                    int lable_count = cursor.getInt(colIdx_lable_count);
                    int error_code_ndac = cursor.getInt(colIdx_error_code_ndac);
                    int error_count_ndac = cursor.getInt(colIdx_error_count_ndac);
                    int class_type = cursor.getInt(colIdx_class_type);
                    String extra = cursor.getString(colIdx_extra);

                    String errorType = ErrorType.getNameByValue(type);
                    // -1 in either the integer or the hundredths part marks an unknown coordinate;
                    // otherwise x = 52 with fx = 7 gives 52.07.
                    float x = (c_xInt == -1 || c_xFraction == -1) ? -1f : c_xInt + (float) (0.01 * c_xFraction);
                    float y = (c_yInt == -1 || c_yFraction == -1) ? -1f : c_yInt + (float) (0.01 * c_yFraction);

                    // Each line has 19 fields, with class_type written before error_count_ndac,
                    // unlike the order they were read; a null extra appears as "null".
                    builder.append(time_pen);
                    builder.append(',');
                    builder.append(type);
                    builder.append(',');
                    builder.append(errorType);
                    builder.append(',');
                    builder.append(c_section);
                    builder.append(',');
                    builder.append(c_owner);
                    builder.append(',');
                    builder.append(c_book);
                    builder.append(',');
                    builder.append(c_page);
                    builder.append(',');
                    builder.append(x);
                    builder.append(',');
                    builder.append(y);
                    builder.append(',');
                    builder.append(force);
                    builder.append(',');
                    builder.append(time);
                    builder.append(',');

                    builder.append(image_brightness);
                    builder.append(',');
                    builder.append(time_exposure);
                    builder.append(',');
                    builder.append(time_ndac_process);
                    builder.append(',');
                    builder.append(lable_count);
                    builder.append(',');
                    builder.append(error_code_ndac);
                    builder.append(',');

                    builder.append(class_type);
                    builder.append(',');
                    builder.append(error_count_ndac);
                    builder.append(',');

                    builder.append(extra);
                    builder.append('\n');
                }
            }

            // getBytes uses the platform's default charset.
            fos.write(builder.toString().getBytes());
            fos.flush();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Captures the chosen view's drawing cache into the PNG file; a missing view or cache fails
     * the step.
     */
    private boolean makeScreenshotFile() {
        View screenshotView = null;
        if (screenshotViewId <= 0) {
            screenshotView = activity.getWindow().getDecorView().getRootView();
        } else {
            // Searches the window's root view, so the ID must belong to a view in this activity's
            // window.
            screenshotView = activity.getWindow().getDecorView().getRootView().findViewById(screenshotViewId);
        }
        if (screenshotView == null) {
            NLog.w("[SendReportAsyncTask] screenshotView is null. screenshotViewId = " + screenshotViewId);
            return false;
        }

        screenshotView.setDrawingCacheEnabled(true);
        Bitmap cache = screenshotView.getDrawingCache();
        if (cache == null) {
            screenshotView.setDrawingCacheEnabled(false);
            NLog.w("[SendReportAsyncTask] drawing cache is null.");
            return false;
        }
        // The cache is copied first, because disabling the drawing cache releases the bitmap it
        // holds.
        Bitmap screenshot = Bitmap.createBitmap(cache);
        screenshotView.setDrawingCacheEnabled(false);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(screenshotFile);
            // A failed compress is only logged; the method still returns true, and the file may be
            // empty.
            if (!screenshot.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                NLog.d("[SendReportAsyncTask] Bitmap compress has failed.");
            }
            fos.flush();
            // Closed here and again in finally; a second close of a FileOutputStream does nothing.
            fos.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Starts uploading the zip under a Storage child named after the file; the method returns as
     * soon as the upload is started, and the listeners report the outcome.
     */
    private boolean uploadFile(File file) {
        NeoNoteApplication app = (NeoNoteApplication) activity.getApplication();
        StorageReference storageRef = NeoNoteApplication.getStorageReference().child(file.getName());
        try {

            // The stream stays open after this method returns; each listener closes it when the
            // upload ends.
            final InputStream stream = new FileInputStream(file);

            UploadTask uploadTask = storageRef.putStream(stream);

            // Listeners added without an executor run on the main thread, which lets them show
            // dialogs directly.
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Handle unsuccessful uploads
                    closeStream(stream);
                    // Cleared so a failed upload never leaves a URL behind.
                    downloadUrlStr = "";
                    showResultPopup(false);
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    closeStream(stream);
                    Uri downloadUrl = taskSnapshot.getDownloadUrl();
                    if (downloadUrl != null) {
                        downloadUrlStr = downloadUrl.toString();
                        // sendReport runs only after a download URL exists, so the database record
                        // always carries one.
                        boolean result = sendReport();
                        NLog.d("[SendReportAsyncTask] Step[7/7] sendReport() has completed. result = " + result);
                        showResultPopup(result); // end of process.
                    } else {
                        showResultPopup(false);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any IOException on close is ignored so that the listeners can continue to the popup.
     */
    private void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * The zip is written next to the working directory, as "<temp>/<working dir name>.zip"; if
     * zipping throws, null is returned and the working directory is kept.
     */
    private File makeZipFile() {
        File zipFile = null;
        if (exportRoot.exists() && exportRoot.isDirectory()) {
            String zipPath = exportRoot.getParent() + File.separator + exportRoot.getName() + ARCHIVE_FILE_POSTFIX;
            try {
                zipFile = ZipUtils.zip(exportRoot.getAbsolutePath(), zipPath);
            } catch (IOException e) {
                e.printStackTrace();
                return zipFile;
            }
            // Runs only after a successful zip; it removes the working directory and keeps the zip
            // for uploadFile.
            cleanUpWorkDir();
        }
        return zipFile;
    }

    private String makeWorkingDirName() {
        // Produces a 14-digit local timestamp to the second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String date = sdf.format(new Date());
        String format = String.format("%d_%d_%d_%d", sectionId, ownerId, noteBookType, pageNumber);
        return format + "_" + date;
    }

    /**
     * Creates one folder named by the base constant under the external storage root; mkdir creates
     * a single level and its result is ignored.
     */
    private File getBaseDir() {
        String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        File global = new File(sdDir + File.separator + DEFAULT_BASE_DIRNAME);
        if (!global.exists()) {
            global.mkdir();
        }
        return global;
    }

    /**
     * The folder is created again if missing, so callers can use it right away.
     */
    private File defaultExportRootDir() {
        File baseDir = getBaseDir();
        File tempDir = new File(baseDir, DEFAULT_ROOT_DIRNAME);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    /**
     * defaultExportRootDir creates the folder first, so it normally exists and is then deleted;
     * onPreExecute recreates it right after.
     */
    private void cleanUpRootDir() {
        File rootDir = defaultExportRootDir();
        if (rootDir != null && rootDir.exists()) {
            if (!rootDir.isDirectory()) {
                // A plain file blocking the folder's path is renamed with a millisecond suffix and
                // then deleted.
                File rename = new File(rootDir.getAbsolutePath() + System.currentTimeMillis());
                rootDir.renameTo(rename);
                rename.delete();
            } else {
                FileUtils.deleteDirectory(rootDir);
            }
        }
    }

    // remove temp work directory. but, don't remove temp zip file
    private void cleanUpWorkDir() {
        // The filter rejects names ending in ".zip"; the parent is always the listed folder, so
        // every other entry is deleted.
        File rootDir = defaultExportRootDir();
        File[] files = rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File parent, String fname) {
                boolean delete = !fname.endsWith(ARCHIVE_FILE_POSTFIX);
                delete = delete && parent.isDirectory();
                return delete;
            }
        });
        if (files != null && files.length > 0) {
            for (File f : files) {
                // Each remaining entry, normally the working directory, is removed with
                // FileUtils.deleteDirectory.
                FileUtils.deleteDirectory(f);
            }
        }
    }
}
