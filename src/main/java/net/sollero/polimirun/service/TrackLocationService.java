/*
 * Runs one tracking session in the foreground. Creation clears the session state held in
 * MyApplication, subscribes to GPS fixes and starts a repeating sync on the main looper. Each
 * accepted fix updates the positions, distance, speed and stored history, while each sync moves
 * the sent marker and starts an upload TaskOperation. Destruction stops both before telling the UI
 * to refresh its buttons.
 */
package net.sollero.polimirun.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;
import net.sollero.polimirun.web.TaskOperation;

import org.json.JSONException;

/**
 * Foreground service that records the session: it takes the GPS fixes, keeps the distance and
 * speed in MyApplication, stores the positions and has them sent to the server every sync delay.
 * MainActivity follows it through MyUtility.sendUiUpdate.
 */
public class TrackLocationService extends Service implements LocationListener {
    private static final String TAG = TrackLocationService.class.getSimpleName();
    private static final String CHANNEL_ID = "tracking";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The minimum distance passed with this is 0, so a fix may arrive every second even while
     * standing still.
     */
    private static final long MIN_TIME_MS = 1000;
    /**
     * A current position older than this gives way to the next fix, however accurate it was.
     */
    private static final long RECENT_FIX_MS = 10000;

    private LocationManager mLocationManager;
    /**
     * The main looper runs mSync and the location callbacks one at a time, so they never overlap
     * on MyApplication's state.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSync = new Runnable() {
        @Override
        public void run() {
            syncPositions();
            // The delay, in seconds, is read again each round, so a changed setting applies from
            // the next sync.
            mHandler.postDelayed(this, MyApplication.getCurrentSyncDelay(TrackLocationService.this) * 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, buildNotification());
        // With no last position, the first fix of this run is treated as the start of the session.
        MyApplication.setLastPosition(null);
        MyApplication.setLastSendPosition(null);
        MyApplication.setCurrentPosition(null);
        MyApplication.resetTotalDistance(this);

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Without location permission this throws; the service then stops itself and schedules
            // no sync.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this);
        } catch (SecurityException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            stopSelf();
            return;
        }
        mHandler.postDelayed(mSync, MyApplication.getCurrentSyncDelay(this) * 1000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service it recreates it, and onCreate then starts a fresh
        // session.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mSync);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        MyUtility.sendUiUpdate(this, "updateButtonLayout");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The most accurate recent fix is the current position; less accurate ones are discarded.
        Location current = MyApplication.getCurrentPosition();
        // A fix of 12 m accuracy that arrives 3 s after one of 5 m is dropped. The same fix 11 s
        // later replaces it, and so does any fix of equal or better accuracy.
        if (current != null && location.getAccuracy() > current.getAccuracy()
                && location.getTime() - current.getTime() < RECENT_FIX_MS) {
            return;
        }
        MyApplication.setCurrentPosition(location);

        Location last = MyApplication.getLastPosition();
        if (last != null) {
            // Adds whole metres between consecutive accepted fixes: fixes 7.4 m apart add 7.
            MyApplication.addDistanceMt(Math.round(last.distanceTo(location)));
        }
        MyApplication.addSpeed(location.getSpeed());
        try {
            MyApplication.addPositionsHistory(this, location);
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        MyApplication.setLastPosition(location);
        MyApplication.setLastPositionTime(location.getTime());

        // last was read before setLastPosition, so null marks the first accepted fix.
        if (last == null) {
            // The first fix is where the session starts: the waiting dialog closes and the
            // chronometer starts.
            MyApplication.setLastSendPosition(location);
            MyApplication.setLastSendPositionTime(location.getTime());
            MyUtility.sendUiUpdate(this, "resetDistanceAndTime");
        }
        MyUtility.sendUiUpdate(this, "updateDistance");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void syncPositions() {
        Location last = MyApplication.getLastPosition();
        Location lastSend = MyApplication.getLastSendPosition();
        if (last != null && lastSend != null) {
            // Adds the distance from the last sent position to the latest one, then moves the
            // marker there. Before any fix both are null and only the upload runs.
            MyApplication.addSendDistanceMt(Math.round(lastSend.distanceTo(last)));
            MyApplication.setLastSendPosition(last);
            MyApplication.setLastSendPositionTime(MyApplication.getLastPositionTime());
        }
        new TaskOperation(this, TaskOperation.TASK_TAG_SYNCLOCATIONS).execute();
    }

    private Notification buildNotification() {
        // Notification channels exist only from API 26. Low importance keeps the ongoing
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tracking_notification))
                .setSmallIcon(R.drawable.ic_icon_stopwatch)
                .setOngoing(true)
                .build();
    }
}
