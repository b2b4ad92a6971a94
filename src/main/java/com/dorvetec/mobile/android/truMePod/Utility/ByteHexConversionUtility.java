package com.dorvetec.mobile.android.truMePod.Utility;

public class ByteHexConversionUtility {

    /**
     * Lowercase hex, two characters per byte. An empty array gives "".
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
