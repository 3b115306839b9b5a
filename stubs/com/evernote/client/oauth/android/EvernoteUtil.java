// Stand-in for the old Evernote Android SDK's EvernoteUtil: the MD5 body hash of a stream and
// the ENML tag that embeds a resource in a note.
package com.evernote.client.oauth.android;

import com.evernote.edam.type.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EvernoteUtil {
    public static byte[] hash(InputStream in) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String createEnMediaTag(Resource resource) {
        StringBuilder hex = new StringBuilder();
        for (byte b : resource.getData().getBodyHash()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return "<en-media hash=\"" + hex + "\" type=\"" + resource.getMime() + "\"/>";
    }
}
