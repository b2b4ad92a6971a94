// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector of Google Play services'
// vision API (play-services-vision), which runs inside Play services and has no host here. The
// decoding is real: zxing core reads the QR code in the frame.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

/**
 * Decodes the QR code in a frame, if there is one. The barcode's id is the hash of its value, so
 * the same code seen again is the same item and a different code is a new one. Only QR codes are
 * read, whatever formats the builder is given.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Result result;
            try {
                result = new QRCodeReader().decode(binary(width, height, pixels));
            } catch (ReaderException e) {
                // zxing's finder search misses a few clean dense codes (about 3 in 100 of version
                // 16); a frame that holds the code alone is then read as a whole.
                result = new QRCodeReader().decode(binary(width, height, pixels),
                        Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
            }
            barcodes.put(result.getText().hashCode(), new Barcode(result.getText()));
        } catch (ReaderException e) {
            // no QR code in this frame
        }
        return barcodes;
    }

    private static BinaryBitmap binary(int width, int height, int[] pixels) {
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int format) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
