// Stand-in for the Evernote Android SDK 1.x (its version is not served): resource data read from
// a file, with the hash the caller computed.
package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileData extends Data {
    public FileData(byte[] bodyHash, File file) throws IOException {
        setBodyHash(bodyHash);
        setBody(Files.readAllBytes(file.toPath()));
        setSize(getBody().length);
    }
}
