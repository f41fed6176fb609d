package online.lorvetor.tapptest.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's WebView: keeps, in order, each URL the app loads ("load URL") and each script it
 * runs in the page ("js SCRIPT"), and prints them as they happen when the start asks it to.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    static final List<String> events = new ArrayList<>();
    static boolean print;

    /** Everything recorded since the last call, then forgets it. */
    public static synchronized List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    static synchronized void record(String event) {
        events.add(event);
        if (print) {
            System.out.println(event);
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        record("load " + url);
        String asset = "file:///android_asset/";
        if (print && url.startsWith(asset)) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.substring(asset.length()))) {
                System.out.println("asset opens: " + in.readAllBytes().length + " bytes");
            } catch (IOException e) {
                System.out.println("asset does not open: " + e);
            }
        }
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        record("js " + script);
        super.evaluateJavascript(script, callback);
    }
}
