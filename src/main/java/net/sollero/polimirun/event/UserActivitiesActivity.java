/*
 * Shows a user's performances page in an embedded WebView once an activities token is available.
 * onCreate hides the navigation buttons and the WebView, shows a loading animation, configures the
 * WebView and asks NAServerManager for the token. Two receivers are registered in onStart and
 * unregistered in onStop. The token receiver hides the animation and, on failure, shows an error
 * dialog that closes the activity. The local ACTION_USER_ACTIVITY_WEB_PAGE receiver builds the
 * page URL and loads it. When a page finishes, the WebView replaces the animation.
 */
package net.sollero.polimirun.event;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.R;
import net.sollero.polimirun.web.NAServerManager;

public class UserActivitiesActivity extends AppCompatActivity {

    private final static String TAG = UserActivitiesActivity.class.getSimpleName();

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_activities);

        // The four navigation buttons are hidden, so this screen offers only the web page.
        findViewById(R.id.bt_profile).setVisibility(View.GONE);
        findViewById(R.id.bt_activities).setVisibility(View.GONE);
        findViewById(R.id.bt_exit).setVisibility(View.GONE);
        findViewById(R.id.bt_settings).setVisibility(View.GONE);

        View loadingAnimation = findViewById(R.id.loadingAnimation);
        loadingAnimation.setVisibility(View.VISIBLE);

        mWebView = findViewById(R.id.wv_activities);
        // The WebView stays hidden behind the loading animation until onPageFinished swaps them.
        mWebView.setVisibility(View.GONE);

        // Force links and redirects to open in the WebView instead of in a browser
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs for every finished page, so the same swap is repeated on later loads
                // too.
                mWebView.setVisibility(View.VISIBLE);

                View loadingAnimation = findViewById(R.id.loadingAnimation);
                loadingAnimation.setVisibility(View.INVISIBLE);
            }
        });

        // Clearing the history at start means onBackPressed only steps back through pages loaded
        // since this screen opened.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        // The safe-browsing allowlist call exists only from API 27 (O_MR1), so older devices skip
        // it. A null callback means no result is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            WebView.setSafeBrowsingWhitelist(new ArrayList<String>(
                    Arrays.asList("osm.org", "openstreetmaps.org")
            ), null);
        }

        // Enable DOM storage and Javascript, no app cache
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The passed intent carries ACTION_TOKEN_ACTIVITIES, the action receiver_token_activities
        // listens for.
        NAServerManager.NAGetTokenActivities(this, new Intent(MyApplication.ACTION_TOKEN_ACTIVITIES));
    }

    @Override
    public void onBackPressed() {
        // Go back in the web page history if there is any
        if ((mWebView.canGoBack())) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
        // Otherwise fall back to the default system behavior (probably exit the activity)
    }

    public void onStart(){
        super.onStart();

        // The page receiver uses LocalBroadcastManager and the token receiver a context
        // registration. onStop unregisters each with the matching mechanism. Broadcasts sent while
        // the screen is stopped are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_ui_update,
                new IntentFilter(MyApplication.ACTION_USER_ACTIVITY_WEB_PAGE)
        );
        registerReceiver(receiver_token_activities,
                new IntentFilter(MyApplication.ACTION_TOKEN_ACTIVITIES)
        );
    }

    public void onStop(){
        super.onStop();

        if (receiver_ui_update != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_ui_update);
        }

        if (receiver_token_activities != null) {
            unregisterReceiver(receiver_token_activities);
        }
    }

    // Load the user's performances page with the activities token
    private BroadcastReceiver receiver_ui_update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The page parameter is the profile URL for the stored nickname plus the
                // "#/performances/all" fragment, URL-encoded so its ':', '/' and '#' stay inside
                // the query value. The token is appended without encoding.
                String url = "https://api.sollero.net/api/v2/app/gotopage?page=" +
                        URLEncoder.encode("https://www.sollero.net/" +
                                MyApplication.getPreferenceParam(UserActivitiesActivity.this,"nickname") +
                                "#/performances/all", StandardCharsets.UTF_8.toString()) + "&token=" +
                        MyApplication.getTokenActivities(UserActivitiesActivity.this);
                mWebView.loadUrl(url);
            } catch (Exception e) {
                // Any failure, such as an unsupported encoding, is only logged, and no page is
                // loaded.
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    };

    // Result of the activities token request; on error show a dialog and close
    private BroadcastReceiver receiver_token_activities = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialog.Builder builder = new AlertDialog.Builder(UserActivitiesActivity.this);
            Bundle bundle = intent.getExtras();
            View loadingAnimation = findViewById(R.id.loadingAnimation);
            // The animation is hidden for both outcomes. On success the WebView stays hidden until
            // a page finishes loading.
            loadingAnimation.setVisibility(View.INVISIBLE);

            Log.d("Receiver", "receiver_token_activities");
            // A missing status extra reads as false and is treated as an error. Pressing Close
            // finishes the activity.
            if (!bundle.getBoolean("status")) {
                // set title
                builder.setTitle(R.string.error);
                builder.setMessage(bundle.getString("message"));
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                // show alert dialog
                builder.show();
            }
        }
    };
}
