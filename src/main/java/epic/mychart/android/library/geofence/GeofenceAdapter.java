/*
 * Binds a caller-owned list of geofences to two-line rows: the request ID above, the fence type
 * and coordinates below. A tap on a row passes its fence to the click listener. The adapter holds
 * the list itself, so the caller changes it and then calls notifyDataSetChanged.
 */
package epic.mychart.android.library.geofence;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

/**
 * Lists geofences on the debug screen, one row each with its request ID and location.
 */
public class GeofenceAdapter extends RecyclerView.Adapter<GeofenceAdapter.GeofenceViewHolder>
{
    /**
     * Told when a row is tapped.
     */
    public interface OnGeofenceClickListener
    {
        void onGeofenceClick(MyChartGeofence myChartGeofence);
    }

    /**
     * Not copied: edits the caller makes to this list are what the next bind shows.
     */
    private final List<MyChartGeofence> fences;
    private OnGeofenceClickListener listener;

    /**
     * @param fences The list shown; changes to it show after notifyDataSetChanged.
     */
    public GeofenceAdapter(List<MyChartGeofence> fences)
    {
        this.fences = fences;
    }

    public void setOnGeofenceClickListener(OnGeofenceClickListener listener)
    {
        this.listener = listener;
    }

    @NonNull
    @Override
    public GeofenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // The platform two-line item layout supplies the text1 and text2 views the holder looks
        // up.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new GeofenceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GeofenceViewHolder holder, int position)
    {
        final MyChartGeofence fence = fences.get(position);
        holder.title.setText(fence.getRequestId());
        // For example a timed fence at 41.5 and -87.25 shows "TIMED  41.50000, -87.25000";
        // Locale.US keeps the decimal point a dot on every device.
        holder.subtitle.setText(String.format(Locale.US, "%s  %.5f, %.5f", fence.getFenceType().name(),
                fence.getLatitude(), fence.getLongitude()));
        // The listener field is read at tap time, so a listener set after binding still gets the
        // tap.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onGeofenceClick(fence);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // A null list shows as empty instead of failing.
        return fences == null ? 0 : fences.size();
    }

    static class GeofenceViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView subtitle;

        GeofenceViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);
        }
    }
}
