/*
 * Runs the screen for one event session: it starts and stops location tracking and shows distance,
 * elapsed time, average speed or pace, and the distance left to the target. The event id, name and
 * sport come from the launch intent, or else from saved state. MonitorFragment calls onComplete
 * once its layout is inflated; that binds the view fields and either shows the session already
 * running or begins a new one. Other components drive the screen through local broadcasts with an
 * "action" extra, which arrive only between onStart and onStop. Session values such as distance,
 * positions, start time, event distance and unit are read through MyApplication statics and shared
 * preferences, not held here.
 */
package net.sollero.polimirun.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;
import net.sollero.polimirun.event.ListEventsActivity;
import net.sollero.polimirun.service.TrackLocationService;
import net.sollero.polimirun.view.TitleBarActivity;
import net.sollero.polimirun.web.TaskOperation;

public class MainActivity extends TitleBarActivity implements MonitorFragment.OnCompleteListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so it is shared across instances. It holds the waiting dialog opened by the start
     * request until the "resetDistanceAndTime" broadcast, or onDestroy, dismisses it.
     */
    private static AlertDialog mWaitingDialog;

    /**
     * Event id from the launch intent or saved state; 0 when neither supplies one. It is also
     * stored with MyApplication.setActivityId and later used to build the live map address.
     */
    private int mEventId = 0;
    private String mEventName = "";
    private String mUnit;
    /**
     * Sport code compared with MyApplication.ACTIVITY_RUNNING; -1 when no event data arrived,
     * which counts as a non-running sport and so shows speed.
     */
    private int mEventSport = -1;
    /**
     * The view fields stay null until onComplete binds them from the fragment layout, which is why
     * the layout methods check mMainButton first.
     */
    private Button mMainButton;
    private Button mMapButton;
    private Chronometer mChrono;

    /**
     * Set when the user picks Retry after saving failed for lack of a connection. The next
     * switchService call then skips the save prompt on the stop path and the no-network snackbar
     * on the start path.
     */
    private boolean mRetry = false;

    /**
     * Handles UI commands sent with MyApplication.ACTION_UI_UPDATE. Unknown actions are only
     * logged.
     */
    private BroadcastReceiver receiver_ui_update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                switch (bundle.getString("action")) {
                    case "updateButtonLayout":
                        MainActivity.this.updateButtonLayout();
                        break;
                    case "startUpdatingInfo":
                        MainActivity.this.setStartInfo(mEventName !=null? mEventName : "");
                        break;
                    case "updateDistance":
                        MainActivity.this.updateDistance();
                        break;
                    case "resetDistanceAndTime":
                        // Passing true discards any stored start time, so the chronometer restarts
                        // from now when the session start is confirmed.
                        MainActivity.this.setButtonStopLayout(true);
                        if(mWaitingDialog!=null && mWaitingDialog.isShowing()){
                            mWaitingDialog.dismiss();
                            mWaitingDialog = null;
                        }
                        break;
                    default:
                        //Do nothing
                }
                Log.d(TAG, bundle.getString("action"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Bundle extras = getIntent().getExtras();
        mEventId = 0;
        mEventName = "";
        mEventSport = -1;
        // Intent extras take precedence over saved state. When both are absent, the defaults set
        // just above remain (0, "", -1).
        if (extras != null) {
            mEventId = extras.getInt("event_id");
            mEventName = extras.getString("event_name");
            mEventSport = extras.getInt("event_sport");
            MyApplication.setActivityId(mEventId);
        } else {
            if (savedInstanceState != null) {
                mEventId = savedInstanceState.getInt("event_id");
                mEventName = savedInstanceState.getString("event_name");
                mEventSport = savedInstanceState.getInt("event_sport");
                MyApplication.setActivityId(mEventId);
            }
        }

        // Add the monitor fragment as our sole content.
        MonitorFragment monitorFragment = new MonitorFragment();
        // A new fragment replaces the old one on every create, including re-creation after
        // rotation. Its onViewCreated then calls onComplete again, which rebinds the views.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, monitorFragment);
        ft.commit();
        Log.d(TAG, String.valueOf(MyApplication.getCurrentSyncDelay(this)));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Restores the event data in onCreate when the activity is re-created without intent
        // extras.
        savedInstanceState.putInt("event_id", mEventId);
        savedInstanceState.putString("event_name", mEventName);
        savedInstanceState.putInt("event_sport", mEventSport);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Button button = findViewById(R.id.round_button);
        // Makes the round button square by setting width to height. Before the first layout the
        // height is 0, so nothing changes here; the global layout listener in
        // MonitorFragment.onResume handles that first pass.
        if (button != null && button.getHeight() > 0 && button.getWidth() != button.getHeight()) {
            button.setWidth(button.getHeight());
        }
        updateDistance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so broadcasts sent while the screen is not
        // visible are missed. onResume calls updateDistance to catch up.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_ui_update,
                new IntentFilter(MyApplication.ACTION_UI_UPDATE));
        // Called to prompt for location permissions each time the screen starts; the result is not
        // used here.
        checkAndRequestPermissions();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_ui_update);
    }

    @Override
    protected void onDestroy() {
        // The dialog holds this activity, so it goes with it rather than staying in the static field.
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onComplete() {
        // Runs after the fragment layout exists, so the lookups below find its views.
        findViewById(R.id.bt_exit).setVisibility(View.GONE);
        mMainButton = findViewById(R.id.round_button);
        mMapButton = findViewById(R.id.bt_map);
        mChrono = findViewById(R.id.timer_chrono);

        // Opening the screen with no session running goes straight into the start flow, as though
        // the main button had been pressed.
        if (MyApplication.isServiceRunning(this)) {
            setStartInfo(mEventName);
            updateButtonLayout();
        } else {
            switchService(mMainButton);
        }
    }

    @Override
    public void onBackPressed() {
        // While a session runs, Back sends the user to the home screen and leaves this activity
        // and the tracking service in place.
        if (MyApplication.isServiceRunning(this)) {
            //Session Started: it closes activity and return to HOME Activity
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        } else {
            if (isTaskRoot()) {
                // When this is the only activity in the task, Back opens the events list in a
                // fresh task instead of closing the app.
                Intent intent = new Intent(this, ListEventsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Start path: permissions, then GPS provider, then network, then the start task and the
     * waiting dialog. Stop path: a save prompt, or with mRetry set a direct save attempt.
     */
    public void switchService(View view) { //onClick method
        if (!MyApplication.isServiceRunning(this)) {
            // checkAndRequestPermissions has already asked for any missing permission before this
            // returns false, so the dialog in the else branch explains the refusal.
            if (checkAndRequestPermissions()) {
                //Avvio esecuzione
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // A null LocationManager is not treated as GPS disabled; the flow continues to the
                // start step.
                if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showGPSDisabledAlertToUser();
                } else {
                    // Clears stored positions before any network check, so a start blocked by the
                    // snackbar still leaves an empty history.
                    MyApplication.removeAllPositionFromHistory(this);
                    // With mRetry set, the start goes ahead even when offline or in airplane mode.
                    if ((MainActivity.isAirplaneModeOn(this) || !MainActivity.isNetworkAvailable(this)) && !mRetry) {
                        Snackbar.make(view, R.string.error_no_network_aviable, Snackbar.LENGTH_LONG).show();
                    } else {
                        // Running shows pace in min/km; every other sport shows speed in km/h.
                        mUnit = mEventSport == MyApplication.ACTIVITY_RUNNING ? "MIN/KM" : "KM/H";
                        TextView tvSpeedTitle = findViewById(R.id.tv_average_title);
                        tvSpeedTitle.setText(mEventSport == MyApplication.ACTIVITY_RUNNING ? R.string.pace : R.string.speed);
                        TextView tvSpeedUnit = findViewById(R.id.tv_unit);
                        tvSpeedUnit.setText(mUnit.toLowerCase());
                        MyApplication.setActivityType(mEventSport);
                        // Start info stays hidden until the "startUpdatingInfo" broadcast calls
                        // setStartInfo.
                        findViewById(R.id.ll_startinfo).setVisibility(View.INVISIBLE);
                        new TaskOperation(this, TaskOperation.TASK_START_SESSION).execute();
                        // The waiting dialog cannot be cancelled; it closes on the
                        // "resetDistanceAndTime" broadcast.
                        showWaitingDialog();
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.settings_location)
                        .setMessage(R.string.error_no_permission_granted)
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent gpsOptionsIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(gpsOptionsIntent);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            //Stop Session
            if (mRetry) { //caso di ripetizione della richiesta se fallisce il salvataggio dell'attività
                // Retry skips the save question because the user already chose to save. The flag
                // is cleared only after the stop actually goes out.
                if (internetConnectionAviable()) {
                    stopSession(true);
                    mRetry = false;
                }
            } else {
                // No stops without saving, Yes saves only if a connection is present (otherwise
                // internetConnectionAviable shows its own dialog), and the neutral button leaves
                // the session running.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.label_save_activity)
                        .setMessage(R.string.save_activity_request)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                stopSession(false);
                                mRetry = false;
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (internetConnectionAviable()) {
                                    stopSession(true);
                                    mRetry = false;
                                }
                            }
                        })
                        .setNeutralButton(R.string.do_not_stop, null).show();
            }
        }
    }

    /**
     * Chooses among three button states: disabled without permissions, stop while the service
     * runs, and start otherwise.
     */
    private void updateButtonLayout() {
        if (checkAndRequestPermissions()) {
            if (MyApplication.isServiceRunning(this)) {
                setButtonStopLayout(false);
            } else {
                setButtonStartLayout();
            }
        } else {
            setButtonDisableLayout();
        }
    }

    /**
     * Shows the final average for the finished session, then clears the session state. The speed
     * is computed before resetTotalDistance runs, because after that the distance would read as
     * zero.
     */
    private void setButtonStartLayout() {
        if (mMainButton != null) {
            mMainButton.setText(R.string.btn_caption_start);
            // Undoes setButtonDisableLayout once the permissions are there.
            mMainButton.setEnabled(true);
            mMapButton.setVisibility(View.INVISIBLE);
            mMainButton.setBackground(getResources().getDrawable(R.drawable.ripple_off, getTheme()));
            TextView speedTextView = findViewById(R.id.tv_avg_speed);
            double distance = MyApplication.getTotalDistanceMt();
            // Elapsed seconds since the chronometer base. Integer division drops the milliseconds
            // first, so 1500999 ms gives 1500 s.
            double time = (SystemClock.elapsedRealtime() - mChrono.getBase()) / 1000;
            double speed = time > 0 ? distance / time : 0;
            // Metres per second times 3.6 gives km/h. For example, 5000 m in 1500 s is 3.333 m/s,
            // which becomes 12.0 km/h.
            speed = MyUtility.round(speed * 3.6, 2);  // Km/h
            if (mUnit != null && (mUnit.equalsIgnoreCase("MIN/KM") || mUnit.equalsIgnoreCase("KM/MIN"))) { // Pace
                // Minutes per kilometre from km/h. For example, 11 km/h gives 5.4545, so intPart
                // is 5 and sec is (int) 27.27, which is 27, shown as "5:27". Seconds are not
                // zero-padded, so 10 km/h shows "6:0".
                double min = 60 / speed;
                int intPart = (int) min;
                double decimalPart = min - intPart;
                int sec = (int) (decimalPart * 60);
                Log.i(TAG, "speed velocità media: " + intPart + ":" + sec);
                // With speed 0, 60 / 0 is Infinity and the int cast yields Integer.MAX_VALUE,
                // which is above 20, so "---" is shown. Paces slower than 20 min/km are hidden the
                // same way.
                if (intPart > 20 || (intPart == 0 && sec == 0)) { //Manca tempo e quindi divisione per Zero
                    speedTextView.setText("---");
                } else {
                    speedTextView.setText(intPart + ":" + sec);
                }
            } else if (mUnit != null && mUnit.equals("KM/H")) {
                // Speeds under 1.5 km/h are shown as "---" rather than as a number.
                if (speed < 1.5) {
                    speedTextView.setText("---");
                } else {
                    speedTextView.setText(String.valueOf(speed));
                }
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Removing startTime makes the next setButtonStopLayout take a fresh base instead of
            // resuming the old one.
            editor.remove("startTime");
            editor.apply();
            try {
                mChrono.stop();
            } catch (Exception ex) {
                //Senza mettere il try va in Exception "Java.lang.NullPointerException"
            }
            // Clears the last, last-sent and current positions and the total distance so the next
            // session starts from zero.
            MyApplication.setLastPosition(null);
            MyApplication.setLastSendPosition(null);
            MyApplication.setCurrentPosition(null);
            MyApplication.resetTotalDistance(this);
        }
    }

    /**
     * With reset false, the base stored in preferences is reused, so the chronometer keeps
     * counting across re-creation of the activity. With reset true, or when none is stored, the
     * current time becomes the new base and is saved.
     */
    private void setButtonStopLayout(boolean reset) {
        if (mMainButton != null) {
            mMainButton.setText(R.string.btn_caption_stop);
            mMainButton.setEnabled(true);
            // The map button is hidden for this one event id and shown for every other.
            if (mEventId != 67035) {
                mMapButton.setVisibility(View.VISIBLE);
            } else {
                mMapButton.setVisibility(View.INVISIBLE);
            }
            mMainButton.setBackground(getResources().getDrawable(R.drawable.ripple_on, getTheme()));

            // Falls back to the "eventName" preference when the intent gave no name, for example
            // when the screen is reopened while a session runs.
            setStartInfo(mEventName != null && !mEventName.isEmpty() ? mEventName : MyApplication.getPreferenceParam(this, "eventName"));

            long startTime;
            if (MyApplication.getPreferenceParamLong(this, "startTime") != null && !reset) {
                startTime = MyApplication.getPreferenceParamLong(this, "startTime");
            } else {
                // elapsedRealtime is the clock Chronometer measures its base against, so the
                // stored value can be passed to setBase directly.
                startTime = SystemClock.elapsedRealtime();
                MyApplication.setPreferenceParamLong(this, "startTime", startTime);
            }
            mChrono.setBase(startTime);
            mChrono.start();
        }

    }

    /**
     * Used when permissions are missing. It clears the same session state as the start layout but
     * leaves the speed text untouched.
     */
    private void setButtonDisableLayout() {
        if (mMainButton != null) {
            mMainButton.setText(R.string.btn_caption_start);
            mMainButton.setBackground(getResources().getDrawable(R.drawable.ripple_disabled, getTheme()));
            mMainButton.setEnabled(false);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.remove("startTime");
            editor.apply();
            try {
                mChrono.stop();
            } catch (Exception ex) {
                //Senza mettere il try va in Exception "Java.lang.NullPointerException"
            }
            MyApplication.setLastPosition(null);
            MyApplication.setLastSendPosition(null);
            MyApplication.setCurrentPosition(null);
            MyApplication.resetTotalDistance(this); //Get distance from Phone Info

        }
    }

    private void stopService() {
        Intent intent = new Intent();
        // Targets TrackLocationService explicitly by component.
        intent.setComponent(new ComponentName(this, TrackLocationService.class));
        this.stopService(intent);
    }

    private void stopSession(boolean save) {
        // The save choice is recorded in MyApplication before the stop task is created and the
        // service is stopped.
        MyApplication.setSaveActivity(save);
        new TaskOperation(this, TaskOperation.TASK_STOP_SESSION).execute();
        stopService();
    }

    /**
     * Called on the "updateDistance" broadcast and from onResume. It refreshes speed or pace, the
     * distance left and the total distance, and stops the session once the target is reached.
     */
    private void updateDistance() {
        TextView tvDistance = findViewById(R.id.tv_distance);
        TextView speedTextView = findViewById(R.id.tv_avg_speed);
        TextView arrivalTextView = findViewById(R.id.tv_arrival_in);
        // The GPS average is multiplied by 3.6, as in setButtonStartLayout, so a value of 2.5
        // becomes 9.0 km/h.
        double speed = MyUtility.round(MyApplication.getSpeedAvgGps() * 3.6, 2);  // Km/h
        Log.i(TAG, "Velocità:" + speed);
        int eventDistance = MyApplication.getPreferenceParamInteger(this, "eventDistance");
        // With mUnit still null, neither branch runs and only the distance below is updated.
        if (mUnit != null && (mUnit.equalsIgnoreCase("MIN/KM") || mUnit.equalsIgnoreCase("KM/MIN"))) { // Pace
            TextView tvSpeedTitle = findViewById(R.id.tv_average_title);
            tvSpeedTitle.setText(R.string.pace);
            if (eventDistance != 0) {
                // Remaining kilometres, floored at 0. For example, a 10000 m target with 7345 m
                // covered gives 2.655 before MyUtility.round to 2 places.
                double arrivalDistance = MyUtility.round(((double) eventDistance - MyApplication.getTotalDistanceMt()) / 1000, 2);
                if (arrivalDistance < 0)
                    arrivalDistance = 0;
                arrivalTextView.setText(String.valueOf(arrivalDistance));
            }
            double min = 60 / speed;
            int intPart = (int) min;
            double decimalPart = min - intPart;
            int sec = (int) (decimalPart * 60);
            Log.i(TAG, "speed velocità: " + intPart + ":" + sec);
            if (intPart > 20 || intPart == 0 && sec == 0) { //Manca tempo e quindi divisione per Zero
                speedTextView.setText("---");
            } else {
                speedTextView.setText(intPart + ":" + sec);
            }
        } else if (mUnit != null && mUnit.equals("KM/H")) {
            TextView tvSpeedTitle = findViewById(R.id.tv_average_title);
            tvSpeedTitle.setText(R.string.speed);
            if (eventDistance != 0) {
                double arrivalDistance = MyUtility.round(((double) eventDistance - MyApplication.getTotalDistanceMt()) / 1000, 2);
                if (arrivalDistance < 0)
                    arrivalDistance = 0;
                arrivalTextView.setText(String.valueOf(arrivalDistance));
            }
            if (speed < 1.5) {
                speedTextView.setText("---");
            } else {
                speedTextView.setText(String.valueOf(speed));
            }
        }
        // Reaching the target stops and saves the session automatically. The distance is counted
        // in whole metres.
        if (eventDistance != 0 && MyApplication.getTotalDistanceMt() >= eventDistance) {
            // The running check makes this happen once; later calls find the service stopped and
            // do nothing here.
            if (MyApplication.isServiceRunning(this)) {
                MyApplication.setSaveActivity(true); //evento finito: Vengono salvatati i dati dell'attività"
                new TaskOperation(this, TaskOperation.TASK_STOP_SESSION).execute();
                stopService();
                setButtonStartLayout();
                arrivalTextView.setText("0");
                // Shows the target itself, in km to 3 places, rather than the slightly larger
                // distance measured.
                tvDistance.setText(String.valueOf(MyUtility.round((double) eventDistance / 1000, 3)));
            }
        } else {
            // Below the target, the plain total from MyApplication is shown.
            tvDistance.setText(String.valueOf(MyApplication.getTotalDistanceKm()));
        }
    }

    private void setStartInfo(String eventName) {
        final View startInfo = findViewById(R.id.ll_startinfo);
        final View arrivalInfo = findViewById(R.id.ll_arrival);
        final View arrivalInfoDivider = findViewById(R.id.ll_arrival_divider);
        final TextView tvDistance = findViewById(R.id.tv_distance);
        final TextView tvSpeed = findViewById(R.id.tv_avg_speed);
        final TextView tvArrivalDistance = findViewById(R.id.tv_arrival_in);
        final TextView tvSpeedUnit = findViewById(R.id.tv_unit);
        TextView tvTitle = findViewById(R.id.et_event_title);
        // If any of these views is missing from the current layout, the method does nothing.
        if (startInfo != null && arrivalInfo != null && arrivalInfoDivider != null && tvDistance != null && tvSpeed != null && tvArrivalDistance != null && tvSpeedUnit != null && tvTitle != null) {
            if (eventName != null) {
                String title = eventName;
                // Strips the live-home label and any colons from the name. For example, a name of
                // the form "<label>: City Run" becomes " City Run" with its leading space kept.
                if (eventName.contains(getString(R.string.label_event_live_home))) {
                    title = eventName.replace(getString(R.string.label_event_live_home), "").replace(":", "");
                }
                tvTitle.setVisibility(View.VISIBLE);
                arrivalInfo.setVisibility(View.VISIBLE);
                arrivalInfoDivider.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
            }
            startInfo.setVisibility(View.VISIBLE);
            tvDistance.setText(String.valueOf(MyApplication.getTotalDistanceKm()));
            tvSpeed.setText("---"); //non so la velocità
            mChrono.setText("00:00");
            // Unit resolution order: the field, then the "eventUnit" preference, then "KM/H".
            // Underscores become slashes and letters are uppercased, so "min_km" becomes "MIN/KM",
            // which the pace branches recognise.
            if (mUnit == null || mUnit.isEmpty()) {
                mUnit = MyApplication.getPreferenceParam(this, "eventUnit");
            }
            if (mUnit == null || mUnit.isEmpty()) {
                mUnit = "KM/H";
            }
            mUnit = mUnit.replace("_", "/");
            mUnit = mUnit.toUpperCase();
            tvSpeedUnit.setText(mUnit.toLowerCase());
            int eventDistance = MyApplication.getPreferenceParamInteger(this, "eventDistance"); //In metri
            // The arrival row appears only for events with a target distance in metres; 0 hides it
            // even if the title branch above made it visible.
            if (eventDistance != 0) {
                arrivalInfo.setVisibility(View.VISIBLE);
                arrivalInfoDivider.setVisibility(View.VISIBLE);
                double arrivalDistance = MyUtility.round(((double) eventDistance - MyApplication.getTotalDistanceMt()) / 1000, 2);
                if (arrivalDistance < 0)
                    arrivalDistance = 0;
                tvArrivalDistance.setText(String.valueOf(arrivalDistance));
            } else {
                arrivalInfo.setVisibility(View.GONE);
                arrivalInfoDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when online. Otherwise it shows a dialog and returns false. Cancel stops
     * without saving; Retry sets mRetry and calls switchService again, which repeats this check
     * until a connection appears or the user cancels.
     */
    private boolean internetConnectionAviable() {
        if (isAirplaneModeOn(this) || !isNetworkAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.save_activity_request_no_connection_title)
                    .setMessage(R.string.save_activity_request_no_connection)
                    .setNegativeButton(R.string.save_activity_request_no_connection_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            stopSession(false);
                            mRetry = false;
                        }
                    })
                    .setPositiveButton(R.string.save_activity_request_no_connection_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mRetry = true;
                            switchService(mMainButton);
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Not cancelable; only the "resetDistanceAndTime" broadcast, or onDestroy, dismisses it.
     */
    private void showWaitingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_fix_gps);
        builder.setCancelable(false);
        mWaitingDialog = builder.show();
    }

    private static boolean isAirplaneModeOn(Context context) {
        // Any non-zero setting counts as airplane mode; 0 is assumed when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // No active network, or one that is not connected, counts as offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    private boolean checkAndRequestPermissions() {
        // Below Android M, location permissions are granted at install, so true is returned
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> listPermissionsNeeded = new ArrayList<>();

            int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            locationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            // Background location is a separate permission only from Android Q, so it is checked
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                locationPermission = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                // Requests every missing permission at once with request code 1 and reports false
                // at once; the user's answer comes later, asynchronously.
                requestPermissions(listPermissionsNeeded.toArray(new String[0]), 1);
                return false;
            }
        }
        return true;
    }

    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by tapping outside it; the user must open location
        // settings or choose Close.
        builder.setMessage(R.string.gps_disabled_warning_message)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.enable_gps_action,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent gpsOptionsIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(gpsOptionsIntent);
                            }
                        });
        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the event's live map in a dialog. The WebView stays hidden behind a loading animation
     * until the first page finishes loading.
     */
    public void showMap(View view) { //onClick method
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_map, null);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();

        final View loading = dialogView.findViewById(R.id.loadingAnimation);
        loading.setVisibility(View.VISIBLE);

        TextView tvEventTitle = dialogView.findViewById(R.id.tv_title);
        tvEventTitle.setText(mEventName);

        View btnClose = dialogView.findViewById(R.id.bt_close_map);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });

        final WebView webView = dialogView.findViewById(R.id.wv_map);
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }
        });
        // Clears the cache and history each time, so the map is fetched fresh rather than taken
        // from an earlier load.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The page address ends with the event id from MyApplication and the "sessionId"
        // preference, separated by a slash.
        webView.loadUrl("https://live.tracker.example/event/" + MyApplication.getActivityId(this) + "/" + MyApplication.getPreferenceParam(this, "sessionId"));
        alertDialog.show();
    }

}
