/*
 * Tests the recording screen and the tracking service together, logged in with all location
 * permissions and GPS on. Robolectric does not run a started service by itself, so helpers catch
 * the start request, mark the service as running in the shadow ActivityManager and drive its
 * lifecycle by hand, then do the reverse on stop. GPS fixes are simulated two seconds apart and
 * about 11 m north of each other. The server's view comes from the session file the test backend
 * writes, keyed by the sessionId preference, and a replaced default CookieHandler lets a test act
 * in the middle of a position upload.
 */
package net.sollero.polimirun.main;

import static net.sollero.polimirun.TestSupport.clickDialogButton;
import static net.sollero.polimirun.TestSupport.dialogMessage;
import static net.sollero.polimirun.TestSupport.showsText;
import static net.sollero.polimirun.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sollero.polimirun.AppTestCase;
import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.R;
import net.sollero.polimirun.TestSupport;
import net.sollero.polimirun.service.TrackLocationService;
import net.sollero.polimirun.web.TaskOperation;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class RecordingTest extends AppTestCase {
    private Application app;
    /**
     * Controller of the service instance that serviceStarts creates and serviceStops destroys.
     */
    private ServiceController<TrackLocationService> service;

    @Before
    public void loggedInWithLocation() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(app, "anna.rossi@example.com", "Corsa2024");
        // Background location is granted too, since two tests show that without it the screen
        // refuses to start or disables its button.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds the recording screen with the same extras the event detail screen sends; opening it
     * alone already leads to a service start, as the tests call serviceStarts without a tap.
     */
    private MainActivity openRecording(int eventId, String name, int sport) {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("event_id", eventId).putExtra("event_name", name).putExtra("event_sport", sport);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Lists the tracking service as running, or not, as the system would. */
    private void serviceRunning(boolean running) {
        // Replaces the whole list of running services, so passing false leaves it empty.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, TrackLocationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** Waits for the start request to start the service, then runs it as the system would. */
    private void serviceStarts() {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it pulled out; until evaluates the
        // assignment again on each poll.
        until("the tracking service", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(TrackLocationService.class.getName(), started[0].getComponent().getClassName());
        // The start request stops any running instance first: that stop is not the one awaited.
        shadowOf(app).getNextStoppedService();
        // Marked as running before the instance is created, as the app would see it on a device.
        serviceRunning(true);
        // Flags 0 and start id 1, as for the first start of this instance.
        service = Robolectric.buildService(TrackLocationService.class, started[0]).create().startCommand(0, 1);
    }

    private void serviceStops() {
        // Only once the app has asked for the stop is the service listed as gone and destroyed;
        // idle then runs what the destroy posted to the main thread.
        until("the stop", () -> shadowOf(app).getNextStoppedService() != null);
        serviceRunning(false);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix `step` times about 11 m north of the start. */
    private static Location at(int step) {
        // One step of 0.0001 degree of latitude is about 11.1 m, so step 2 lies about 22 m from
        // step 0; every fix reports 5 m accuracy and 3 m/s.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.4780 + step * 0.0001);
        location.setLongitude(9.2270);
        location.setAccuracy(5);
        location.setSpeed(3f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Two seconds on, the fix `step` reaches the app. */
    private void fix(int step) {
        // Looper time moves on first, so consecutive fixes are 2 s apart and any timer that falls
        // due in between runs before the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(step));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs `during` on the network thread while the app's request to send positions is on its way:
     * its HTTP client asks the default cookie handler before sending a request and as its answer
     * comes.
     */
    private static void whileSendingPositions(boolean beforeSending, Step during) {
        // With beforeSending true the step runs in get, so an exception stops the request before
        // it leaves; with false it runs in put, after the server has already received the
        // positions.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                if (beforeSending && uri.getPath().endsWith("track/locations")) {
                    during.run();
                }
                // No cookies are added to any request.
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) throws IOException {
                if (!beforeSending && uri.getPath().endsWith("track/locations")) {
                    during.run();
                }
            }
        });
    }

    /**
     * Like Runnable but allowed to throw IOException, so a step can make the request it runs in
     * fail.
     */
    private interface Step {
        void run() throws IOException;
    }

    /**
     * Parses the backend's file for the current session; it throws while the file does not exist
     * yet.
     */
    private JSONObject serverSession() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(TestSupport.BACKEND_WORK
                .resolve("sessions").resolve(MyApplication.getPreferenceParam(app, "sessionId") + ".json"))));
    }

    /** Waits until the server's record of the session satisfies the check. */
    private void untilServerSession(String what, Check check) {
        // Any exception, such as a file not yet written or a key not yet present, counts as not
        // yet, and the poll goes on.
        until(what, () -> {
            try {
                return check.holds(serverSession());
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * A condition on the session JSON that may throw while reading keys.
     */
    private interface Check {
        boolean holds(JSONObject session) throws Exception;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsSyncsAndSavesOnStop() throws Exception {
        MainActivity activity = openRecording(101, "Spring 10K", 3);
        serviceStarts();
        // The server session is already open as soon as the service has started.
        assertTrue(serverSession().getBoolean("open"));
        // Until the first fix arrives, a waiting-for-GPS dialog is shown.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(showsText(waiting.getWindow().getDecorView(), activity.getString(R.string.waiting_gps)));

        fix(0);
        assertFalse(waiting.isShowing());
        assertEquals(activity.getString(R.string.btn_caption_stop), text(activity, R.id.round_button));
        fix(1);
        fix(2);
        // Two steps of about 11 m each: 0.022 km.
        assertEquals("0.022", text(activity, R.id.tv_distance));
        // Consistent with a 10 km event: 10 less 0.022 rounds to 9.98 km left.
        assertEquals("9.98", text(activity, R.id.tv_arrival_in));
        // The pace matches the 3 m/s each fix reports: 1000 / 3 ≈ 333 s per km, shown as 5:33.
        assertEquals("5:33", text(activity, R.id.tv_avg_speed));

        activity.findViewById(R.id.bt_map).performClick();
        Dialog map = ShadowDialog.getLatestDialog();
        assertTrue(showsText(map.getWindow().getDecorView(), "Spring 10K"));
        // The live map URL is built from the event id and the current session id.
        assertEquals("https://live.tracker.example/event/101/" + MyApplication.getPreferenceParam(app, "sessionId"),
                shadowOf((WebView) map.findViewById(R.id.wv_map)).getLastLoadedUrl());
        map.findViewById(R.id.bt_close_map).performClick();

        // Moving the clock by the stored sync delay lets the periodic sync run; after it the
        // server should hold all 3 fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MyApplication.getCurrentSyncDelay(app)));
        untilServerSession("the positions on the server", session -> session.getJSONArray("locations").length() == 3);

        activity.findViewById(R.id.round_button).performClick();
        // Confirms the stop in the dialog the stop button opens.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        serviceStops();
        untilServerSession("the closed session", session -> !session.getBoolean("open"));
        assertTrue(serverSession().getBoolean("saved"));
        // Checked as at least 3, not exactly 3, so positions sent while stopping do not fail the
        // test.
        assertTrue(serverSession().getJSONArray("locations").length() >= 3);
        assertEquals(activity.getString(R.string.btn_caption_start), ((Button) activity.findViewById(R.id.round_button)).getText().toString());
    }

    @Test
    public void aFixRecordedWhileASyncIsOnItsWayIsKeptForTheNext() throws Exception {
        openRecording(101, "Spring 10K", 3);
        serviceStarts();
        fix(0);
        fix(1);
        List<String> done = TestSupport.finishedTasks(app);
        // While the server's answer to the sync of fixes 0 and 1 comes back, a third fix is
        // written straight into the stored history; the JSONException is wrapped because Step only
        // allows IOException.
        whileSendingPositions(false, () -> {
            try {
                MyApplication.addPositionsHistory(app, at(2));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MyApplication.getCurrentSyncDelay(app)));
            until("the sync", () -> done.contains(TaskOperation.TASK_TAG_SYNCLOCATIONS));
        } finally {
            // Resets the default so requests in later tests are not intercepted, even when the
            // wait fails.
            CookieHandler.setDefault(null);
        }
        // The server has the 2 fixes the sync sent, and the history keeps only the one added
        // during the request: sent positions are cleared without losing the new one.
        assertEquals(2, serverSession().getJSONArray("locations").length());
        assertEquals(1, MyApplication.getAllPositionFromHistory(app).length());
    }

    @Test
    public void theStopSendsThePositionsThatItsLastSyncCouldNotSend() throws Exception {
        MainActivity activity = openRecording(101, "Spring 10K", 3);
        serviceStarts();
        fix(0);
        fix(1);
        fix(2);
        // From here on, every position upload fails before it is sent.
        whileSendingPositions(true, () -> {
            throw new SocketTimeoutException("the positions' request timed out");
        });
        try {
            activity.findViewById(R.id.round_button).performClick();
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            serviceStops();
            untilServerSession("the closed session", session -> !session.getBoolean("open"));
        } finally {
            CookieHandler.setDefault(null);
        }
        assertTrue(serverSession().getBoolean("saved"));
        // The session still ends saved with at least the 3 fixes, even though no track/locations
        // request got through.
        assertTrue(serverSession().getJSONArray("locations").length() >= 3);
    }

    @Test
    public void aDecimalDistanceFromTheServerStillStartsTheSession() throws Exception {
        // A stub event whose distance and refresh are sent as decimals.
        String events = "{\"events\": [{\"id\": 101, \"name\": \"Spring 10K\", \"type\": \"RACE\","
                + " \"unit\": \"min_km\", \"distance\": 10000.0, \"refresh\": 10.0}]}";
        try (AutoCloseable decimal = TestSupport.backendData("events.json", events)) {
            openRecording(101, "Spring 10K", 3);
            serviceStarts();
        }
        // The start went through, and the decimal 10000.0 was stored as the integer 10000.
        assertEquals(10000, (int) MyApplication.getPreferenceParamInteger(app, "eventDistance"));
    }

    @Test
    public void reachingTheEventDistanceStopsAndSaves() throws Exception {
        // Event 107 with sport 2, a stub event other than the one in the remaining tests.
        MainActivity activity = openRecording(107, "Short Ride", 2);
        serviceStarts();
        // Six fixes make five steps of about 11 m; the app then asks for the stop on its own, and
        // serviceStops waits for that request without any tap.
        for (int step = 0; step <= 5; step++) {
            fix(step);
        }
        serviceStops();
        // About 55 m travelled, shown as 0.05.
        assertEquals("0.05", text(activity, R.id.tv_distance));
        assertEquals(activity.getString(R.string.btn_caption_start), text(activity, R.id.round_button));
        untilServerSession("the saved track", session -> session.getBoolean("saved"));
        assertTrue(serverSession().getJSONArray("locations").length() > 0);
    }

    @Test
    public void theStartAsksForLocationPermissionThenForGps() {
        // Denying only background location is enough for the permission dialog when the screen
        // opens.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity activity = openRecording(101, "Spring 10K", 3);
        assertEquals(activity.getString(R.string.error_no_permission_granted), dialogMessage());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With the permission back but GPS off, a tap on start gives the GPS warning instead.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.round_button).performClick();
        assertEquals(activity.getString(R.string.gps_disabled_warning_message), dialogMessage());
        // No start request was made in either case.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aPermissionGrantedDuringASessionEnablesTheButtonAgain() {
        // A service listed as running while the permission is missing leaves the button disabled.
        serviceRunning(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity activity = openRecording(101, "Spring 10K", 3);
        Button button = activity.findViewById(R.id.round_button);
        assertFalse(button.isEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        serviceRunning(false);
        // Clearing the listing, then creating and destroying a bare service instance and draining
        // the main looper, is enough to bring the button back with the start caption.
        Robolectric.buildService(TrackLocationService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());
        assertEquals(activity.getString(R.string.btn_caption_start), button.getText().toString());
    }

    @Test
    public void withoutNetworkTheStartIsRefused() {
        // No active network from the moment the screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = openRecording(101, "Spring 10K", 3);
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.error_no_network_aviable)));
        // Even a second later, no service start has been requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stoppingOfflineOffersToRetry() throws Exception {
        MainActivity activity = openRecording(101, "Spring 10K", 3);
        serviceStarts();
        fix(0);
        // The network is lost after the first fix, while the session is running.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.round_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The no-connection dialog appears instead of a stop: no stop request is made, and the
        // server session stays open.
        assertEquals(activity.getString(R.string.save_activity_request_no_connection), dialogMessage());
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(serverSession().getBoolean("open"));
    }
}
