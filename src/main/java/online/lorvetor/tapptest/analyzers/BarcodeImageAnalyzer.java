/*
 * Feeds each camera analysis frame to a barcode scanner and passes non-empty results to a
 * listener, along with the input image's width, height and rotation. The frame's media image is
 * wrapped with its rotation and processed asynchronously. The frame is closed only when the scan
 * task completes, or at once if the frame carries no image.
 */
package online.lorvetor.tapptest.analyzers;

import android.media.Image;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class BarcodeImageAnalyzer implements ImageAnalysis.Analyzer {
    private final BarcodeScanner scanner;
    private final BarcodeListener listener;

    public interface BarcodeListener {
        void onBarcodesDetected(List<Barcode> barcodes, int width, int height, int rotationDegrees);
    }

    public BarcodeImageAnalyzer(BarcodeScanner scanner, BarcodeListener listener) {
        this.scanner = scanner;
        this.listener = listener;
    }

    @OptIn(markerClass = ExperimentalGetImage.class)
    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        Image mediaImage = imageProxy.getImage();
        if (mediaImage != null) {
            InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

            scanner.process(image)
                    .addOnSuccessListener(barcodes -> {
                        // Empty results skip the listener, so it only hears of frames with at
                        // least one barcode.
                        if (!barcodes.isEmpty()) {
                            // Here we use the dimensions of the input image
                            listener.onBarcodesDetected(barcodes, image.getWidth(), image.getHeight(), imageProxy.getImageInfo().getRotationDegrees());
                        }
                    })
                    .addOnFailureListener(e -> {
                        // Task failed with an exception
                        Log.e("BarcodeImageAnalyzer", "Barcode scanning failed", e);
                    })
                    .addOnCompleteListener(task -> {
                        // Closing here, after either success or failure, releases the frame only
                        // once the scanner is done reading its image.
                        imageProxy.close();
                    });
        } else {
            imageProxy.close();
        }
    }
}
