/*
 * Shows the rows of a join between the strokes and strokes2 tables as a grid of text cells, and
 * can write the same rows to a CSV file in the public Downloads folder. The static query method
 * returns a list of string rows with the column names first, and both the on-screen table and the
 * export task read that list. Pull-to-refresh clears the table and rebuilds it from a fresh query.
 * Export runs in a background task that writes the file, asks the media scanner to index it, and
 * reports the outcome with a toast.
 */
package kr.dravevel.neonote;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.provider.NoteProvider;
import kr.dravevel.neonote.util.CommonUtils;

/**
 * Define DB viewer activity
 *
 */
public class DBViewerActivity extends BaseActivity {

    SwipeRefreshLayout swipe_refresh_layout;
    Button btn_export;
    TableLayout tableLayout;

    /**
     * return the stroke rows joined with their strokes2 data, the first row holding the column names
     *
     * @return a list of array list with selected stroke data
     */
    private static ArrayList<ArrayList<String>> getErrorStrokeData() {
        // The list is returned even when an exception is caught, so callers may get an empty list
        // or only the rows read before the failure.
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = NoteProvider.getDBHelper().getReadableDatabase();
            // The implicit inner join keeps only strokes that have a matching strokes2 row. A
            // stroke with two strokes2 rows appears twice, each time with twelve columns.
            String selectQuery = "Select S1._id, S1.color, S1.thickness, S1.start, S1.page_id, S1.end, S1.type, S2.dot_count, S2.total_image_count, S2.process_image_count, S2.success_image_count, S2.send_image_count  from strokes as S1, strokes2 as S2 where S1._id = S2.stroke_id";
            cursor = db.rawQuery(selectQuery, null);

            if (cursor != null) {
                // The header row is taken from the cursor, so its names stay in the same order as
                // the select list and line up with every data row.
                int columnCount = cursor.getColumnCount();
                ArrayList<String> columnNames = new ArrayList<>();
                for (int i = 0; i < columnCount; i++) {
                    columnNames.add(cursor.getColumnName(i));
                }
                rows.add(columnNames);

                while (cursor.moveToNext()) {
                    ArrayList<String> strokes = new ArrayList<>();

                    for (int i = 0; i < columnCount; i++) {
                        // Each cell is read as text. A NULL column value gives a null string here.
                        strokes.add(cursor.getString(i));
                    }
                    rows.add(strokes);
                }
            }
        } catch (Exception e) {
            // Any error is only logged, so the screen still opens and shows whatever rows were
            // collected.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on both the normal path and the exception
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        setEnableActionBarPadding(true);

        setContentView(R.layout.activity_db_viewer);
        btn_export = (Button) findViewById(R.id.btn_export);
        btn_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportErrorStrokes();
            }
        });
        tableLayout = (TableLayout) findViewById(R.id.table_error_stroke);
        swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old rows are removed first. Otherwise the new header and data rows would be
                // appended below the existing ones.
                tableLayout.removeAllViews();
                displayErrorStrokeData();
                // The query and layout run synchronously on the main thread, so the table is
                // already rebuilt when the spinner is stopped.
                swipe_refresh_layout.setRefreshing(false);
            }
        });
        this.displayErrorStrokeData();
    }

    private void displayErrorStrokeData() {
        // Each inner list becomes one TableRow with one TextView per value. WRAP_CONTENT cells let
        // the TableLayout size every column to its widest cell.
        ArrayList<ArrayList<String>> rows = getErrorStrokeData();
        for (ArrayList<String> row : rows) {
            TableRow tableRow = new TableRow(this);
            tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            for (String data : row) {
                TextView tv = new TextView(this);
                tv.setBackgroundResource(R.drawable.bg_rectagle);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(16);
                tv.setPadding(5, 5, 5, 5);
                tv.setText(data);
                tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                tableRow.addView(tv);
            }
            tableLayout.addView(tableRow);
        }
    }

    private void exportErrorStrokes() {
        ExportAsyncTask exportAsyncTask = new ExportAsyncTask(DBViewerActivity.this);
        // From API 11 the task goes to the thread pool, so it runs in parallel with other
        // AsyncTasks instead of waiting in the serial queue. Older versions use plain execute.
        if (Build.VERSION.SDK_INT >= 11) {
            exportAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            exportAsyncTask.execute();
        }

    }

    /**
     * Static, so the task holds no implicit reference to the activity; the Context passed in is
     * used for the broadcast and the toast.
     */
    private static class ExportAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;

        public ExportAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This starts true, and any caught I/O exception turns it false.
            boolean isSuccess = true;
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The folder is created when absent. If creation fails, the error shows up as the
            // FileNotFoundException caught below.
            File directory = new File(downloadDir.getAbsolutePath() + File.separator + "dravevel");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File exportFile = new File(directory, "errorStokes.csv");
            // Deleting first makes each export replace the previous file rather than add to it.
            if (exportFile.exists()) {
                exportFile.delete();
            }
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(exportFile);
                // The data is queried again on the background thread, so the file reflects the
                // database at export time, not the rows on screen.
                for (ArrayList<String> row : getErrorStrokeData()) {
                    for (String data : row) {
                        // Every value is followed by a comma, so a row of twelve values ends with
                        // a trailing comma before the newline. A null value is written as the text
                        // null.
                        fos.write((data + ",").getBytes());
                    }
                    fos.write(("\n").getBytes());
                }
                fos.close();
                // The scan is requested only after the stream is closed, so the scanner sees the
                // complete file.
                Uri fileUri = Uri.fromFile(exportFile);
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScannerIntent.setData(fileUri);
                mContext.sendBroadcast(mediaScannerIntent);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                isSuccess = false;
            } catch (IOException e) {
                e.printStackTrace();
                isSuccess = false;
            } finally {
                if (fos != null) {
                    try {
                        // This closes the stream when an exception skipped the close above. On the
                        // success path the stream is already closed, and a second close has no
                        // effect.
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        isSuccess = false;
                    }
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // This runs on the UI thread after the background work and picks the toast text from
            // the task's result.
            if (aBoolean) {
                CommonUtils.showToast(mContext, "error strokes export success");
            } else {
                CommonUtils.showToast(mContext, "error strokes export failure");
            }
        }
    }
}
