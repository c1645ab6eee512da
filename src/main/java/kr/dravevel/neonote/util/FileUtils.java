/*
 * Static helpers for the app's on-disk files: deleting, renaming and copying files and folders,
 * copying bundled assets into app-private storage, and finding the background image for a note
 * page. The copy helpers return true only when the byte count written matches the size they
 * expected, and they print failures instead of throwing. getNoteImageInputStream maps a page
 * number to an image name using page data from PageSizeProvider. It tries ExpansionFileLoader
 * first and then a file of the same name in the app's internal files directory, found through
 * findFileInternalStorage.
 */
package kr.dravevel.neonote.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import kr.dravevel.neonote.expansionloader.ExpansionFileLoader;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

@SuppressWarnings("deprecation")
public class FileUtils {
	/**
	 * Suffix of note background images, used both to build their names and to pick them out of the
	 * asset folder.
	 */
	private static final String EXTENTION_BACK_IMAGE = ".jpg";
	/**
	 * Asset folder that holds one subfolder of background images per note id.
	 */
	private static final String MSK_PATH = "msknote";


	public final static File getRootFile(Context context) {
		return context.getFilesDir();
	}
	public final static String getRootFilePath(Context context) {
		return getRootFile(context).getAbsolutePath();
	}



	/**
	 * Returns 1 when the path existed and 0 when it did not; the result does not reflect whether
	 * the individual deletes succeeded. Subfolders are emptied by recursion before the folder
	 * itself is deleted, because File.delete cannot remove a folder that still has entries.
	 */
	public static int deleteDir(String dir) {
		int success = 1;
		File file = new File(dir);
		if (file.exists()) {
			File[] files = file.listFiles();
			
			for (File childFile : files) {
				if (childFile.isDirectory()) {
					deleteDir(childFile.getAbsolutePath());
				} else {
					childFile.delete();
				}
			}

			file.delete();
		} else {
			success = 0;
		}

		return success;
	}

	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		return file.delete();
	}


	/**
	 * Returns false when the source is missing. An existing target is deleted first, so the rename
	 * replaces it.
	 */
	public static boolean renameFile(String oldName, String newName) {
		File oldFile = new File(oldName);
		if (oldFile.exists() == false) {
			return false;
		}
		File newFile = new File(newName);
		if (newFile.exists() == true) {
			deleteFile(newName);
		}
		return oldFile.renameTo(newFile);
	}

	/**
	 * Copies through FileChannel.transferFrom and reports true only when the bytes moved equal the
	 * source size, so a short transfer counts as failure. The target is created or truncated by
	 * FileOutputStream.
	 */
	public static boolean copyFile(File srFile, File dtFile) {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		FileChannel inChannel;
		FileChannel outChannel;
		
		boolean re = false;

		try {
			inputStream = new FileInputStream(srFile);
			outputStream = new FileOutputStream(dtFile);
			inChannel = inputStream.getChannel();
			outChannel = outputStream.getChannel();

			long fileSize = inChannel.size();
			long size = outChannel.transferFrom(inChannel, 0, fileSize);

			inChannel.close();
			outChannel.close();

			if (size == fileSize) {
				re = true;
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch(IOException ioException) {
				ioException.printStackTrace();
			}
		}
		
		return re;
	}
	
	
	/**
	 * Same channel copy as copyFile, but the target is a bare file name opened by openFileOutput
	 * in the app's private files directory; MODE_PRIVATE replaces any existing file of that name.
	 */
	public static boolean copyFileInternalStorage(Context context, File srFile, String dtFile) {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		FileChannel inChannel;
		FileChannel outChannel;
		
		boolean re = false;

		try {
			inputStream = new FileInputStream(srFile);
			outputStream = context.openFileOutput(dtFile, Context.MODE_PRIVATE);
			inChannel = inputStream.getChannel();
			outChannel = outputStream.getChannel();

			long fileSize = inChannel.size();
			long size = outChannel.transferFrom(inChannel, 0, fileSize);

			inChannel.close();
			outChannel.close();

			if (size == fileSize) {
				re = true;
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch(IOException ioException) {
				ioException.printStackTrace();
			}
		}
		
		return re;
	}

	/**
	 * The caller's stream is read from its channel and is closed here in every case, so the caller
	 * must not use it afterwards.
	 */
	public static boolean copyFileInternalStorageByStream(Context context, FileInputStream inputStream, String dtFile) {
		FileOutputStream outputStream = null;
		FileChannel inChannel;
		FileChannel outChannel;
		
		boolean re = false;

		try {
			outputStream = context.openFileOutput(dtFile, Context.MODE_PRIVATE);
			inChannel = inputStream.getChannel();
			outChannel = outputStream.getChannel();
			
			long fileSize = inChannel.size();
			long size = outChannel.transferFrom(inChannel, 0, fileSize);

			inChannel.close();
			outChannel.close();
	 
	        if(size == fileSize)
	        	re = true;
			
		} catch (IOException  ioException) {
			ioException.printStackTrace();
		} catch (Exception  ex){
			ex.printStackTrace();
		}finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch(IOException ioException) {
				ioException.printStackTrace();
			}
		}

		return re;
	}	
		
	/**
	 * Copies in 1 KB chunks because an asset stream need not offer a FileChannel. Success means
	 * the written file's channel size equals the available() count taken before reading. The given
	 * stream is always closed here.
	 */
	public static boolean copyAssetFileInternalStorageByStream(Context context, InputStream inputStream, String dtFile) {
		FileOutputStream outputStream = null;
		
		boolean re = false;

		try {
			outputStream = context.openFileOutput(dtFile, Context.MODE_PRIVATE);

			byte[] buffer = new byte[1024];
	        
	        // expected size, taken from the stream before reading
	        long size = inputStream.available();
	 
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			
			long copySize = outputStream.getChannel().size();
	        if(copySize == size)
	        	re = true;
	        else
	        	re = false;
			
	        outputStream.flush();
		} catch (Exception  ex){
			ex.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch(IOException ioException) {
				ioException.printStackTrace();
			}
		}

		return re;
	}	
	
	/**
	 * Does nothing for null or for a path that is not a folder. Each entry is first renamed to its
	 * own path with the current millisecond count appended and then deleted under that new name;
	 * subfolders are handled by recursion before their parent.
	 */
	public static void deleteDirectory(File delete_path) {
		if (delete_path == null || delete_path.isDirectory() == false) {
			return;
		}

		for (File file : delete_path.listFiles()) {
			if (file.isDirectory()) {
				deleteDirectory(file);
			} else if (file.isFile()) {
				// rename before deleting
				File file_renamed = new File(file.getAbsolutePath() + System.currentTimeMillis()) ;
				file.renameTo(file_renamed);
				file_renamed.delete();
			}
		}

		// rename before deleting
		File folder_renamed = new File(delete_path.getAbsolutePath() + System.currentTimeMillis()) ;
		delete_path.renameTo(folder_renamed);
		folder_renamed.delete();
	}
	
	public static boolean ensureDir(String dir) {
		return ensureDir(new File(dir));
	}
	
	/**
	 * True when the path already exists; otherwise the result of mkdirs, which also creates
	 * missing parent folders.
	 */
	public static boolean ensureDir(File dir) {
		if (dir == null) {
			return false;
		}

		if (dir.exists()) {
			return true;
		} else {
			return dir.mkdirs();
		}
	}


	
	/**
	 * Decodes the drawable resource and writes it as PNG at full quality. Any exception gives
	 * false; otherwise the result is whether the file exists afterwards.
	 */
	public static boolean exportDrawablePng(Context context, int resid, File path) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resid);
        FileOutputStream os = null;
        try {
	        os = new FileOutputStream(path);
	        bmp.compress(Bitmap.CompressFormat.PNG,  100, os);
	        os.flush();
	        os.close();
        }catch (Exception ex) {
        	try {
        		if (os != null) os.close();
        	} catch (IOException ioException) {
        		ioException.printStackTrace();
        	}
        	return false;
        }

        return path.exists();
	}
	
	
	/**
	 * Returns null when no file of that name is in the internal files directory or when it cannot
	 * be opened. The caller must close the returned stream.
	 */
	public static InputStream getInputStreamInternal(Context context, String fileName) {
		File file = findFileInternalStorage(context, fileName);
		FileInputStream fileStream = null;
		
		if(file == null) {
			return null;
		}
		
		try {
			fileStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return fileStream;
	}
	
	/**
	 * Read-only descriptor for a file in the internal files directory, or null when it is not
	 * found or cannot be opened.
	 */
	public static ParcelFileDescriptor getParcelFileDescriptorInternal(Context context, String fileName){
		ParcelFileDescriptor pfdesc = null;
		File file = findFileInternalStorage(context, fileName);
		
		if(file == null) {
			return null;
		}
		 
		try {
			pfdesc = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		 
		return pfdesc;
	}
	
	/**
	 * Adjusts the page number to a background page before building names. With "pdf_page_count=2"
	 * and start page 5, page 4 becomes 3, then 3 % 2 = 1, and 1 + 5 gives 6; page 0 is clamped to
	 * 0 and gives 5. With "pdf_page_count=1" every page uses the start page. Any other extra info
	 * only raises pages below the start page up to it.
	 */
	public static InputStream getNoteImageInputStream(Context context, int noteId, int pageNo) {
		String extraInfo = PageSizeProvider.getInstance().getExtraInfo(noteId);
		if (null != extraInfo) {
			int startPage = PageSizeProvider.getInstance().getStartPage(noteId);
			if (extraInfo.equals("pdf_page_count=2")) {
				--pageNo;
				if (0 > pageNo) {
					pageNo = 0;
				}
				pageNo = (pageNo % 2) + startPage;
			} else if (extraInfo.equals("pdf_page_count=1")) {
				pageNo = startPage;
			} else {
				if (pageNo < startPage) {
					pageNo = startPage;
				}
			}
		}
		
		String fileName = getImageFileName(PageSizeProvider.getInstance().getSectionCode(noteId), PageSizeProvider.getInstance().getOwnerCode(noteId), noteId, pageNo, true);
		String expLoaderFileName = getImageFileName(PageSizeProvider.getInstance().getSectionCode(noteId), PageSizeProvider.getInstance() .getOwnerCode(noteId), noteId, pageNo, false);
		
		// The first source is tried under the folder-qualified name; when it gives null, the flat
		// name is looked up in internal storage.
		AssetFileDescriptor fd = ExpansionFileLoader.getAssetFileDescriptor(fileName, context);
		
		InputStream inputStream  = null;
		if(fd == null) {
			inputStream  = getInputStreamInternal(context, expLoaderFileName);
			if(inputStream  == null) {
				return null;
			}
		} else {
			// If the descriptor cannot be opened, the stream stays null and null is returned.
			try {
				inputStream = fd.createInputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
				
		return inputStream;
	}
	
	@SuppressLint("DefaultLocale")
	private static String getImageFileName(int sectionCode, int ownerCode, int noteId, int pageNo, boolean isFromPool) {
		if (isFromPool)
			return String.format( "%d_%d_%d" + File.separator + "%d_%d_%d_%d" + EXTENTION_BACK_IMAGE, sectionCode, ownerCode, noteId, sectionCode, ownerCode, noteId, pageNo);
		else
			return String.format("%d_%d_%d_%d" + EXTENTION_BACK_IMAGE, sectionCode, ownerCode, noteId, pageNo);
	}
	
	/**
	 * Checks only the top level of the internal files directory and compares exact names. Returns
	 * null when the listing fails or nothing matches.
	 */
	public static File findFileInternalStorage(Context context, String fileName) {
		File path = context.getFilesDir();
		File[] files = path.listFiles();
		
		if(files == null) return null;
		
		File sFile = null;
		for (File file : files)
		{
		  if (file.getName().equals(fileName))
		  {
		    sFile = file;
		    break;
		  }
		}
		
		if(sFile == null) return null;
		
		return sFile;
	}
	
	
	
	
	/**
	 * Copies every .jpg under msknote/<noteId> into internal storage under its bare asset name.
	 * The result reflects only the last image copied, and it is false when there are none or when
	 * the listing throws.
	 */
	public static boolean copyNoteBackground(Context context, String noteId) {
		AssetManager assetManager = context.getAssets();
		String[] assets = null;
		InputStream inputStream = null;
		boolean re = false;

		try {
			assets = assetManager.list(MSK_PATH + "/" + noteId);
			for(String asset : assets) {
				if(asset.endsWith(EXTENTION_BACK_IMAGE)) {					
					inputStream = assetManager.open(MSK_PATH + "/" + noteId + "/" + asset);
					re = copyAssetFileInternalStorageByStream(context, inputStream, asset);
				}
			}		
			
		} catch (IOException e) {			
			e.printStackTrace();
		}
		
		return re;
	}
	
}
