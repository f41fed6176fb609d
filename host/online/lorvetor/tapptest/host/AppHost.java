package online.lorvetor.tapptest.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import online.lorvetor.tapptest.MainActivity;
import online.lorvetor.tapptest.web.WebAppController;

/**
 * The start: runs MainActivity under Robolectric as Android would (created, started, resumed, on
 * a phone with NFC), then plays the web page and the system from standard input, one line at a
 * time. A JSON line goes to TappNative.postMessage as the web app sends it. After each line the
 * main looper and the app's threads run until quiet. End of input ends it.
 *
 * Usage: AppHost [deep link URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static String[] arguments = new String[0];

    public static void main(String[] args) {
        arguments = args;
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts MainActivity, opened through the deep link when one is given. */
    public static ActivityController<MainActivity> start(String deepLink) {
        RecordingWebView.take();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent intent = deepLink == null
                ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Hands one message to the page's TappNative.postMessage, from the page's bridge thread. */
    public static void postMessage(MainActivity activity, String json) {
        WebAppController tappNative = (WebAppController) shadowOf(webView(activity)).getJavascriptInterface("TappNative");
        onBridgeThread(() -> tappNative.postMessage(json));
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
     * Runs the main looper until it and every thread the app started are quiet: each such thread
     * has ended or waits without a time-out (an idle pool thread).
     */
    public static void settle() {
        if (baseline.isEmpty()) {
            baseline.addAll(Thread.getAllStackTraces().keySet());
        }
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
        ActivityController<MainActivity> controller = start(arguments.length > 0 ? arguments[0] : null);
        MainActivity activity = controller.get();
        int logged = ShadowLog.getLogs().size();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            postMessage(activity, line);
            settle();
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
