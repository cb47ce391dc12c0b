/*
 * Compresses and decompresses whole byte arrays in memory using the gzip format. deflate and
 * inflate are inverses, and both treat null like an empty array. Every stream is closed in finally
 * blocks through IOUtil.closeStream.
 */
package com.weldedor.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {
    /**
     * Used both as the GZIPInputStream buffer and as the chunk size for each read.
     */
    private static final int DEFAULT_BUFFER_SIZE = 512; // Same as the default buffer size of GZIPInputStream

    private GZipUtil() {
    }

    public static byte[] deflate(byte[] input) throws IOException {
        int size = (input == null ? 0 : input.length);
        // The initial capacity is only a hint sized to the input; the compressed output may be
        // smaller or larger.
        ByteArrayOutputStream sourceStream = new ByteArrayOutputStream(size);
        GZIPOutputStream targetStream = null;
        byte[] res;

        try {
            try {
                targetStream = new GZIPOutputStream(sourceStream);
                // Empty or null input writes nothing, yet closing still emits a header and
                // trailer, which inflate turns back into zero bytes.
                if (size > 0) {
                    targetStream.write(input);
                }
            }
            finally {
                // Closing is what flushes the remaining compressed data and the gzip trailer, so
                // toByteArray must run after this block or it would return a truncated stream.
                IOUtil.closeStream(targetStream);
            }

            res = sourceStream.toByteArray();
        }
        finally {
            IOUtil.closeStream(sourceStream);
        }

        return res;
    }

    public static byte[] inflate(byte[] input) throws IOException {
        int size = (input == null ? 0 : input.length);

        // Initialize writer outside try block in case of exception
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Skipping empty input returns an empty array. Non-empty input that is not gzip makes the
        // GZIPInputStream constructor throw an IOException, which propagates to the caller.
        if (size > 0) {
            // Initialize streams outside try block in case of exception
            GZIPInputStream targetStream = null;
            ByteArrayInputStream sourceStream = new ByteArrayInputStream(input);

            try {
                targetStream = new GZIPInputStream(sourceStream, DEFAULT_BUFFER_SIZE);
                byte[] readBuffer = new byte[DEFAULT_BUFFER_SIZE];
                while (true) {
                    int bytesRead = targetStream.read(readBuffer);
                    // read returns -1 at end of stream; each chunk copies only the bytes actually
                    // read.
                    if (bytesRead == -1) break;
                    buffer.write(readBuffer, 0, bytesRead);
                }
            }
            finally {
                IOUtil.closeStream(targetStream);
                IOUtil.closeStream(sourceStream);
            }
        }

        return buffer.toByteArray();
    }
}
