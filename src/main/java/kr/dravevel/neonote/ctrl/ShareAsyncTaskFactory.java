/*
 * Static helpers that pick and launch the background share tasks and name their output files.
 * createShareAsyncTask maps a numeric share type to a task class and configures the document task
 * with an Office MIME type; unknown types give null, which executePageShareTask logs and then
 * ignores. From Honeycomb on, each execute method runs its task on the shared thread-pool
 * executor, so several shares can run in parallel; on older releases it uses plain execute.
 * getFilename and getAdobeCCFilename build the base names that the tasks append extensions to.
 */
package kr.dravevel.neonote.ctrl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kr.dravevel.neonote.util.Constants;
import kr.dravevel.sdk.util.NLog;

public class ShareAsyncTaskFactory implements Constants {
	/**
	 * Type 1 builds PNG images, 4 text, 2 PDF (with documentType passed on), 8 SVG, 16 DOCX and 32
	 * PPTX; only the DOCX case uses docxTextType.
	 */
	public static AbsSharePagesAsyncTask createShareAsyncTask(Context context, int shareType, String notebookName,
			long[] pageIds, String postfixName, boolean documentType, boolean docxTextType) {

		if (shareType == 1) {
			return new ShareImagePagesAsyncTask(context,notebookName,pageIds,postfixName);
		}else if (shareType == 4) {
			return new ShareTextPagesAsyncTask(context,notebookName,pageIds,postfixName);
		}else if (shareType == 2) {
			return new SharePdfBulkPagesAsyncTask(context,notebookName,pageIds,postfixName,documentType);
		} else if (shareType == 8) {
			return new ShareSVGPagesAsyncTask(context, notebookName, pageIds, postfixName);
		} else if (shareType == 16) {
			ShareDocPptPagesAsyncTask shareDocAsyncTask = new ShareDocPptPagesAsyncTask(context,notebookName,pageIds,postfixName);
			shareDocAsyncTask.setMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			shareDocAsyncTask.setDocxTextType(docxTextType);
			return shareDocAsyncTask;
		} else if (shareType == 32) {
			ShareDocPptPagesAsyncTask sharePptAsyncTask = new ShareDocPptPagesAsyncTask(context,notebookName,pageIds,postfixName);
			sharePptAsyncTask.setMimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
			return sharePptAsyncTask;
		}

		return null;
	}
	
	
	public static void executePageShareTask(Context context, int shareType, String notebookName, 
			long[] pageIds, String postfixName, boolean documentType, boolean docxTextType)
	{
		AbsSharePagesAsyncTask shareAsyncTask = createShareAsyncTask(context, shareType, notebookName, pageIds, postfixName, documentType, docxTextType);
		
		if(shareAsyncTask == null) 
		{
			NLog.w("Can't create Share Asynctask: " + notebookName + " to " + postfixName);
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            shareAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        else
            shareAsyncTask.execute(new Void[] {});
	}
	
	public static void executePageShareTask(Context context, int shareType, String notebookName,
			long[] pageIds, String postfixName, boolean documentType)
	{
		executePageShareTask(context, shareType, notebookName, pageIds, postfixName, false, documentType);
	}
	
	public static void executeAdobePageShareTask(Context context, String notebookName, long[] pageIds) {

		// isAutoSave is false and isAll is true, so the output format comes from the base class's
		// MIME type.
		AbsShareAdobePagesAsyncTask shareAsyncTask = new ShareAdobePagesAsyncTask(context,notebookName, pageIds, false, true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			shareAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		else
			shareAsyncTask.execute(new Void[] {});

	}

    public static void executeAdobePageShareTask(Context context, String notebookName, long[] pageIds, boolean isAutoSave) {

        // isAll is false here; passing isAutoSave as true forces SVG output.
        AbsShareAdobePagesAsyncTask shareAsyncTask = new ShareAdobePagesAsyncTask(context,notebookName, pageIds, isAutoSave, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            shareAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        else
            shareAsyncTask.execute(new Void[] {});

    }

	public static String getFilename(String notebookName, int from, int to, String postfixName) {
		StringBuilder sb = new StringBuilder();
		// Space, slash, ?, %, *, :, |, double quote, angle brackets and dots become underscores,
		// so "My Note v1.2" becomes "My_Note_v1_2".
		sb.append(notebookName.replaceAll("[ /?%*:|\"<>.]", "_"));
		sb.append("_");
		
		// from=3, to=0 gives "p3_"; from=2, to=5 gives "pp2-5_"; from=to=4 gives "p4_"; a from of
		// zero or less omits the page part, so the result is "My_Note_" followed by the postfix.
		if(from >0 ) {
			if(to >0 && from != to ) sb.append("pp").append(from).append("-").append(to);
			else sb.append("p").append(from);
			sb.append("_");
		}
		
		sb.append(postfixName);
		
		return sb.toString();
	}

    public static String getAdobeCCFilename(String notebookName, int from, int to) {
        StringBuilder sb = new StringBuilder();
        sb.append(notebookName.replaceAll("[ /?%*:|\"<>.]", "_"));
        sb.append("_");
        // HH is the 24-hour field (00-23).
        String hyphenDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());

        // Uses the same page-part rules as getFilename, but the suffix is the current time to the
        // second instead of a caller's postfix, so two calls for the same page within one second
        // give the same name.
        if(from >0 ) {
            if(to >0 && from != to ) sb.append("pp").append(from).append("-").append(to);
            else sb.append("p").append(from);
            sb.append("_");
        }

        sb.append(hyphenDate);

        return sb.toString();
    }

    public static String getCacheDirectory(Context context)
	{
        return context.getExternalCacheDir().getAbsolutePath();
	}
	
}
