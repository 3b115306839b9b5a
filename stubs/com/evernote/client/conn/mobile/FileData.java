// Stand-in for the old Evernote Android SDK's FileData: a resource's Data holding the file's
// bytes and the given body hash.
package com.evernote.client.conn.mobile;

import com.evernote.edam.type.Data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileData extends Data {
    public FileData(byte[] bodyHash, File file) throws IOException {
        byte[] body = Files.readAllBytes(file.toPath());
        setBody(body);
        setSize(body.length);
        setBodyHash(bodyHash);
    }
}
