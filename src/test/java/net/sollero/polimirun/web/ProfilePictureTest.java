package net.sollero.polimirun.web;

import static net.sollero.polimirun.TestSupport.until;
import static net.sollero.polimirun.TestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sollero.polimirun.AppTestCase;
import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.TestSupport;
import net.sollero.polimirun.setting.SettingsGeneralActivity;
import net.sollero.polimirun.setting.setting_user.SettingsUserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePictureTest extends AppTestCase {

    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void uploadStoresThePictureAndBroadcastsTheNewThumb() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TestSupport.logIn(c, "anna.rossi@example.com", "Corsa2024");
        List<Intent> got = new ArrayList<>();
        c.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(MyApplication.ACTION_UPDATE_THUMB_IMAGE));
        SettingsUserActivity profile = Robolectric.buildActivity(SettingsUserActivity.class).setup().get();

        NAServerManager.NAUploadProfilePicture(profile, picture(), null, null);
        until("the new thumb", () -> !got.isEmpty());
        assertEquals("update_image_thumb", got.get(0).getStringExtra("action"));
        String thumb = MyApplication.getPreferenceParam(c, "image_thumb");
        assertTrue(thumb, thumb.startsWith("https://api.tracking-service.example/avatars/"));
        try (InputStream in = new URL(thumb).openStream()) {
            Bitmap stored = BitmapFactory.decodeStream(in);
            assertEquals(40, stored.getWidth());
            assertEquals(30, stored.getHeight());
        }
    }

    @Test
    public void aRefusedUploadShowsTheServerMessage() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TestSupport.startBackend();
        MyApplication.setUserID(c, 1);
        MyApplication.setToken(c, "not.a.jwt");
        SettingsGeneralActivity settings = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        NAServerManager.NAUploadProfilePicture(settings, picture(), null, null);
        waitForDialog("Your session is not valid.");
    }
}
