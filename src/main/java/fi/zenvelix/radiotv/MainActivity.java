package fi.zenvelix.radiotv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    // The radio page, served from stubs/ here (see the README).
    static final String PAGE = "http://localhost:8000/index.html";

    private RadioBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Keeps the page's own navigation inside the WebView.
        web.setWebViewClient(new WebViewClient());
        bridge = new RadioBridge(this, web);
        web.addJavascriptInterface(bridge, "RadioBridge");
        setContentView(web);
        web.loadUrl(PAGE);
    }

    @Override
    protected void onDestroy() {
        bridge.release();
        super.onDestroy();
    }
}
