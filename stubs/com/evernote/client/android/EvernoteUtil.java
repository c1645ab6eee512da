// Stand-in for the Evernote Android SDK 1.x (its version is not served): ENML helpers.
package com.evernote.client.android;

import com.evernote.edam.type.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EvernoteUtil {
    /** MD5 of the stream, the hash Evernote keys resources by. */
    public static byte[] hash(InputStream in) throws IOException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) md5.update(buf, 0, n);
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String createEnMediaTag(Resource resource) {
        StringBuilder hex = new StringBuilder();
        for (byte b : resource.getData().getBodyHash()) hex.append(String.format("%02x", b & 0xff));
        return "<en-media hash=\"" + hex + "\" type=\"" + resource.getMime() + "\"/>";
    }
}
