package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ML Kit's BarcodeScanning (ML Kit is native Android code that can't run on the
 * JVM): its scanner hands the luminance plane of each frame to ZXing and answers with the codes
 * found, or an empty list when there is none.
 */
public final class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return image -> {
            List<Barcode> found = new ArrayList<>();
            try {
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(luminance(image))),
                        Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
                found.add(new Barcode(result.getText()));
            } catch (NotFoundException e) {
                // no code in this frame
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
            return Tasks.forResult(found);
        };
    }

    private static PlanarYUVLuminanceSource luminance(InputImage image) {
        Image.Plane plane = image.getMediaImage().getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        int width = image.getWidth();
        int height = image.getHeight();
        return new PlanarYUVLuminanceSource(data, plane.getRowStride(), height, 0, 0, width, height, false);
    }
}
