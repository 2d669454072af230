package com.veltalix.automator.util;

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
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Reads the stream to its end. The stream is not closed.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        return is.readAllBytes();
    }
}
