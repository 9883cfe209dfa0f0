/*
 * Reads an input stream to its end in 1024-byte chunks into an in-memory buffer, then decodes the
 * collected bytes as UTF-8 text.
 */
package com.fyber.fairbid.internal.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    private static byte[] readAll(InputStream inputStream) throws IOException {
        final int bufferSize = 1024;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null stream is never read, so the result is an empty array and readString then returns
        // an empty string.
        if (inputStream != null) {
            final byte[] byteBuff = new byte[bufferSize];
            int len;

            while ((len = inputStream.read(byteBuff, 0, byteBuff.length)) != -1) {
                out.write(byteBuff, 0, len);
            }
        }
        out.close();

        return out.toByteArray();
    }

    public static String readString(InputStream inputStream) throws IOException {
        final byte[] resultBytes = readAll(inputStream);
        return new String(resultBytes, "UTF-8");
    }
}
