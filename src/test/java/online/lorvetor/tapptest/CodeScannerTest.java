package online.lorvetor.tapptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.camera.core.StandInCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import online.lorvetor.tapptest.host.AppHost;
import online.lorvetor.tapptest.host.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
public class CodeScannerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A white picture, with a QR code of the text when one is given. */
    private File picture(String text) throws Exception {
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        // An empty 240-module matrix leaves every pixel white; otherwise the QR code is requested
        // at 240 by 240 so its cells line up with the image's pixels.
        BitMatrix code = text == null ? new BitMatrix(240) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    private MainActivity openScanner() {
        MainActivity activity = AppHost.start(null).get();
        // AppHost.start grants the camera permission, so opening needs no permission request and
        // the scanner shows once the looper settles.
        AppHost.postMessage(activity, "{\"requestId\": 3, \"commands\": [{\"name\": \"openCodeScanner\", \"params\": {}}]}");
        AppHost.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanner).getVisibility());
        // Forgets the scripts seen so far so each test compares only what follows the picture.
        RecordingWebView.take();
        return activity;
    }

    @Test
    public void theFirstCodeReadGoesToThePageAndClosesTheScanner() throws Exception {
        MainActivity activity = openScanner();

        // show returns false when no analyzer is bound, so true confirms openScanner bound one.
        assertTrue(StandInCamera.show(picture("LOT-4711")));
        AppHost.settle();

        // The reply carries requestId 3 from the batch that opened the scanner.
        assertEquals(List.of("js javascript: postResponse({\"requestId\":3,\"command\":\"openCodeScanner\",\"response\":{\"value\":\"LOT-4711\"}})"), RecordingWebView.take());
        assertEquals(View.GONE, activity.findViewById(R.id.scanner).getVisibility());
        assertEquals(0, StandInCamera.openFrames());
    }

    @Test
    public void aFrameWithoutACodeIsReleasedAndTheScannerStaysOpen() throws Exception {
        MainActivity activity = openScanner();

        assertTrue(StandInCamera.show(picture(null)));
        AppHost.settle();

        assertEquals(Collections.emptyList(), RecordingWebView.take());
        assertEquals(0, StandInCamera.openFrames());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanner).getVisibility());
    }
}
