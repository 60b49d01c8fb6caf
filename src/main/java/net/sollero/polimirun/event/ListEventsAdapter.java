package net.sollero.polimirun.event;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.sollero.polimirun.R;
import net.sollero.polimirun.model.EventModel;
import net.sollero.polimirun.web.NAServerManager;

/**
 * Binds the EventModel list it is given by reference. It shares that list with ListEventsActivity,
 * which must notify this adapter after changing it.
 */
class ListEventsAdapter extends RecyclerView.Adapter<ListEventsAdapter.ViewHolder> {
    private List<EventModel> mDataset;

    /**
     * Values of the "icon" field of each event. ListEventsActivity uses the pin badge when the
     * field is missing.
     */
    public static final int ICON_BADGE_STOPWATCH = 0;
    public static final int ICON_BADGE_PIN = 1;
    public static final int ICON_BADGE_CALENDAR = 2;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class ViewHolder extends RecyclerView.ViewHolder {
        Context context;
        LinearLayout card;
        ImageView event_icon_badge;
        TextView event_name;
        TextView event_subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            card = itemView.findViewById(R.id.card);
            event_icon_badge = itemView.findViewById(R.id.event_icon_badge);
            event_name = itemView.findViewById(R.id.event_name);
            event_subtitle = itemView.findViewById(R.id.event_subtitle);
        }
    }

    ListEventsAdapter(List<EventModel> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your data set at this position
        // - replace the contents of the view with that element
        holder.event_name.setText(mDataset.get(position).getName());
        holder.event_subtitle.setText(mDataset.get(position).getSubtitle());

        // Only the stopwatch and pin codes set an image here. Any other code leaves the badge as
        // the layout has it.
        switch (mDataset.get(position).getIconBadge()) {
            case ICON_BADGE_STOPWATCH: {
                holder.event_icon_badge.setImageResource(R.drawable.ic_icon_stopwatch);
                break;
            }
            case ICON_BADGE_PIN: {
                holder.event_icon_badge.setImageResource(R.drawable.ic_icon_pin);
                break;
            }
        }

        // Holders are not recycled. The click listener below captures this position for the row.
        holder.setIsRecyclable(false);
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(holder.context, EventDetailActivity.class);
                // The intent is passed along with the event id without being started here;
                // NAEventUserDetail receives both.
                NAServerManager.NAEventUserDetail(holder.context, mDataset.get(position).getId(), intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
