/*
 * Wraps Android Base64 with DEFAULT flags, which break the encoded output into newline-terminated
 * lines.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.util.Base64;

public class Base64Utility {

    public static String encode(String data) {
        // getBytes uses the platform default charset.
        return Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static String decode(String data) {
        byte[] decodedByte = Base64.decode(data, Base64.DEFAULT);
        return new String(decodedByte);
    }

}
