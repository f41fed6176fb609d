package online.lorvetor.tapptest;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.StandInCamera;

import com.google.mlkit.vision.barcode.BarcodeScanning;

import online.lorvetor.tapptest.analyzers.BarcodeImageAnalyzer;
import online.lorvetor.tapptest.interfaces.WebNFCListener;
import online.lorvetor.tapptest.web.WebNFCLogic;

/**
 * The launcher activity: shows the web app in a WebView and hands the activity's life-cycle, tag
 * intents and deep links to WebNFCLogic. The code scanner is shown over the web app while the
 * camera runs.
 */
public class MainActivity extends Activity implements WebNFCListener {

    private static final int CAMERA_REQUEST = 1;

    private WebNFCLogic webNFCLogic;
    private View scanner;
    private ImageAnalysis imageAnalysis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webView);
        scanner = findViewById(R.id.scanner);
        String deepLinkQuery = isDeepLink(getIntent()) ? getIntent().getData().getEncodedQuery() : null;
        webNFCLogic = new WebNFCLogic(this, webView, deepLinkQuery);
        webNFCLogic.setWebNFCListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (isDeepLink(intent)) {
            webNFCLogic.handleDeepLinkInfo(intent.getDataString());
        } else {
            webNFCLogic.onNewIntent(intent);
        }
    }

    /** A link to the web app, opened with the app. */
    private static boolean isDeepLink(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        webNFCLogic.onResume(this);
    }

    @Override
    protected void onPause() {
        webNFCLogic.onPause(this);
        super.onPause();
    }

    /** Called from the web app's bridge thread. */
    @Override
    public void onOpenCamera() {
        runOnUiThread(() -> {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openScanner();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        }
    }

    /** Shows the scanner and binds the barcode analyzer to the camera; the first code read closes it. */
    private void openScanner() {
        scanner.setVisibility(View.VISIBLE);
        ImageAnalysis analysis = new ImageAnalysis.Builder().build();
        analysis.setAnalyzer(getMainExecutor(), new BarcodeImageAnalyzer(BarcodeScanning.getClient(), (barcodes, width, height, rotationDegrees) -> {
            if (imageAnalysis == analysis) {
                closeScanner();
                webNFCLogic.sendBarcodeValue(barcodes.get(0).getRawValue());
            }
        }));
        imageAnalysis = analysis;
        StandInCamera.bind(analysis);
    }

    private void closeScanner() {
        StandInCamera.unbind(imageAnalysis);
        imageAnalysis.clearAnalyzer();
        imageAnalysis = null;
        scanner.setVisibility(View.GONE);
    }
}
