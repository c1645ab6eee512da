/*
 * Exports one notebook from the content provider into a working directory, with `execute` driving
 * the whole path. It reads the notebook row and writes each page as a binary page.data file under
 * a Data folder, with that page's strokes appended. It copies a custom cover image if one is set,
 * renders PNG previews of the oldest- and newest-modified pages next to the working directory, and
 * saves a NotebookInfo descriptor. `execute` fills the shared LocalNoteBookFileInfo with the
 * title, page count, times, cover number, and cover and preview files. As each page is written,
 * its row id is mapped to its folder name in the caller's map, which BackupTagTask takes as its
 * page lookup.
 */
package kr.dravevel.neonote.backup.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import kr.dravevel.neonote.backup.BackupTask;
import kr.dravevel.neonote.backup.IBackupTaskListener;
import kr.dravevel.neonote.backup.exceptions.CanceledException;
import kr.dravevel.neonote.drive.LocalNoteBookFileInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.sdk.util.NLog;

public class BackupNoteTask extends BackupTask<Object, LocalNoteBookFileInfo> {

	public final static int TASK_ID = 2;

	/**
	 * Passed to BitmapFactory as inSampleSize when a large cover is resampled, so each side
	 * decodes at a quarter of its size; a 4000x3000 image becomes about 1000x750.
	 */
	private final static int SAMPLE_SIZE = 4;

	private long mNotebookId;

	private File mWorkingDir;

	private LocalNoteBookFileInfo mNfile;

	/**
	 * Filled by exportNotebookPages with page row id to folder name such as "0003"; the map comes
	 * from the caller and is written into, not copied.
	 */
	private HashMap<Long, String> mPageId_UUID;

	public BackupNoteTask(Context context, IBackupTaskListener listener, LocalNoteBookFileInfo nfile, File workingDirectory, HashMap<Long, String> page_uuids) {
		super(context, listener);
		mNfile = nfile;
		mNotebookId = nfile.noteId;
		mWorkingDir = workingDirectory;
		mPageId_UUID = page_uuids;
	}

	@Override
	public int getTaskId() {
		return TASK_ID;
	}

	@Override
	public LocalNoteBookFileInfo execute(Object... args) throws Exception {
		NLog.d("[BackupRestore/BackupNoteTask] execute");

		Uri uri = NoteStore.Notebooks.getContentUri(mNotebookId);
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			// Work is done only when exactly one notebook row matches; otherwise mNfile is
			// returned without any of its fields set here.
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToNext();

				int idxPageCount = cursor.getColumnIndexOrThrow("page_count");

				int idxType = cursor.getColumnIndexOrThrow("_type");
				int idxGuid = cursor.getColumnIndexOrThrow("en_note_guid");
				int idxName = cursor.getColumnIndexOrThrow("_name");
				int idxCreated = cursor.getColumnIndexOrThrow("date_created");
				int idxModified = cursor.getColumnIndexOrThrow("date_modified");
				int idxCover = cursor.getColumnIndexOrThrow("cover");

				String guid = cursor.getString(idxGuid);
				int type = cursor.getInt(idxType);
				String name = cursor.getString(idxName);
				long created = cursor.getLong(idxCreated);
				long modified = cursor.getLong(idxModified);
				String cover = cursor.getString(idxCover);
				int pageCount = cursor.getInt(idxPageCount);

				File dataDir = createNotebookExportDir(mWorkingDir);

				NotebookInfo dataInfo = new NotebookInfo();
				dataInfo.notebookType = type;
				dataInfo.notebookGuid = guid;
				dataInfo.totNoPages = pageCount;
				dataInfo.notebookTitle = name;
				dataInfo.createdDate = created;
				dataInfo.modifiedDate = modified;

				// Cover strings of one or two characters are default cover numbers and longer ones
				// are image paths; type 0 notebooks are classified even without a cover value.
				if (type == 0 || cover != null) {
					dataInfo.digitalNoteType = getDefaultCoverType(cover);

					dataInfo.digitalNoteCover = "";

					// digitalNoteType 0 means the cover string is a path; the image is copied
					// without resampling into the working directory, and only its file name goes
					// into the descriptor.
					if (dataInfo.digitalNoteType == 0) {
						// custom cover
						File file = exportCustomCoverImage(cover, mWorkingDir, false);
						if (file != null) {
							dataInfo.digitalNoteCover = file.getName();
						}
					}
				} else {
					dataInfo.digitalNoteType = 0;
					dataInfo.digitalNoteCover = "";
				}

				// The same custom cover is exported a second time, now into the parent directory
				// with the working directory's name as prefix and resampled if large, for the
				// cover list.
				File noteCover = getNoteCover(type, dataInfo.digitalNoteType, cover);
				if (noteCover != null) {
					mNfile.coverBufferList.add(noteCover);
				}

				// Non-zero notebook types name page folders by stored page number; type 0 uses the
				// 1-based position in page_number order.
				exportNotebookPages(mContext.getContentResolver(), dataDir, mNotebookId, type != 0);

				dataInfo.saveToFile(mWorkingDir);

				mNfile.title = name;
				mNfile.pageCount = pageCount;
				mNfile.createTime = created;
				mNfile.lastModifiedTime = modified;
				mNfile.coverNumber = dataInfo.digitalNoteType;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return mNfile;
	}

	/**
	 * Returns a file only for type 0 notebooks whose cover is a custom image path; otherwise, or
	 * when the copy fails, it returns null.
	 */
	private File getNoteCover(int type, int digitalNoteType, String cover) {

		String prefix = mWorkingDir.getName();
		File file = null;
		if (type == 0) {
			if (digitalNoteType == 0) { // custom images
				file = exportCustomCoverImage(cover, mWorkingDir.getParentFile(), prefix, true);
			}
		}
		if (file != null) {
			NLog.d("[BackupRestore/BackupNoteTask] execute : " + file.getAbsolutePath());
		}
		return file;
	}

	/**
	 * Walks the notebook's pages in page_number order, writing a header, strokes and guid trailer
	 * per page. It tracks the oldest- and newest-modified pages for previews, reports progress per
	 * page, and returns how many pages were written.
	 */
	private int exportNotebookPages(ContentResolver resolver, File notePagesDir, long notebookId, boolean exportPageNumber) throws FileNotFoundException,
			IOException, CanceledException {
		int totalPages = 0;
		Cursor cursor = null;

		String where = "notebook_id=" + notebookId;
		// -1 marks that no page has been seen yet, so the first page always sets both preview
		// candidates.
		long topPreviewPageId = -1;
		long topPreviewTime = -1;
		int topPreviewPageNum = -1;
		int topPreviewType = -1;
		long bottomPreviewPageId = -1;
		long bottomPreviewTime = -1;
		int bottomPreviewPageNum = -1;
		int bottomPreviewType = -1;
		int pageMaxCount = -1;

		try {
			cursor = resolver.query(NoteStore.Pages.getContentUri(), null, where, null, "page_number");
			if (cursor != null) {
				int idxId = cursor.getColumnIndexOrThrow("_id");
				int idxPageNumber = cursor.getColumnIndexOrThrow("page_number");
				int idxType = cursor.getColumnIndexOrThrow("notebook_type");
				int idxDateCreated = cursor.getColumnIndexOrThrow("date_created");
				int idxDateModified = cursor.getColumnIndexOrThrow("date_modified");
				cursor.getColumnIndexOrThrow("date_copy");
				int idxGuid = cursor.getColumnIndexOrThrow("en_page_guid");

				pageMaxCount = cursor.getCount();

				int pageIndex = 1;
				while (cursor.moveToNext()) {
					long pageId = cursor.getLong(idxId);
					int pageNumber = cursor.getInt(idxPageNumber);
					int pageType = cursor.getInt(idxType);
					long dataCreated = cursor.getLong(idxDateCreated);
					long dataModified = cursor.getLong(idxDateModified);
					String guid = cursor.getString(idxGuid);

					// Width and height are written into the header, and the larger of the two is
					// passed on to fillStrokesData.
					float pageWidth = PageSizeProvider.getInstance().getWidth(pageType, pageNumber);
					float pageHeight = PageSizeProvider.getInstance().getHeight(pageType, pageNumber);

					String folderName;

					if (exportPageNumber) {
						// Page number 12 gives "0012". With exportPageNumber false, the third row
						// gives "0003". Rows sharing a page_number land in the same folder, and
						// the later row's page.data replaces the earlier one.
						folderName = String.format("%04d", pageNumber);
					} else {
						folderName = String.format("%04d", pageIndex);
					}

					File pageDir = new File(notePagesDir, folderName + ".page_store");
					pageDir.mkdirs();

					mPageId_UUID.put(pageId, folderName);

					File pageFile = new File(pageDir, "page.data");
					FileOutputStream fos = new FileOutputStream(pageFile);
					try {
					// The header fills the 40 bytes exactly, in little-endian order: 3 + 4 version
					// + 4 type + 4 number + 4 width + 4 height + 8 created + 8 modified + 1
					// trailing zero.
					ByteBuffer bb = ByteBuffer.allocate(40);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					// header NEO
					bb.put((byte) 0x6e);
					bb.put((byte) 0x65);
					bb.put((byte) 0x6f);
					// version
					bb.putInt(0x00000005);
					// type, page no, size
					bb.putInt(pageType);
					bb.putInt(pageNumber);
					bb.putFloat(pageWidth);
					bb.putFloat(pageHeight);
					// create, modify time
					bb.putLong(dataCreated);
					bb.putLong(dataModified);
					bb.put((byte) 0);
					fos.write(bb.array());

					// write strokes
					float pageSize = Math.max(pageWidth, pageHeight);
					// Strokes follow the header as a 4-byte stroke count and then the stroke
					// records.
					fillStrokesData(resolver, pageId, pageSize, fos);

					// write page uuid
					if (TextUtils.isEmpty(guid)) {
						fos.write(new byte[] { 0, 0, 0, 0 });
					} else {
						bb = ByteBuffer.allocate(4);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						bb.putInt(guid.length());
						fos.write(bb.array());
						fos.write(guid.getBytes());
					}

					} finally {
						fos.close();
					}
					totalPages++;

					// oldest modified page
					if (topPreviewTime == -1 || topPreviewTime > dataModified) {
						topPreviewType = pageType;
						topPreviewPageNum = pageNumber;
						topPreviewPageId = pageId;
						topPreviewTime = dataModified;
					}
					// latest modified page
					if (bottomPreviewTime == -1 || bottomPreviewTime < dataModified) {
						bottomPreviewType = pageType;
						bottomPreviewPageNum = pageNumber;
						bottomPreviewPageId = pageId;
						bottomPreviewTime = dataModified;
					}

					notifyProgress(pageIndex, pageMaxCount);
					pageIndex++;
				}
				// The preview is written to the parent directory as <working dir
				// name>_preview_0.png and kept only if rendering and compression produced a file.
				if (topPreviewPageId > 0) {
					String fromFileName = mWorkingDir.getName();
					File previewFile = createImage(topPreviewType, topPreviewPageId, topPreviewPageNum, mWorkingDir.getParentFile(), fromFileName
							+ "_preview_0.png");
					if (previewFile != null && previewFile.exists()) {
						mNfile.previewBufferList.add(previewFile);
					}
				}
				// A second preview is made only for more than one page, since with a single page
				// the oldest and newest are the same page.
				if (bottomPreviewPageId > 0 && totalPages > 1) {
					String fromFileName = mWorkingDir.getName();
					File previewFile = createImage(bottomPreviewType, bottomPreviewPageId, bottomPreviewPageNum, mWorkingDir.getParentFile(), fromFileName
							+ "_preview_1.png");
					if (previewFile != null && previewFile.exists()) {
						mNfile.previewBufferList.add(previewFile);
					}
				}

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return totalPages;
	}

	/**
	 * Stroke records are collected in memory first because the 4-byte stroke count must precede
	 * them; only strokes with non-null dots are read, ordered by start time.
	 */
	private void fillStrokesData(ContentResolver resolver, long pageId, float pageSize, OutputStream posBuffer) throws IOException {
		Cursor cursor = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int numberOfStrokes = 0;
		ByteBuffer bb;
		boolean hasTimeStamp = false;

		Uri uri = NoteStore.Strokes.getContentUri();
		String[] sel = { "" + pageId };

		try {
			cursor = resolver.query(uri, null, "page_id=? AND dots IS NOT NULL", sel, "start");

			if (cursor != null) {
				int idxDots = cursor.getColumnIndexOrThrow("dots");
				int idxColor = cursor.getColumnIndexOrThrow("color");
				int idxThickness = cursor.getColumnIndexOrThrow("thickness");
				int idxStart = cursor.getColumnIndexOrThrow("start");
				int idxType = cursor.getColumnIndexOrThrow("type");

				while (cursor.moveToNext()) {
					byte[] dots = cursor.getBlob(idxDots);

					// Each dot takes 16 bytes in the blob, so shorter blobs hold no dot and are
					// skipped without counting a stroke.
					if (dots == null || dots.length < 16) {
						// dot format error
						Log.w("backup", "export empty dots");
						continue;
					}

					// Record layout: zero byte, 4-byte color, 1-byte thickness, 4-byte dot count,
					// 8-byte start time (all little-endian), 13 bytes per dot, then the byte 2, a
					// type byte and a timestamp flag byte.
					int thickness = cursor.getInt(idxThickness);
					thickness = ThicknessConverter.makeBackupValue((byte) thickness);
					int color = cursor.getInt(idxColor);
					long startTime = cursor.getLong(idxStart);

					int type = cursor.getInt(idxType);

					// The first dot's time delta is measured from the stroke's start time, and
					// each later one from the previous dot.
					long previous_delta_time = startTime;

					// color, thickness 추출
					// color 7 6 5 4
					bos.write((int) 0x00);
					bos.write((int) color & 0xff);
					bos.write(((int) color >> 8) & 0xff);
					bos.write(((int) color >> 16) & 0xff);
					bos.write(((int) color >> 24) & 0xff);

					// thickness
					bos.write((int) thickness);

					// number of dots
					bb = ByteBuffer.wrap(dots);
					// A 64-byte blob gives count 4; trailing bytes beyond a multiple of 16 are
					// ignored here and by the loop below.
					int count = bb.remaining() / 16;
					bos.write(count);
					bos.write((int) (count >> 8));
					bos.write((int) (count >> 16));
					bos.write((int) (count >> 24));

					// start time
					bos.write((int) (startTime) & 0xff);
					bos.write((int) (startTime >> 8) & 0xff);
					bos.write((int) (startTime >> 16) & 0xff);
					bos.write((int) (startTime >> 24) & 0xff);
					bos.write((int) (startTime >> 32) & 0xff);
					bos.write((int) (startTime >> 40) & 0xff);
					bos.write((int) (startTime >> 48) & 0xff);
					bos.write((int) (startTime >> 56) & 0xff);

					// Each 16-byte dot is read big-endian, the ByteBuffer default: one skipped
					// byte, x and y shorts, x and y fraction bytes, a pressure byte and an 8-byte
					// time.
					while ((bb.remaining() / 16) > 0) {
						bb.get();
						short xx = bb.getShort();
						short yy = bb.getShort();
						int px = bb.get() & 0xff;
						int py = bb.get() & 0xff;
						short pp = (short) (bb.get() & 0xff);
						long time = bb.getLong();

						ByteBuffer dotBuffer = ByteBuffer.allocate(13);
						dotBuffer.order(ByteOrder.LITTLE_ENDIAN);
						// Whole and fractional parts are combined, and pressure is scaled to 0..1:
						// xx=120 with px=45 gives 120.45, and pp=255 gives 1.0.
						dotBuffer.putFloat(xx + (px / 100f));
						dotBuffer.putFloat(yy + (py / 100f));
						dotBuffer.putFloat(pp / 255f);
						// Only the low 8 bits of the time difference are stored; a 10 ms gap is
						// written as 10.
						dotBuffer.put((byte) (time - previous_delta_time));

						bos.write(dotBuffer.array());
						previous_delta_time = time;
					}

					// EOD(end of dot)
					bos.write((int) 2);

					// Type values of 100 and above carry the timestamp flag: 103 is written as
					// type 3 with flag 1.
					if (type >= 100) {
						hasTimeStamp = true;
						type -= 100;
					}

					bos.write((byte) (type));
					bos.write((byte) (hasTimeStamp ? 1 : 0));

					numberOfStrokes++;
					// The flag is reset so it does not carry over to the next stroke.
					hasTimeStamp = false;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// write stroke count
		byte[] len_buffer = { (byte) (numberOfStrokes & 0xFF), (byte) (numberOfStrokes >> 8 & 0xFF), (byte) (numberOfStrokes >> 16 & 0xFF),
				(byte) (numberOfStrokes >> 24 & 0xFF) };
		posBuffer.write(len_buffer);

		// write stroke data
		if (numberOfStrokes > 0) {
			posBuffer.write(bos.toByteArray());
		}
	}

	private File createNotebookExportDir(File workingDirectory) {
		File dir = new File(workingDirectory, "Data");
		dir.mkdirs();
		return dir;
	}

	/**
	 * "3" gives 4, "ab" or "" gives 1 after the parse fails, and any string of three or more
	 * characters gives 0, meaning a custom image path.
	 */
	private int getDefaultCoverType(String cover) {
		if (cover.length() < 3) {
			try {
				return Integer.parseInt(cover) + 1;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return 1;
			}
		} else {
			return 0;
		}
	}

	private File exportCustomCoverImage(String filePath, File targetDirectory, boolean doResample) {
		return exportCustomCoverImage(filePath, targetDirectory, null, doResample);
	}

	private File exportCustomCoverImage(String filePath, File export_dir, String prefix, boolean doResample) {
		File copyFile = null;
		File fromFile = new File(filePath);

		String extension = getFileExtension(filePath);
		if (extension == null) {
			NLog.e("[Backup] getFileExtension error");
			return null;
		}
		if (!fromFile.exists()) {
			NLog.e("[Backup] file not exists");
			return null;
		}

		// With no prefix the name comes from the export directory: "abc.note_store" with extension
		// "jpg" gives "abc.jpg".
		String fileName = ((prefix == null ? export_dir.getName().replace(".note_store", "") : prefix) + "." + extension);

		// Files of 1 MiB (1048576 bytes) or more are decoded at SAMPLE_SIZE and written as PNG
		// only when doResample is set; everything else is copied byte for byte.
		if (fromFile.length() >= 1048576L && doResample) {
			return resampleImage(fromFile, export_dir, fileName, SAMPLE_SIZE);
		} else {
			copyFile = new File(export_dir, fileName);
			if (!FileUtils.copyFile(fromFile, copyFile)) {
				copyFile = null;
			}
		}
		return copyFile;
	}

	private File resampleImage(File fromFile, File export_dir, String fileName, int sampleSize) {
		File file = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bm = BitmapFactory.decodeFile(fromFile.getAbsolutePath(), options);

		file = createFile(bm, export_dir, fileName);
		return file;
	}

	/**
	 * Returns the text after the last dot, so "/a/b.c/img.jpg" gives "jpg"; it returns null for
	 * null, empty or dotless paths.
	 */
	public static String getFileExtension(String filePath) {
		if (filePath == null || filePath.equals("") || !filePath.contains(".")) {
			return null;
		}
		String[] parts = filePath.split("\\.");
		NLog.d("[Backup] getFileExtension " + filePath.contains(".") + " => " + filePath + "/");
		return parts[parts.length - 1];
	}

	private File createImage(int currentPageType, long currentPageId, int currentPageInPage, File workingDirectory, String filename) {
		File file = null;

		Bitmap bm = createBitmap(currentPageType, currentPageId, currentPageInPage);
		if (bm == null) {
			return file;
		}
		file = createFile(bm, workingDirectory, filename);
		return file;
	}

	private Bitmap createBitmap(final int pageType, final long pageId, final int pageNumber) {
		// Renders the page at 2048x2048 through the ImageLoader singleton synchronously. The
		// current time in seconds is the last path argument; a null bitmap makes createImage
		// return null.
		String data = ImageLoaderUtils.makeNotePageRenderingPath(mContext, pageType, pageNumber, pageId, 2048, 2048, System.currentTimeMillis() / 1000);
		return ImageLoader.getInstance().loadImageSync(data);
	}

	private File createFile(Bitmap bm, File workingDirectory, String filename) {
		File copyFile = null;
		copyFile = new File(workingDirectory, filename);
		// The output is registered for deletion when the VM exits.
		copyFile.deleteOnExit();

		boolean ret_val = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(copyFile);
			// PNG is lossless, so the quality argument has no effect. The file is returned only
			// when compress reports success; on an exception or failure the result is null.
			ret_val = bm.compress(Bitmap.CompressFormat.PNG, 0, fos);
		} catch (Exception e) {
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

		return ret_val ? copyFile : null;
	}
}
