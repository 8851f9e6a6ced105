/*
 * Stand-in for the QR scanner library com.budiyev.android.codescanner, which no registry here
 * serves: opens the camera and decodes its preview frames (NV21) as QR codes with zxing core.
 */
package com.budiyev.android.codescanner;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CodeScanner {
    private DecodeCallback decodeCallback;
    private Camera camera;

    /** The preview is decoded, not drawn, so neither argument is kept. */
    public CodeScanner(Activity activity, CodeScannerView scannerView) {
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        if (camera != null) return;
        camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback((data, cam) -> decode(data, size.width, size.height));
        camera.startPreview();
    }

    public void releaseResources() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void decode(byte[] frame, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            decodeCallback.onDecoded(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))));
        } catch (ReaderException noCode) {
            // a frame without a readable QR code decodes to nothing
        }
    }
}
