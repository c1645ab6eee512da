package kr.dravevel.neonote.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives whose entry names are relative to the zipped folder, so "dir/NoteInfo.xml" is stored
 * as "NoteInfo.xml". This is the layout the backup and restore tasks and the report use;
 * CommonUtils.zip puts the folder's own name in front instead.
 */
public class ZipUtils {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Zips every file below dir into zipPath and returns the archive.
	 */
	public static File zip(String dir, String zipPath) throws IOException {
		File root = new File(dir);
		File zipFile = new File(zipPath);
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
		try {
			addEntries(root, "", zos);
		} finally {
			zos.close();
		}
		return zipFile;
	}

	private static void addEntries(File dir, String prefix, ZipOutputStream zos) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				addEntries(file, name + "/", zos);
			} else {
				zos.putNextEntry(new ZipEntry(name));
				InputStream is = new FileInputStream(file);
				try {
					copy(is, zos);
				} finally {
					is.close();
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * Unpacks zipPath into outDir, creating it when needed, and returns outDir.
	 */
	public static File unzip(String zipPath, String outDir) throws IOException {
		File out = new File(outDir);
		out.mkdirs();
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath), BUFFER_SIZE));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(out, entry.getName());
				String path = file.getCanonicalPath();
				String root = out.getCanonicalPath();
				if (!path.startsWith(root + File.separator) && !path.equals(root)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream os = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
				try {
					copy(zis, os);
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
		return out;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
