/*
 * Helpers the tests share: they start the local backend process once per JVM, drive the main
 * looper until the app's asynchronous answers land, and read back what the app showed or sent.
 * That covers dialogs, started activities, queued Volley requests, finished TaskOperation tags and
 * mailed links. until is the loop the waiting helpers build on.
 */
package net.sollero.polimirun;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.sollero.polimirun.web.NAServerManager;
import net.sollero.polimirun.web.TaskOperation;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests share: the backend stand-in of stubs/ (started once, stopped with the JVM), and
 * waiting for the app's network answers, which Volley and AsyncTask post to the main looper.
 */
public final class TestSupport {
    public static final Path BACKEND_WORK = Paths.get("target/backend");
    private static final String API_HOST = "api.tracking-service.example";

    private TestSupport() {
    }

    /**
     * Between the lock and the listening check, a backend already accepting connections is reused
     * instead of being started twice.
     */
    public static synchronized void startBackend() throws Exception {
        if (backendListening()) {
            return;
        }
        Files.createDirectories(BACKEND_WORK);
        Process process = new ProcessBuilder("bash", "stubs/backend/run.sh")
                .redirectErrorStream(true)
                .redirectOutput(BACKEND_WORK.resolve("server.log").toFile())
                .start();
        // The process stops with the JVM, since nothing else ends it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 200 ms for up to 60 s; a process that exits early fails at once, with its
        // log in the message.
        long end = System.currentTimeMillis() + 60_000;
        while (!backendListening()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                fail("the backend stand-in did not start: " + Files.readString(BACKEND_WORK.resolve("server.log")));
            }
            Thread.sleep(200);
        }
    }

    private static boolean backendListening() {
        try (Socket socket = new Socket()) {
            // Any connect that is refused, unresolved or slower than 500 ms counts as not
            // listening.
            socket.connect(new InetSocketAddress(API_HOST, 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Logs in through the app's own NALogin, as the login screen does, and waits for the token. */
    public static void logIn(Context context, String email, String password) throws Exception {
        startBackend();
        // Clearing the stored login first makes the wait below see only the token from this login.
        MyApplication.removeAuthData(context);
        NAServerManager.NALogin(context, email, password, null, null);
        until("the login", () -> MyApplication.getAuthToken(context) != null);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before the first idle, so a condition that already holds
        // returns at once. Each round runs what was posted, then sleeps 20 ms so background
        // threads can answer.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The tags of the TaskOperation runs that end from now on, from their done broadcasts. */
    public static List<String> finishedTasks(Context context) {
        List<String> tags = new ArrayList<>();
        // Broadcasts reach the list on the main looper, so callers read it after until or idle.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                tags.add(intent.getStringExtra(TaskOperation.EXTRA_TAG));
            }
        }, new IntentFilter(TaskOperation.ACTION_DONE));
        return tags;
    }

    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    public static void waitForDialog(String message) {
        until("a dialog saying " + message, () -> message.equals(dialogMessage()));
    }

    public static void clickDialogButton(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE; idling then runs
        // what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent waitForStartedActivity(Activity activity, Class<?> cls) {
        Intent[] found = new Intent[1];
        until(cls.getSimpleName() + " to start", () -> {
            // Each call consumes one intent, so intents for other classes passed over here are
            // gone for later calls.
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Requests waiting in the app's Volley queue. */
    public static int pendingRequests(Activity activity) {
        AtomicInteger count = new AtomicInteger();
        // A filter that counts and returns false visits every queued request without cancelling
        // any.
        MySingleton.getInstance(activity).getRequestQueue().cancelAll(request -> {
            count.incrementAndGet();
            return false;
        });
        return count.get();
    }

    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Puts a data file of the stand-in's in place of its own (see stubs/backend) until the run ends. */
    public static AutoCloseable backendData(String name, String json) throws IOException {
        Path file = BACKEND_WORK.resolve(name);
        Files.writeString(file, json);
        // The returned closer deletes the file, so try-with-resources restores the default data
        // when the block ends.
        return () -> Files.deleteIfExists(file);
    }

    /** The link of the last reset mail that the stand-in "sent" to this address. */
    public static String lastMailedLink(String email) throws IOException {
        List<String> lines = Files.readAllLines(BACKEND_WORK.resolve("mail.log"));
        String link = null;
        // Keeps the last match, so the newest mail wins, and no mail gives null. The line after
        // "To:" must start with "Link: ", which is cut off.
        for (int i = 0; i + 1 < lines.size(); i++) {
            if (lines.get(i).equals("To: " + email)) {
                link = lines.get(i + 1).substring("Link: ".length());
            }
        }
        return link;
    }
}
