/*
 * Gson holder for one qrString value, read or written through its getter and setter; null when
 * absent.
 */
package com.dorvetec.mobile.android.truMePod.model;

import com.google.gson.annotations.SerializedName;

public class QrCodeModel {
    @SerializedName("qrString")
    String qrString;

    public String getQrString() {
        return qrString;
    }

    public void setQrString(String qrString) {
        this.qrString = qrString;
    }
}
