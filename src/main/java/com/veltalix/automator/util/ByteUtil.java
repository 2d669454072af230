/*
 * Static byte-array helpers that hand the work to Guava and to InputStream.
 */
package com.veltalix.automator.util;

import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.InputStream;

public class ByteUtil {

    private ByteUtil() {
    }

    /**
     * @param arrays the arrays to join, in order
     * @return a new array holding the bytes of all the arrays
     */
    public static byte[] concat(byte[]... arrays) {
        return Bytes.concat(arrays);
    }

    /**
     * Reads the stream to its end. The stream is not closed.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        // readAllBytes blocks until the end of the stream and holds the whole content in memory,
        // so a stream that never ends never returns.
        return is.readAllBytes();
    }
}
