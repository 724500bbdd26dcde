package com.zalvatra.dbox;

import java.nio.charset.StandardCharsets;

/**
 * Converts the text messages exchanged with the device to and from the characteristic's bytes.
 */
public class StringUtils {
    /**
     * An empty array means the message could not be converted.
     */
    public static byte[] bytesFromString(String string) {
        if (string == null) {
            return new byte[0];
        }
        // UTF-8 is used both ways, so a message survives a round trip. A non-ASCII character takes
        // more than one byte.
        return string.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns null when there is nothing to convert.
     */
    public static String stringFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * For the log only; a null value is shown as "null".
     */
    public static String byteArrayInHexFormat(byte[] byteArray) {
        if (byteArray == null) {
            return "null";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : byteArray) {
            // Each byte becomes two hex digits with a space, and a negative byte is shown
            // unsigned. For example {0x0A, -1} gives "0A FF", and an empty array gives "".
            stringBuilder.append(String.format("%02X ", b));
        }
        return stringBuilder.toString().trim();
    }
}
