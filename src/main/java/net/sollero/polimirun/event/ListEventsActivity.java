/*
 * Event list screen for a signed-in user. onCreate checks the stored user id and token, starts the
 * config and session tasks, and wires a RecyclerView with endless scrolling to
 * NAServerManager.NAEvents before asking for the first page. Event data reaches
 * receiver_event_update as local broadcasts while the activity is started; the receiver appends it
 * to mListEventModels and updates the banner, welcome text and empty message. If the service is
 * already running the screen hands over to MainActivity at once; otherwise an interstitial ad is
 * loaded and shown on first load. onResume repeats the auth check and clears saved live panel
 * values.
 */
package net.sollero.polimirun.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.LinkedList;
import java.util.List;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;
import net.sollero.polimirun.login.LoginActivity;
import net.sollero.polimirun.main.MainActivity;
import net.sollero.polimirun.model.EventModel;
import net.sollero.polimirun.view.EndlessRecyclerViewScrollListener;
import net.sollero.polimirun.view.TitleBarActivity;
import net.sollero.polimirun.web.NAServerManager;
import net.sollero.polimirun.web.TaskOperation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListEventsActivity extends TitleBarActivity implements View.OnClickListener {
    private final String TAG = "ListEvents";
    /**
     * Static, so once any instance has shown the interstitial, later instances in the same process
     * do not show one automatically when it loads.
     */
    private static boolean mIsAdShown;
    /**
     * Stops setInterstitialAd from starting a second load while one is pending; both the loaded
     * and the failed callbacks clear it.
     */
    private boolean mAdIsLoading;
    private int userID;
    private String token;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private final List<EventModel> mListEventModels = new LinkedList<>();
    private PublisherInterstitialAd mInterstitialAd;
    /**
     * Page count from the last broadcast. It stays 0 until one arrives, and with 0 onLoadMore's
     * test is false, so no further page is requested.
     */
    private int totalPage = 0;
    private String mUrlBannerLink = null;
    /**
     * Page size passed to every NAEvents call, and used by onLoadMore to count the pages already
     * loaded.
     */
    private int size = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_events);

        //gestione bottoni nel titolo
        findViewById(R.id.iv_polimirun_sponsor).setVisibility(View.GONE);
        findViewById(R.id.rl_buttons).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_profile).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_activities).setVisibility(View.VISIBLE);
        findViewById(R.id.bt_exit).setVisibility(View.GONE);
        findViewById(R.id.bt_settings).setVisibility(View.GONE);
        //click
        findViewById(R.id.bt_profile).setOnClickListener(this);
        findViewById(R.id.bt_activities).setOnClickListener(this);

        mRecyclerView = findViewById(R.id.my_recycler_view_events);
        TextView tvUserWelcome = findViewById(R.id.tv_user_welcome);
        tvUserWelcome.setText("");

        userID = MyApplication.getUserID(this);
        token = MyApplication.getAuthToken(this);

        // Returning here leaves the adapter unset and sends no request; onResume, which runs next,
        // repeats this check and opens LoginActivity when it fails.
        if (userID == 0 || token.isEmpty()) {
            MyApplication.removeAuthData(this);
            return;
        }

        if (!MyUtility.isValidToken(this, token)) {
            MyApplication.removeAuthData(this);
            return;
        }

        //DOWNLOAD CONFIGURAZIONE APP DA SERVER
        new TaskOperation(this, TaskOperation.TASK_TAG_CONFIG).execute();
        new TaskOperation(this, TaskOperation.TASK_TAG_CHECKSESSION).execute();

        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new ListEventsAdapter(mListEventModels);
        mRecyclerView.setAdapter(mAdapter);

        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Asks for another page only while fewer pages than totalPage are loaded. With
                // size 5 and totalPage 3: 10 items gives 2 pages, so more are requested; 15 items,
                // or 12 with a short last page, gives 3, so loading stops.
                if ((totalItemsCount + size - 1) / size < totalPage)
                    NAServerManager.NAEvents(ListEventsActivity.this, page, size);
            }
        };
        mRecyclerView.addOnScrollListener(scrollListener);

        // Requests page 0 with size items; the scroll listener asks for the later pages.
        NAServerManager.NAEvents(this, 0, size);

        //caso collegato
        if (MyApplication.isServiceRunning(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

            startActivity(intent);
            finish();
            return;
        }

        //AD
        mInterstitialAd = new PublisherInterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.app_id_ad));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded");
                mAdIsLoading = false;
                // Shows the ad as soon as it loads, unless one has already been shown in this
                // process.
                if (!mIsAdShown)
                    showInterstitial();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                mAdIsLoading = false;
                Log.w(TAG, "onAdFailedToLoad with error code: " + errorCode.getCode() + " " + errorCode.getMessage());
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "onAdOpened");
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "onAdClicked");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                // Starts loading the next ad right after one closes; mIsAdShown is now true, so
                // onAdLoaded keeps it loaded and does not show it.
                setInterstitialAd();
                Log.d(TAG, "onAdClosed");
            }
        });

        setInterstitialAd();

        MyUtility.ignoreBatteryOptimization(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the battery optimization request code lead on to the power saver
        // intent; other request codes are ignored here.
        if (requestCode == MyUtility.REQUEST_IGNORE_BATTERY_OPTIMIZATION) {
            MyUtility.startPowerSaverIntent(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        userID = MyApplication.getUserID(this);
        token = MyApplication.getAuthToken(this);

        // Unlike onCreate, a failed check here opens LoginActivity and finishes. REORDER_TO_FRONT
        // brings an existing login screen forward instead of adding a new one. The code below
        // still runs after finish.
        if (userID == 0 || token.isEmpty()) {
            MyApplication.removeAuthData(this);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } else if (!MyUtility.isValidToken(this, token)) {
            MyApplication.removeAuthData(this);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }

        //clear live panel data
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Runs on every resume, so live panel values saved earlier are cleared whenever this list
        // becomes visible.
        editor.remove("eventType");
        editor.remove("eventUnit");
        editor.remove("all_locations");
        editor.remove("last_location");
        editor.remove("eventName");
        editor.remove("eventDistance");
        editor.remove("firstLocation");
        editor.remove("currentLocation");
        editor.apply();

        //recupero la frequenza sincronizzazione dati
        String old_sync_time = MyApplication.getPreferenceParam(this, "old_sync_time");

        // Without a saved old_sync_time the current delay is written back unchanged; otherwise the
        // saved value, which must parse as a decimal integer, replaces it.
        if (old_sync_time == null || old_sync_time.isEmpty())
            MyApplication.setCurrentSyncDelay(this, MyApplication.getCurrentSyncDelay(this));
        else
            MyApplication.setCurrentSyncDelay(this, Integer.parseInt(old_sync_time));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyApplication.ACTION_EVENT_UPDATE);
        // The receiver is registered in onStart and unregistered in onStop, so updates sent while
        // the screen is stopped are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_event_update, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver_event_update != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_event_update);
    }

    private BroadcastReceiver receiver_event_update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Receiver", "receiver_event_update");

            TextView tvUserWelcome = findViewById(R.id.tv_user_welcome);
            tvUserWelcome.setText(getString(R.string.welcome, MyApplication.getPreferenceParam(ListEventsActivity.this, "firstName")));
            Log.i("first_name", MyApplication.getPreferenceParam(ListEventsActivity.this, "firstName"));

            if (totalPage == 0)
                mRecyclerView.setHasFixedSize(true);

            JSONArray jsonArray = null;
            // Taken before parsing so the insert notification covers only new rows: with 5 rows
            // before and 5 parsed, positions 5 to 9 are announced.
            int sizeBefore = mListEventModels.size();
            Bundle extras = intent.getExtras();
            // A broadcast without extras leaves the list, the empty message and the loading
            // animation as they were.
            if (extras == null)
                return;
            String strJSON = extras.getString("json_events");

            // Without json_events the list is unchanged, but the insert notification (count 0),
            // the empty message check and the hiding of the loading animation still run.
            if (strJSON != null) {
                totalPage = extras.getInt("totalPage");

                String url_banner = extras.containsKey("urlBanner") ? extras.getString("urlBanner") : null;
                // When this broadcast has no linkBanner key, the link from an earlier broadcast is
                // kept.
                if (extras.containsKey("linkBanner"))
                    mUrlBannerLink = extras.getString("linkBanner");

                if (url_banner == null || url_banner.isEmpty())
                    findViewById(R.id.event_adv).setVisibility(View.GONE);
                else {
                    // The disk cache is off, so the banner is not reused from a stored copy on
                    // disk.
                    Glide
                        .with(ListEventsActivity.this)
                        .load(url_banner)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(new DrawableImageViewTarget(findViewById(R.id.event_adv)));

                    if (mUrlBannerLink != null && !mUrlBannerLink.isEmpty())
                        findViewById(R.id.event_adv).setOnClickListener(ListEventsActivity.this);
                }

                try {
                    jsonArray = new JSONArray(strJSON);
                } catch (JSONException je) {
                    Log.e(getClass().getSimpleName(), je.getLocalizedMessage(), je);
                }

                // If the JSON does not parse, the handler returns with the list as it was.
                // The adapter, the empty message and the loading animation are left untouched.
                if (jsonArray == null)
                    return;

                // Each element is parsed in its own try, so an element with a missing or mistyped
                // field is logged and skipped while the rest are still added; a missing icon falls
                // back to the pin badge.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonEvent = jsonArray.getJSONObject(i);

                        if (jsonEvent != null)
                            mListEventModels.add(new EventModel(
                                jsonEvent.getInt("id"),
                                jsonEvent.getString("name"),
                                jsonEvent.getString("description"),
                                jsonEvent.has("icon") ? jsonEvent.getInt("icon") : ListEventsAdapter.ICON_BADGE_PIN)
                            );
                    } catch (JSONException je) {
                        Log.e(getClass().getSimpleName(), je.getLocalizedMessage(), je);
                    }
                }
            }

            mAdapter.notifyItemRangeInserted(sizeBefore, mListEventModels.size() - sizeBefore);

            View message = findViewById(R.id.message);
            TextView message_link = findViewById(R.id.message_link);
            // The empty message appears only when no event has been loaded at all, and its link
            // opens a fixed web page.
            if (mListEventModels.size() > 0)
                message.setVisibility(View.INVISIBLE);
            else {
                message.setVisibility(View.VISIBLE);
                message_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://spring-event.example/"));
                        startActivity(i);
                    }
                });
            }

            findViewById(R.id.loadingAnimation).setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_profile: {
                TitleBarActivity.openProfile(view);
                break;
            }
            case R.id.bt_activities: {
                TitleBarActivity.openActivities(view);
                break;
            }
            case R.id.bt_settings: {
                TitleBarActivity.openSetting(view);
                break;
            }
            case R.id.event_adv: {
                if (mUrlBannerLink == null)
                    return;

                if (!mUrlBannerLink.startsWith("http://") && !mUrlBannerLink.startsWith("https://"))
                    mUrlBannerLink = "https://" + mUrlBannerLink;

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrlBannerLink));
                startActivity(i);
                break;
            }
        }
    }

    private void setInterstitialAd() {
        // A new load starts only when none is pending and no ad is already loaded, so calls from
        // onCreate and onAdClosed never start overlapping loads.
        if (!mAdIsLoading && !mInterstitialAd.isLoaded()) {
            mAdIsLoading = true;
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    private void showInterstitial() {
        // mIsAdShown is set only when an ad was actually shown; otherwise the call just logs.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mIsAdShown = true;
        } else
            Log.d(TAG, "Ad did not load");
    }
}
