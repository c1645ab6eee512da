/*
 * Writes a PNG preview with the strokes attached as gzip-compressed InkML in an extra chunk after
 * the image bytes. createPNGwithInkml sets the order: getWidthAlongNoteType reads the page size of
 * the first stroke and stores the activeArea tag in the static inkArea, saveAsInkML writes the
 * InkML text that needs inkArea, compressInGzip gzips that file into a fixed-name file, and
 * createPNG appends the chunk built by createDataChunk. Because inkArea is static, it holds
 * whatever page was measured last. Coordinates are divided by page width, so points on the page
 * get x from 0 to 1 and y from 0 to the height-to-width ratio.
 */
package kr.dravevel.neonote.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kr.dravevel.evernote.EvernoteSetting;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

/**
 * 이버노트 에딧에서 그림을 활성화 하기 위해서
 * png폼으로 변환하는데 그떄 활성화하기 위해서는 inkml이 필요한데 그것을
 * gzip으로 압축하여 png 뒤에 별도 chunk로 붙여 저장한다.
 */
public class EverNoteUtils implements Constants{

	/**
	 * Shared between getWidthAlongNoteType, which sets it, and convertToInkML, which reads it, so
	 * it must be set before any InkML is built.
	 */
	private static String inkArea;
	private static String inkAreaHeight;
	private static final String inkAreaStart = "<activeArea ";
	private static final String inkAreaWidth = "width=\"1.0\" ";
	private static final String inkMLStart = "<ink xmlns=\"http://www.w3.org/2003/InkML\">";
	private static final String inkMLEnd = "</ink>";
	private static final String traceStart = "<trace>";
	private static final String traceEnd = "</trace>";
	private static final String inkSourceStart = "<inkSource xml:id=\"neo note \">";
	private static final String inkSrouceEnd = "</inkSource>";

	private static final byte[] signature = {(byte)0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A}; //png signature
	private static final byte[] Chunktype = {(byte)0x69, (byte) 0x6E, (byte) 0x4B, (byte) 0x7A}; //inKz chunktype
	
	/*
	 * 임시
	 */
	protected static NNStroke[] makeMockStrokeArray(){
		// Returns a three-element array whose entries are all null.
		NNStroke[] strokes = new NNStroke[3];

		return strokes;
	}
	
	
	public static void createPNGwithInkml(Bitmap previewPNG, NNStroke[] strokes,String folderPath,String pngNameForevernote){
		int notebook_type = 0;
		int page_number = 0;
		
		// An empty stroke array falls back to notebook type 0 and page 0 for the page size.
		if(strokes.length > 0){
			notebook_type = strokes[0].notebook_type;
			page_number = strokes[0].page_number;
		}
		
		int xCoordinateLength = getWidthAlongNoteType( notebook_type, page_number);

		String inkmlNameForevernote = "temp"+pngNameForevernote+".inkml";
		File inkmlZipFile = null;
		try {
			// The temporary InkML file is written first and its gzip copy is then embedded; an
			// IOException from either step is printed, and no PNG is written.
			inkmlZipFile = compressInGzip(saveAsInkML(strokes,xCoordinateLength, inkmlNameForevernote, folderPath));
			createPNG(previewPNG, inkmlZipFile,folderPath,pngNameForevernote);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static int getWidthAlongNoteType(int notebook_type,int page_number){
		PageSizeProvider psp = PageSizeProvider.getInstance();
		float xWidth = psp.getWidth(notebook_type, page_number);			// notebook_type, page_number
		float yWidth = psp.getHeight(notebook_type, page_number);		// notebook_type, page_number
		// Height over width gives the activeArea height on a scale where width is 1.0; e.g. a 600
		// x 850 page gives 1.4166, written as height="1.42".
		float xyRatio = yWidth / xWidth;
		
		// Locale.ENGLISH keeps a dot as decimal separator so parseFloat accepts the text in every
		// locale.
		xyRatio = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f",xyRatio));
		Log.d("TestPNG", "normalizedHeight: " + xyRatio);
		String heighStringHeightofActiveArea = " height=\""+xyRatio+"\" />";
		
		inkAreaHeight = heighStringHeightofActiveArea;
		inkArea = inkAreaStart + inkAreaWidth + inkAreaHeight;
		
		// Truncated to int; this width later divides both x and y of every dot.
		return (int)(xWidth);
	}

	private static void createPNG(Bitmap png, File inkmlZipFile,String folderPath,String pngNameForevernote) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// With a null bitmap the PNG part is empty and the file holds only the appended chunk.
		if(png!=null)
			png.compress(Bitmap.CompressFormat.PNG, 100, bos);

		byte[] baPng = bos.toByteArray();
		bos.close();
		byte[] mapData = createDataChunk(inkmlZipFile);
		
		// The chunk is placed after all PNG bytes, including the image end, so the output is the
		// plain PNG followed by the ink chunk.
		byte[] table = new byte[baPng.length + mapData.length];
		ByteBuffer bb = ByteBuffer.wrap(table);
		bb.put(baPng);
		bb.put(mapData);

		File dirPath = new File(folderPath);
		if(!dirPath.isDirectory()){//디렉토리가 없다면
			// mkdir creates only the last directory level, so the parent of folderPath must
			// already exist.
			dirPath.mkdir();
		}
		String path = folderPath + File.separator+pngNameForevernote; 
		try {
			FileOutputStream outputStream = new FileOutputStream(path);
			try {
				outputStream.write(table);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after logging so createPNGwithInkml sees the failure.
			throw e;
		}
	}

	/*
	 * InkMl에 자동으로 sampling Rate 정보가 생성되지 않음..
	 * 그렇기 때문에 약정 포맷을 지키는 방식으로 만들기 위해서 trace 부분에서..
	 */
	@SuppressLint("DefaultLocale")
	private static String convertToInkMLEachTrace(NNStroke stroke, int xCoordinateLength) {
		StringBuilder sb = new StringBuilder(1024); // init to 1k
		sb.append(traceStart);
		int samplecount = stroke.dot_count;
		for (int i = 0; i < samplecount; i++) {
			// Dividing by page width rounds each coordinate to two decimals; e.g. with width 600,
			// mX 300 gives "0.50", parsed as 0.5 and appended as "0.5".
			float x = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", stroke.mX[i]/(float)xCoordinateLength));
			// y is divided by the width as well, not the height, which keeps the aspect ratio and
			// matches the activeArea height; e.g. mY 450 on width 600 gives 0.75.
			float y = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", stroke.mY[i]/(float)xCoordinateLength));			sb.append(x);
			sb.append(" ");
			sb.append(y);
			// Points are written as "x y" pairs separated by ", " with no separator after the last
			// one.
			if (i < samplecount - 1) {
				sb.append(", ");
			}
		}
		sb.append(traceEnd);
		return sb.toString();
	}

	/*
	 * inkml transfer
	 */
	private static String convertToInkML(NNStroke[] strokes, int xCoordinateLength) {
		StringBuilder sb = new StringBuilder(1024); // init to 1k
		sb.append(inkMLStart);
		sb.append(inkSourceStart);
		// The activeArea tag inside the ink source comes from the static inkArea, so
		// getWidthAlongNoteType has to run first.
		sb.append(inkArea);
		sb.append("</inkSource>");
		
		// Each stroke becomes one trace element, in array order.
		for (int i = 0; i < strokes.length; i++) {
			sb.append(convertToInkMLEachTrace(strokes[i], xCoordinateLength));
		}
		sb.append(inkMLEnd);
		return sb.toString();
	}

	/*
	 * for just check inkml file
	 */
	private static File saveAsInkML(NNStroke[] strokes, int xCoordinateLength,
			String fileName, String saveDirPath) {
		String inkml = convertToInkML(strokes, xCoordinateLength);
		File dirPath = new File(saveDirPath);
		if(!dirPath.isDirectory()){//디렉토리가 없다면
			dirPath.mkdir();
		}
		String path = saveDirPath + File.separator + fileName;
		try {
			FileOutputStream outputStream = new FileOutputStream(path);
			try {
				// getBytes uses the platform default charset.
				outputStream.write(inkml.getBytes());
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Remove partial data so that reading the returned File fails.
			new File(path).delete();
		}
		// The File is returned even when writing failed.
		return new File(path);
	}

	private static byte[] compressInGzip(String uncompressedStr)
			throws IOException {
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(
				uncompressedStr.length());
		GZIPOutputStream gzipOutputStream = new GZIPOutputStream(
				arrayOutputStream);
		gzipOutputStream.write(uncompressedStr.getBytes());
		// Closing the gzip stream writes its trailer; toByteArray before this would miss the end
		// of the data.
		gzipOutputStream.close();
		byte[] compressed = arrayOutputStream.toByteArray();
		arrayOutputStream.close();
		return compressed;
	}

	/*
	 * using gzipOutputStream
	 */
	private static File compressInGzip(File inkmlFile) throws IOException {
		byte[] buffer = new byte[1024];
		int nReadByte;
		// Every call writes to the same compressed.gzip under EvernoteSetting's folder,
		// overwriting the previous result.
		String compressedFile = EvernoteSetting.getEvernoteFile(EvernoteSetting.context).getAbsolutePath()
				+ File.separator + "compressed.gzip";
		FileOutputStream fOutputStream = new FileOutputStream(compressedFile);
		GZIPOutputStream gzipOutputStream = null;
		FileInputStream fInputStream = null;
		try {
			gzipOutputStream = new GZIPOutputStream(
					fOutputStream);
			fInputStream = new FileInputStream(inkmlFile);

			while ((nReadByte = fInputStream.read(buffer)) > 0) {
				gzipOutputStream.write(buffer, 0, nReadByte);
			}

			// finish writes the gzip trailer before the streams are closed.
			gzipOutputStream.finish();
		} finally {
			try {
				if (fInputStream != null)
					fInputStream.close();
			} finally {
				// Closing the gzip stream also closes fOutputStream; the else branch closes
				// fOutputStream directly when the GZIPOutputStream constructor threw.
				if (gzipOutputStream != null)
					gzipOutputStream.close();
				else
					fOutputStream.close();
			}
		}

		return new File(compressedFile);
	}

	private static String deCompressGzip(byte[] inputByte)
			throws IOException {
		ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(
				inputByte);
		// Reads with a 32-byte internal buffer.
		GZIPInputStream gzipInputStream = new GZIPInputStream(arrayInputStream,
				32);
		StringBuilder stringBuilder = new StringBuilder();
		byte[] byteDecompressed = new byte[32];
		int length = 0;

		while ((length = gzipInputStream.read(byteDecompressed)) != -1) {
			// Each read chunk is turned into a String using the platform default charset.
			stringBuilder.append(new String(byteDecompressed, 0, length));
		}

		gzipInputStream.close();
		arrayInputStream.close();

		return stringBuilder.toString();
	}

	private static File deCompressGzipAndSaveInkML(File zipped,
			String pngNameForevernote, String folderPath) {
		int nReadByte;
		byte[] buffer = new byte[1024];

		// The decompressed output is named after the given PNG name inside folderPath.
		String decompsedInkml = folderPath + File.separator
				+ pngNameForevernote;
		try {
			FileInputStream fInputStream = new FileInputStream(zipped);
			GZIPInputStream gzipInputStream = new GZIPInputStream(fInputStream);
			FileOutputStream fOutputStream = new FileOutputStream(decompsedInkml);

			while ((nReadByte = gzipInputStream.read(buffer)) > 0) {
				fOutputStream.write(buffer, 0, nReadByte);
			}

			gzipInputStream.close();
			fOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("[TestPNG]", "unzip Gzip file");

		// Returns the File even when an IOException was only logged.
		return new File(decompsedInkml);
	}

	/*
	 * data chunk 부분을 만드는 함수
	 */
	private static byte[] createDataChunk(File inkmlZipFile) {
		FileInputStream fs = null;
		byte[] dData = null;

		try {
			fs = new FileInputStream(inkmlZipFile);
			// The array is sized to the whole gzip file, so the chunk data is the full compressed
			// InkML.
			dData = new byte[(int) inkmlZipFile.length()];
			fs.read(dData);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// ByteBuffer writes big-endian, so this is the four-byte length of the data only, not
		// counting type or CRC.
		byte[] lengthInBytes = ByteBuffer.allocate(4).putInt(dData.length).array();
		byte[] crc = calculateCRC();

		// Chunk layout is length, type, data, CRC, 4 + 4 + n + 4 bytes for n data bytes.
		byte[] bb = new byte[Chunktype.length + dData.length + lengthInBytes.length + crc.length];
		ByteBuffer bbb = ByteBuffer.wrap(bb);
		bbb.put(lengthInBytes);
		bbb.put(Chunktype);
		bbb.put(dData);
		bbb.put(crc);

		return bb;
	}

	private static boolean deleteFile(File targetFile) {
		return targetFile.delete();
	}
	/*
	 * 실제 CRC값을 구하는 함수 필요하면 한번 다시 만들어보도록.
	 */
	private static byte[] calculateCRC() {
		String s = new String("04c11db7");
		int charRepeat = 2;
		byte[] b = new byte[s.length() / charRepeat];
				
		// Each pair of hex digits becomes one byte, the first digit shifted left by 4 plus the
		// second, so the eight-character string gives four bytes, the same for every chunk.
		for (int i = 0; i < s.length(); i += charRepeat)
			b[i / charRepeat] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));

		return b;
	}

}
