/*
 * Checks MainActivity's start through AppHost: the web app URL it loads, the TappNative bridge,
 * NFC foreground dispatch enabled for the resumed activity and disabled on pause, and that of
 * several messages only loadSite touches the page.
 */
package online.lorvetor.tapptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Collections;
import java.util.List;

import online.lorvetor.tapptest.host.AppHost;
import online.lorvetor.tapptest.host.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact URL expected on start and after loadSite, query string included.
     */
    static final String WEB_APP = "https://app.webview.sensorapp.example/?os=android&appVersion=2.96&appBuild=96&apiVersion=1.8";

    @Test
    public void startLoadsTheWebAppAndDispatchesNfcWhileResumed() {
        ActivityController<MainActivity> controller = AppHost.start(null);
        MainActivity activity = controller.get();

        assertEquals(List.of("load " + WEB_APP), RecordingWebView.take());
        assertNotNull(shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("TappNative"));
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        assertSame(activity, nfc.getEnabledActivity());
        // The first foreground dispatch filter must carry the data type "n/p".
        assertTrue(nfc.getFilters()[0].hasDataType("n/p"));

        controller.pause();
        assertSame(activity, nfc.getDisabledActivity());
    }

    @Test
    public void loadSiteReloadsTheWebAppAndOtherMessagesAreOnlyLogged() {
        MainActivity activity = AppHost.start(null).get();
        // Drops the start-up load so the next check sees only what the messages cause.
        RecordingWebView.take();

        // Text that is not JSON, JSON without commands and an unknown command must all record
        // nothing in the page.
        AppHost.postMessage(activity, "not json");
        AppHost.postMessage(activity, "{\"foo\": 1}");
        AppHost.postMessage(activity, "{\"commands\": [{\"name\": \"unknownCommand\"}]}");
        AppHost.settle();
        assertEquals(Collections.emptyList(), RecordingWebView.take());

        // A batch without a requestId still runs loadSite.
        AppHost.postMessage(activity, "{\"commands\": [{\"name\": \"loadSite\"}]}");
        AppHost.settle();
        assertEquals(List.of("load " + WEB_APP), RecordingWebView.take());
    }
}
