/*
 * Drives the event list screen against the test backend, with a user logged in before each test.
 * The tests check paging and the welcome line, the empty-list message, and the jump to the offline
 * screen when the configuration turns the service off. They also follow a tapped event through its
 * detail screen to the recording screen, and check the direct hand-over to recording when the
 * tracking service is already listed as running. Rows load asynchronously, so the helpers wait
 * through TestSupport.until before anything reads them.
 */
package net.sollero.polimirun.event;

import static net.sollero.polimirun.TestSupport.until;
import static net.sollero.polimirun.TestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sollero.polimirun.AppTestCase;
import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.OffLineActivity;
import net.sollero.polimirun.R;
import net.sollero.polimirun.TestSupport;
import net.sollero.polimirun.main.MainActivity;
import net.sollero.polimirun.service.TrackLocationService;
import net.sollero.polimirun.web.TaskOperation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ListEventsActivityTest extends AppTestCase {

    /**
     * Runs before every test, so each screen opens as a logged-in user with a stored session.
     */
    @Before
    public void logIn() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "anna.rossi@example.com", "Corsa2024");
    }

    /**
     * Reads the text of the TextView with this id under parent; a missing view shows up as a
     * NullPointerException and a view of another type as a ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Waits on both counts because the adapter can already hold items before the RecyclerView has
     * laid out any child, and the tests read rows through getChildAt.
     */
    private static RecyclerView eventsOf(ListEventsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view_events);
        until("the events", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void showsWelcomeFirstPageAndNextPageOnScroll() {
        Context c = RuntimeEnvironment.getApplication();
        // Taken before the screen is built, so the later wait for the session-check tag can see a
        // task that finishes during start-up.
        List<String> done = TestSupport.finishedTasks(c);
        // Each ACTION_EVENT_UPDATE broadcast is kept here; the final count of 2 matches one
        // broadcast per loaded page.
        List<Intent> pages = new ArrayList<>();
        LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pages.add(intent);
            }
        }, new IntentFilter(MyApplication.ACTION_EVENT_UPDATE));
        ListEventsActivity activity = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
        RecyclerView list = eventsOf(activity);
        // The first page holds 5 events; the second page adds 2 more, for 7 in all.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Spring 10K", text(list.getChildAt(0), R.id.event_name));
        assertEquals("Run 10 km around the campus", text(list.getChildAt(0), R.id.event_subtitle));

        // Opening the list also asks to be left out of battery optimisation, started for a result
        // with request code 1234; the test reads it as the next activity started for result.
        ShadowActivity.IntentForResult battery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        assertEquals(1234, battery.requestCode);

        // Registered only after the first page is shown, so only the second page's insertion is
        // recorded: 2 rows inserted at position 5 gives "5+2".
        List<String> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart + "+" + itemCount);
            }
        });
        // The session check stores the first name that the welcome of the next page shows.
        until("the session check", () -> done.contains(TaskOperation.TASK_TAG_CHECKSESSION));
        // 5000 px is more than the 5 rows need, so the list reaches its end, and that is what
        // makes the screen ask for the next page.
        list.scrollBy(0, 5000);
        until("the second page", () -> list.getAdapter().getItemCount() == 7);
        assertEquals(Collections.singletonList("5+2"), inserted);
        assertEquals("Welcome, Anna", text(activity.getWindow().getDecorView(), R.id.tv_user_welcome));

        // The short second page is the last of totalPage 2: at the end of the 7 rows no more is
        // asked for.
        list.scrollBy(0, 5000);
        // No pending request and no third update broadcast: reaching the end of the last page asks
        // for nothing more.
        assertEquals(0, TestSupport.pendingRequests(activity));
        assertEquals(2, pages.size());
        assertEquals(7, list.getAdapter().getItemCount());
        // The last row laid out is the last event of the second page.
        assertEquals("Short Ride", text(list.getChildAt(list.getChildCount() - 1), R.id.event_name));
    }

    @Test
    public void withNoEventsTheEmptyMessageShows() throws Exception {
        // The backend's events file is replaced by an empty list only within this block;
        // try-with-resources closes the override even when an assertion fails.
        try (AutoCloseable none = TestSupport.backendData("events.json", "{\"events\": []}")) {
            ListEventsActivity activity = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
            // With zero events the list never fills, so the test waits on the message rather than
            // using eventsOf, and the loading animation must have been hidden again.
            until("the empty message", () -> activity.findViewById(R.id.message).getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingAnimation).getVisibility());
        }
    }

    @Test
    public void inactiveServiceOpensTheOfflineScreen() throws Exception {
        // Reads the stub configuration relative to the working directory and switches
        // service_active off; replace only matches this exact spacing, so the stub file must keep
        // it or nothing changes.
        String conf = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/backend/conf.json")))
                .replace("\"service_active\": true", "\"service_active\": false");
        try (AutoCloseable off = TestSupport.backendData("conf.json", conf)) {
            ListEventsActivity activity = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
            waitForStartedActivity(activity, OffLineActivity.class);
        }
    }

    @Test
    public void tappingAnEventOpensItsDetailAndStartOpensTheRecording() {
        ListEventsActivity activity = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
        RecyclerView list = eventsOf(activity);
        // The click is on the row's card view, which is where the row's click handling sits.
        list.getChildAt(0).findViewById(R.id.card).performClick();
        // The intent the list started is reused to build the detail screen, so the detail screen
        // is checked with the extras the list really sends.
        Intent detail = waitForStartedActivity(activity, EventDetailActivity.class);

        EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class, detail).setup().get();
        assertEquals("Spring 10K", text(screen.getWindow().getDecorView(), R.id.event_name));
        assertEquals("Run 10 km around the campus", text(screen.getWindow().getDecorView(), R.id.event_subtitle));
        assertEquals("Ten kilometres at your own pace, any day of the week. Your best time counts.",
                text(screen.getWindow().getDecorView(), R.id.event_description));
        ImageView image = screen.findViewById(R.id.event_detail_img);
        // The image arrives asynchronously, so the test waits until a bitmap has taken the place
        // of whatever drawable the view held before.
        until("the event image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.event_detail_adv).getVisibility());

        screen.findViewById(R.id.bt_start_event).performClick();
        Intent start = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        Bundle extras = start.getExtras();
        assertNotNull(extras);
        // Event 101 with sport 3 is the first event of the stub data; these are the same extras
        // RecordingTest puts in by hand when it opens the recording screen.
        assertEquals(101, extras.getInt("event_id"));
        assertEquals("Spring 10K", extras.getString("event_name"));
        assertEquals(3, extras.getInt("event_sport"));
        // The detail screen finishes itself once it has started the recording screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRunningSessionOpensTheRecordingScreen() {
        // An entry for TrackLocationService in the shadow ActivityManager makes the app see a
        // session already in progress.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), TrackLocationService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        ListEventsActivity activity = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
        // With that entry in place, the list hands over to the recording screen at once and
        // finishes, without waiting for any events.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
