/*
 * Drives MainActivity through AppHost under Robolectric and checks the jobs its WebView hands to
 * Android: sharing text or a downloaded file through a chooser, loading deep links, routing
 * clicked links and falling back to an offline page. For file sharing, a local HttpServer is
 * started per test by serveReport and stopped in stopServer, and downloads counts every fetch.
 * Started activities are read from the Robolectric shadow, and page loads from RecordingWebView.
 */
package online.lorvetor.tapptest.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import online.lorvetor.tapptest.MainActivity;
import online.lorvetor.tapptest.host.AppHost;
import online.lorvetor.tapptest.host.RecordingWebView;

/** Share sheet, deep links, link routing and the offline page, through MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
public class WebAppControllerJobsTest {

    /**
     * The address the activity loads. A deep link's query is appended to it with an ampersand, so
     * tag=42 ends up after apiVersion=1.8.
     */
    private static final String WEB_APP = "https://app.webview.sensorapp.example/?os=android&appVersion=2.96&appBuild=96&apiVersion=1.8";
    /**
     * Body served as the shared file; the shared copy must match it byte for byte.
     */
    private static final byte[] REPORT = "tag,temperature\n04a1b2c3d4e5f6,21.5\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Set only by serveReport and stopped after each test; it stays null in tests that serve
     * nothing.
     */
    private HttpServer server;
    /**
     * Counts requests to /report.csv, showing whether the app fetched the file at all.
     */
    private final AtomicInteger downloads = new AtomicInteger();

    private String serveReport() throws Exception {
        // Port 0 lets the system pick a free port, so the URL is built from the bound port
        // afterwards. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report.csv", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, REPORT.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(REPORT);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report.csv";
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of zero stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void sharingTextOffersItInAChooser() {
        MainActivity activity = AppHost.start(null).get();
        AppHost.share(activity, "note", "text/plain", "Hello from the page");
        AppHost.settle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A chooser carries the actual SEND intent in EXTRA_INTENT, so the text is checked on that
        // inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Hello from the page", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharingAFileDownloadsItAndOffersItThroughTheFileProvider() throws Exception {
        String url = serveReport();
        MainActivity activity = AppHost.start(null).get();
        AppHost.share(activity, "report.csv", "text/csv", url);
        AppHost.settle();

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/csv", send.getType());
        // The receiving app can only open the content URI if the read grant travels with the
        // intent.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("online.lorvetor.tapptest.fileprovider", stream.getAuthority());
        // Reading back through the content resolver proves the downloaded bytes reached the
        // provider's file unchanged.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(REPORT, in.readAllBytes());
        }
    }

    @Test
    public void aFileNameThatLeavesTheFilesFolderIsRefused() throws Exception {
        String url = serveReport();
        MainActivity activity = AppHost.start(null).get();
        // A name starting with ../ would resolve outside the files folder. No chooser and zero
        // downloads show it is refused before anything is fetched.
        AppHost.share(activity, "../report.csv", "text/csv", url);
        AppHost.settle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, downloads.get());
    }

    @Test
    public void deepLinksCarryTheirQueryToTheWebApp() {
        // The link's own query, tag=42, is added after the web app's parameters rather than
        // replacing them.
        ActivityController<MainActivity> controller = AppHost.start("https://app.webview.sensorapp.example/open?tag=42");
        assertEquals(List.of("load " + WEB_APP + "&tag=42"), RecordingWebView.take());

        // A link delivered to the running activity reloads the page with its own query, so the
        // earlier tag is not carried over.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.webview.sensorapp.example/open?tag=43")));
        assertEquals(List.of("load " + WEB_APP + "&tag=43"), RecordingWebView.take());
    }

    @Test
    public void linksStayInTheWebViewOpenOutsideOrAreRefusedByHost() {
        MainActivity activity = AppHost.start(null).get();

        // false means the WebView keeps the navigation: the web app host and the docs host load
        // inside it and start no activity.
        assertFalse(AppHost.navigate(activity, "https://app.webview.sensorapp.example/page"));
        assertFalse(AppHost.navigate(activity, "https://docs.sensorapp.example/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // true means the app handled the link itself: the main site and market links open in an
        // outside activity.
        assertTrue(AppHost.navigate(activity, "https://www.sensorapp.example/help"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.sensorapp.example/help", browser.getDataString());
        assertTrue(AppHost.navigate(activity, "market://details?id=online.lorvetor.tapptest"));
        assertEquals("market://details?id=online.lorvetor.tapptest", shadowOf(activity).getNextStartedActivity().getDataString());

        // Unknown hosts are also consumed but open nothing. othersensorapp.example ends in the
        // same letters as the app's domain yet is refused too, so a bare suffix match is not
        // enough.
        assertTrue(AppHost.navigate(activity, "https://unknown.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppHost.navigate(activity, "https://othersensorapp.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedHostLookupShowsTheOfflinePage() throws Exception {
        MainActivity activity = AppHost.start(null).get();
        // Drains the load made at start-up, so the next take holds only what the offline fallback
        // loads.
        RecordingWebView.take();
        AppHost.offline(activity);

        assertEquals(List.of("load file:///android_asset/WebpageOffline.html"), RecordingWebView.take());
        // The asset itself is read as well, to check that the page shown carries the offline
        // message.
        try (InputStream page = activity.getAssets().open("WebpageOffline.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("can't reach the web app"));
        }
    }
}
