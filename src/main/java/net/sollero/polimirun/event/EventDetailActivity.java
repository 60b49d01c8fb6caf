/*
 * Shows one event from the values passed in the launching intent's extras: a main image fetched by
 * ImageDownloaderTask, an optional advertising image loaded with Glide, and the name, subtitle and
 * description texts. onCreate copies the extras into fields, which onClick later uses. The start
 * button forwards the event id, name and sport to MainActivity and closes this screen, and a tap
 * on the advertising image opens its link in a browser.
 */
package net.sollero.polimirun.event;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import net.sollero.polimirun.R;
import net.sollero.polimirun.main.MainActivity;
import net.sollero.polimirun.view.TitleBarActivity;
import net.sollero.polimirun.web.ImageDownloaderTask;

public class EventDetailActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Kept as fields because onClick forwards them; getInt yields 0 when a key is absent.
     */
    private int mEventId, mEventSport;
    private String mEventName, mEventAdvLink = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        //nascondo alcuni bottoni della parte del titolo
        findViewById(R.id.bt_profile).setVisibility(View.GONE);
        findViewById(R.id.bt_activities).setVisibility(View.GONE);
        findViewById(R.id.bt_exit).setVisibility(View.GONE);
        findViewById(R.id.bt_settings).setVisibility(View.GONE);
        findViewById(R.id.bt_settings).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        // Without extras the layout keeps its default texts and images, and no listener is set on
        // the start button or the advertising image.
        if (bundle == null)
            return;

        mEventId = bundle.getInt("event_id");
        mEventName = bundle.getString("event_name");
        String eventSubtitle = bundle.getString("event_subtitle");
        // Only the description gets a default, an empty string; the subtitle and image URL may be
        // null.
        String eventDetailText = bundle.getString("event_detail_text", "");
        String eventImg = bundle.getString("event_img");
        mEventSport = bundle.getInt("event_sport");

        String eventAdv = null;

        if (bundle.containsKey("event_adv")) {
            eventAdv = bundle.getString("event_adv");
        }

        if (bundle.containsKey("event_adv_link"))
            mEventAdvLink = bundle.getString("event_adv_link");

        //caricamento img evento
        ImageView ivEventImg = findViewById(R.id.event_detail_img);

        new ImageDownloaderTask(ivEventImg).execute(eventImg);

        ImageView ivEventAdv = findViewById(R.id.event_detail_adv);
        // The advertising image is shown only for a non-empty URL, and the disk cache is off, so
        // Glide does not reuse a stored copy from disk.
        if (eventAdv != null && !eventAdv.isEmpty()) {
            ivEventAdv.setVisibility(View.VISIBLE);

            Glide
                .with(this)
                .load(eventAdv)
                .fitCenter()
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(new DrawableImageViewTarget(ivEventAdv));

            // The image is clickable only when a non-empty link exists as well.
            if (mEventAdvLink != null && !mEventAdvLink.isEmpty())
                ivEventAdv.setOnClickListener(this);
        } else
            ivEventAdv.setVisibility(View.GONE);

        //gestione testuale del page event_detail
        TextView tvEventName = findViewById(R.id.event_name);
        TextView tvEventSubtitle = findViewById(R.id.event_subtitle);
        TextView tvEventDescription = findViewById(R.id.event_description);
        Button btStartEvent = findViewById(R.id.bt_start_event);

        tvEventName.setText(mEventName);
        tvEventSubtitle.setText(eventSubtitle);
        tvEventDescription.setText(eventDetailText);

        btStartEvent.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_start_event: {
                Intent intent = new Intent(this, MainActivity.class);

                // The explicit MainActivity class still picks the target; on API 23 and later the
                // action only travels with the intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                }

                Bundle bundle = new Bundle();
                bundle.putInt("event_id", mEventId);
                bundle.putString("event_name", mEventName);
                bundle.putInt("event_sport", mEventSport);

                intent.putExtras(bundle);
                startActivity(intent);
                // finish removes this screen, so Back from MainActivity does not return here.
                finish();
                break;
            }
            case R.id.bt_settings: {
                TitleBarActivity.openSetting(v);
                break;
            }
            case R.id.event_detail_adv: {
                if (mEventAdvLink == null)
                    return;

                if (!mEventAdvLink.startsWith("http://") && !mEventAdvLink.startsWith("https://"))
                    mEventAdvLink = "https://" + mEventAdvLink;

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mEventAdvLink));
                startActivity(i);
                break;
            }
        }
    }
}
