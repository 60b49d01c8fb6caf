/*
 * Shows a web page in a WebView with four of the layout's buttons hidden. The base address comes
 * from getPageUrl, which a subclass can override. An optional "newsletter" extra is appended to
 * that address before loading, and a failed load is only logged.
 */
package net.sollero.polimirun.login.registration.privacy;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.R;

public class PrivacyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        findViewById(R.id.bt_profile).setVisibility(View.GONE);
        findViewById(R.id.bt_activities).setVisibility(View.GONE);
        findViewById(R.id.bt_exit).setVisibility(View.GONE);
        findViewById(R.id.bt_settings).setVisibility(View.GONE);

        WebView myWebView = findViewById(R.id.privacywebview);
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.setWebViewClient(new WebViewClient());
        // Clearing the cache and history before the load makes the page come fresh from the
        // network, and back navigation inside the WebView starts empty.
        myWebView.clearCache(true);
        myWebView.clearHistory();
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        Bundle b = getIntent().getExtras();

        String privacy_url = getPageUrl();
        // b.get returns an Object and its text form is concatenated onto the URL, so a Boolean
        // true extra appends "true". Without the extra, the base URL is loaded as it is.
        if(b != null && b.get("newsletter") != null)
        {
            privacy_url += b.get("newsletter");
        }

        Log.d("MyApplication", "privacy_url = "+privacy_url);
        try {

            myWebView.loadUrl(privacy_url);

        }catch (Exception e)
        {
            Log.e(getClass().getSimpleName(),e.getLocalizedMessage(), e);
        }
    }

    /**
     * Overriding this lets a subclass load another page while keeping the same newsletter suffix
     * handling.
     */
    protected String getPageUrl() {
        return MyApplication.getPrivacyUrl(this);
    }
}
