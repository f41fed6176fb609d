package online.lorvetor.tapptest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import online.lorvetor.tapptest.interfaces.WebNFCListener;
import online.lorvetor.tapptest.web.WebNFCLogic;

/**
 * The launcher activity: shows the web app in a WebView and hands the activity's life-cycle and
 * tag intents to WebNFCLogic.
 */
public class MainActivity extends Activity implements WebNFCListener {

    private WebNFCLogic webNFCLogic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webView);
        webNFCLogic = new WebNFCLogic(this, webView, null);
        webNFCLogic.setWebNFCListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        webNFCLogic.onNewIntent(intent);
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

    @Override
    public void onOpenCamera() {
    }
}
