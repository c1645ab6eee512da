// Stand-in for the Play APK-expansion zip library (not served): reads a real zip's central
// directory and hands out its stored (uncompressed) entries as slices of the file, as the
// library does.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library, this stub offers only getAssetFileDescriptor: it has no getInputStream for
 * compressed entries, no addPatchFile and no listing of entries.
 */
public class ZipResourceFile {
    private final File mFile;
    private final Map<String, long[]> mEntries = new HashMap<>(); // name -> {data offset, length}

    public ZipResourceFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        try (RandomAccessFile raf = new RandomAccessFile(mFile, "r")) {
            int tail = (int) Math.min(raf.length(), 22 + 65535);
            ByteBuffer end = read(raf, raf.length() - tail, tail);
            int eocd = tail - 22;
            while (eocd >= 0 && end.getInt(eocd) != 0x06054b50) eocd--;
            if (eocd < 0) throw new IOException("not a zip: " + zipFileName);
            int count = end.getShort(eocd + 10) & 0xffff;
            ByteBuffer dir = read(raf, end.getInt(eocd + 16) & 0xffffffffL, end.getInt(eocd + 12));
            for (int p = 0, i = 0; i < count; i++) {
                int method = dir.getShort(p + 10), nameLen = dir.getShort(p + 28) & 0xffff;
                int extraLen = dir.getShort(p + 30) & 0xffff, commentLen = dir.getShort(p + 32) & 0xffff;
                long size = dir.getInt(p + 24) & 0xffffffffL, local = dir.getInt(p + 42) & 0xffffffffL;
                String name = new String(dir.array(), p + 46, nameLen, "UTF-8");
                if (method == 0) {
                    ByteBuffer header = read(raf, local, 30);
                    long data = local + 30 + (header.getShort(26) & 0xffff) + (header.getShort(28) & 0xffff);
                    mEntries.put(name, new long[]{data, size});
                }
                p += 46 + nameLen + extraLen + commentLen;
            }
        }
    }

    private static ByteBuffer read(RandomAccessFile raf, long pos, int len) throws IOException {
        byte[] b = new byte[len];
        raf.seek(pos);
        raf.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Null when the entry is missing or compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        long[] entry = mEntries.get(assetPath);
        if (entry == null) return null;
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY), entry[0], entry[1]);
        } catch (IOException e) {
            return null;
        }
    }
}
