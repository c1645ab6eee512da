/*
 * Shares selected pages as PNG images. getStreamUris queries the pages sorted by page number and,
 * for each row, renders the page at 2048 by 2048 through the image loader. It then writes the
 * bitmap into the cache directory and collects a FileProvider URI for it. File names carry a
 * date-only postfix computed once per run in getStreamUris.
 */
package kr.dravevel.neonote.ctrl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.PrefHelper;

public class ShareImagePagesAsyncTask extends AbsSharePagesAsyncTask {

	public ShareImagePagesAsyncTask(Context context, String notebookName, long[] pageIds, String postfixName) {
		super(context, notebookName, pageIds, postfixName);
	}
	
	@Override
	protected ArrayList<Uri> getStreamUris(Context context)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		
        ContentResolver cr = context.getContentResolver();
		String notebookName = getNotebookName();
		String postfixName = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().getTime());

		Uri uri = NoteStore.Pages.getContentUri();

		String[] projection = new String[] {
				"_id", "page_number", "notebook_type", "date_modified" };
		
		// Limits rows to the task's page IDs; sorting by page_number orders the output by page,
		// not by the ID array.
		String selection = NoteStore.makeWhereInClause("pages._id", getPageIds());

		Cursor cursor = null;
		try {
			cursor = cr.query(uri, projection, selection, null, "page_number");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Uri imageUri = getStreamUri(cursor, notebookName, postfixName);
					if (imageUri != null) {
						uris.add(imageUri);
					}
				}
			}
		} finally {
			// Closing in finally frees the cursor even if rendering or writing a page throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return uris;		
	}
	
	private Uri getStreamUri(Cursor cursor, String notebookName, String postfixName) {
		long pageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		int pageNumber = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
		int notebookType = cursor.getInt(cursor.getColumnIndexOrThrow("notebook_type"));
		String filename = ShareAsyncTaskFactory.getFilename(notebookName, pageNumber,0, postfixName) + ".png";

		// A shareBGOption of 2 passes option 0 to the renderer, and 1 or another positive value
		// passes -1; zero or less renders without the background flag.
		int shareBGOption = PrefHelper.getInstance(mContext).getShareBGOption();
		String renderingFilepath;
		if(shareBGOption > 0){
			int option = shareBGOption == 2 ? 0 : -1;
			renderingFilepath = ImageLoaderUtils.makeNotePageRenderingPath(mContext, notebookType, pageNumber, pageId,
                    2048, 2048, true, option);
		}else{
			renderingFilepath = ImageLoaderUtils.makeNotePageRenderingPath(mContext, notebookType, pageNumber, pageId,
                    2048, 2048,  false);
		}
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync(renderingFilepath);
		
		File file = new File(ShareAsyncTaskFactory.getCacheDirectory(mContext), filename);
		FileOutputStream fos = null;
		Uri uri = null;
		try {
			 fos = new FileOutputStream(file);
			// Quality is ignored for PNG; the URI is made only if compress succeeds, and a failure
			// or exception returns null so the page is skipped.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos)) {
		 		 uri = FileProvider.getUriForFile(this.mContext, "kr.dravevel.neonote.fileprovider",file);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return uri;
	}

	@Override
	protected String getMimeType() {
		// Matches the PNG files written by getStreamUri.
		return "image/png";
	}
}
