package online.lorvetor.tapptest.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Vibrator;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.camera.core.StandInCamera;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import online.lorvetor.tapptest.MainActivity;
import online.lorvetor.tapptest.web.WebAppController;
import standin.nfc.SensorTag;

/**
 * The start: runs MainActivity under Robolectric as Android would (created, started, resumed, on
 * a phone with NFC), then plays the web page and the system from standard input, one line at a
 * time. A JSON line goes to TappNative.postMessage as the web app sends it; the other lines play
 * the system:
 * <ul>
 * <li>{@code tag temperature|humidity [uid=HEX14] [battery=PERCENT] [current=T[,H]] VALUES...}
 * makes a stand-in sensor tag with those logged values (on a humidity tag, temperature and
 * humidity by turns);</li>
 * <li>{@code tap} holds it to the phone: Android's foreground dispatch delivers it to
 * MainActivity.onNewIntent.</li>
 * <li>{@code scan PICTURE} shows the picture file to the stand-in camera;</li>
 * <li>{@code share NAME MIME DATA_OR_URL} calls TappNative.shareSheet as the page does;</li>
 * <li>{@code navigate URL} asks the WebView's client about a link the page follows;</li>
 * <li>{@code offline} reports a failed host lookup of the main frame to the WebView's client;</li>
 * <li>{@code link URL} delivers a deep link while the app runs.</li>
 * </ul>
 * Each activity the app starts is printed, a chooser with the intent it offers.
 * The camera permission is granted, as a user who allowed it before.
 * After each line the main looper and the app's threads run until quiet. End of input ends it.
 *
 * Usage: AppHost [deep link URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("apphost.deepLink", args[0]);
        }
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts MainActivity, opened through the deep link when one is given. */
    public static ActivityController<MainActivity> start(String deepLink) {
        RecordingWebView.take();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = deepLink == null
                ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        baseline.clear();
        baseline.addAll(Thread.getAllStackTraces().keySet());
        settle();
        return controller;
    }

    /** Holds the tag to the phone, as NFC foreground dispatch delivers it to the activity. */
    public static void tap(ActivityController<MainActivity> controller, SensorTag sensorTag) {
        Tag tag = sensorTag.tap();
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        controller.newIntent(intent);
    }

    /** The stand-in tag that a {@code tag} line describes. */
    static SensorTag parseTag(String[] words) {
        boolean humidity = words[1].equals("humidity");
        byte[] uid = {0x04, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, (byte) 0xe5, (byte) 0xf6};
        int battery = 80;
        short[] current = null;
        short[] logged = new short[words.length];
        int count = 0;
        for (int i = 2; i < words.length; i++) {
            String word = words[i];
            if (word.startsWith("uid=")) {
                for (int b = 0; b < 7; b++) {
                    uid[b] = (byte) Integer.parseInt(word.substring(4 + 2 * b, 6 + 2 * b), 16);
                }
            } else if (word.startsWith("battery=")) {
                battery = Integer.parseInt(word.substring(8));
            } else if (word.startsWith("current=")) {
                String[] reading = word.substring(8).split(",");
                current = new short[]{Short.parseShort(reading[0]), reading.length > 1 ? Short.parseShort(reading[1]) : 0};
            } else {
                logged[count++] = Short.parseShort(word);
            }
        }
        logged = Arrays.copyOf(logged, count);
        if (current == null) {
            int last = humidity ? count - count % 2 - 2 : count - 1;
            current = new short[]{last >= 0 ? logged[last] : 0, humidity && last >= 0 ? logged[last + 1] : 0};
        }
        return new SensorTag(humidity, uid, logged, current[0], current[1], battery);
    }

    /** Calls the page's TappNative.shareSheet from its bridge thread. */
    public static void share(MainActivity activity, String fileName, String mimeType, String urlOrData) {
        WebAppController tappNative = tappNative(activity);
        onBridgeThread(() -> tappNative.shareSheet(fileName, mimeType, urlOrData));
    }

    /** Asks the WebView's client about a link the page follows; true when the WebView doesn't load it. */
    public static boolean navigate(MainActivity activity, String url) {
        return shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), mainFrameRequest(url));
    }

    /** Reports a failed host lookup of the main frame to the WebView's client. */
    public static void offline(MainActivity activity) {
        android.webkit.WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrameRequest(shadowOf(webView).getLastLoadedUrl()), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    private static WebResourceRequest mainFrameRequest(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** An intent as the user sees it: action, data, type, extras and granted flags. */
    static String describe(MainActivity activity, Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            text.append(" grants=read");
        }
        if (intent.getExtras() != null) {
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                Object value = intent.getExtras().get(key);
                text.append(" ").append(key).append("=");
                if (value instanceof Intent) {
                    text.append("[").append(describe(activity, (Intent) value)).append("]");
                } else if (value instanceof Uri && "content".equals(((Uri) value).getScheme())) {
                    text.append(value).append(" (").append(contentOf(activity, (Uri) value)).append(")");
                } else {
                    text.append(value);
                }
            }
        }
        return text.toString();
    }

    private static String contentOf(MainActivity activity, Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            byte[] bytes = in.readAllBytes();
            return "opens to " + bytes.length + " bytes: " + new String(bytes, 0, Math.min(bytes.length, 60), StandardCharsets.UTF_8).replace("\n", "\\n");
        } catch (IOException | RuntimeException e) {
            return "does not open: " + e;
        }
    }

    /** Hands one message to the page's TappNative.postMessage, from the page's bridge thread. */
    public static void postMessage(MainActivity activity, String json) {
        WebAppController tappNative = tappNative(activity);
        onBridgeThread(() -> tappNative.postMessage(json));
    }

    /** The object the app registered in the page as TappNative. */
    public static WebAppController tappNative(MainActivity activity) {
        return (WebAppController) shadowOf(webView(activity)).getJavascriptInterface("TappNative");
    }

    static android.webkit.WebView webView(MainActivity activity) {
        return activity.findViewById(online.lorvetor.tapptest.R.id.webView);
    }

    static void onBridgeThread(Runnable call) {
        Thread bridge = new Thread(call, "JavaBridge");
        bridge.start();
        try {
            bridge.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final Set<Thread> baseline = new HashSet<>();

    /**
     * Runs the main looper until it and every thread started since {@link #start} are quiet: each
     * such thread has ended or waits without a time-out (an idle pool thread).
     */
    public static void settle() {
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!baseline.contains(thread) && thread.isAlive() && thread.getState() != Thread.State.WAITING) {
                    busy = true;
                }
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        RecordingWebView.print = true;
        ActivityController<MainActivity> controller = start(System.getProperty("apphost.deepLink"));
        MainActivity activity = controller.get();
        int logged = ShadowLog.getLogs().size();
        SensorTag sensorTag = null;
        boolean scannerShown = false;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("tag")) {
                try {
                    sensorTag = parseTag(words);
                } catch (RuntimeException e) {
                    System.out.println("tag: temperature|humidity [uid=HEX14] [battery=PERCENT] [current=T[,H]] VALUES...");
                }
            } else if (words[0].equals("tap")) {
                if (sensorTag == null) {
                    System.out.println("no tag: make one with a tag line first");
                } else {
                    tap(controller, sensorTag);
                }
            } else if (words[0].equals("scan")) {
                try {
                    if (!StandInCamera.show(new File(line.trim().substring(4).trim()))) {
                        System.out.println("camera: no analyzer bound");
                    }
                } catch (IOException e) {
                    System.out.println("camera: " + e.getMessage());
                }
            } else if (words[0].equals("share") && words.length == 4) {
                share(activity, words[1], words[2], words[3]);
            } else if (words[0].equals("navigate") && words.length == 2) {
                boolean overridden = navigate(activity, words[1]);
                System.out.println(overridden ? "navigate: not loaded in the WebView" : "navigate: stays in the WebView");
            } else if (words[0].equals("offline")) {
                offline(activity);
            } else if (words[0].equals("link") && words.length == 2) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
            } else {
                postMessage(activity, line);
            }
            settle();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("activity " + describe(activity, started));
            }
            boolean scanning = activity.findViewById(online.lorvetor.tapptest.R.id.scanner).getVisibility() == View.VISIBLE;
            if (scanning != scannerShown) {
                scannerShown = scanning;
                System.out.println(scanning ? "screen scanner" : "screen web app");
            }
            Vibrator vibrator = activity.getSystemService(Vibrator.class);
            if (shadowOf(vibrator).isVibrating()) {
                System.out.println("vibrate " + Arrays.toString(shadowOf(vibrator).getPattern()));
                ShadowVibrator.reset();
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (ShadowLog.LogItem item : logs.subList(logged, logs.size())) {
                if (item.type >= Log.WARN) {
                    System.out.println("log " + item.tag + ": " + item.msg);
                }
            }
            logged = logs.size();
        }
        controller.pause().stop().destroy();
    }
}
