/*
 * Debug screen that lists stored geofences in a RecyclerView. A floating button opens
 * AddGeofenceDebugFragment, and menu items check whether the device is inside a valid fence or
 * delete every fence. Changes to geofences go through the GeofenceListeners singleton, while the
 * rows come from GeofenceStore's fence list. The list is redrawn when the storage-complete
 * broadcast arrives, and the fragment listens for it only between onResume and onPause.
 * refreshList relies on the adapter and views that onViewCreated sets up.
 */
package epic.mychart.android.library.geofence;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import epic.mychart.android.library.R;

public class AllGeofencesDebugFragment extends Fragment implements AddGeofenceDebugFragment.OnGeofenceAddedListener
{
    /**
     * Created in onViewCreated; refreshList dereferences it, so it must not run before the view
     * exists.
     */
    private GeofenceAdapter adapter;
    private GeofenceListeners geofenceManager;
    private Views views;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        geofenceManager = GeofenceListeners.getInstance(getContext());
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.wp_geo_fragment_all_debug, container, false);
        // Only the holder is created here; its widget fields stay null until bindViews runs in
        // onViewCreated.
        views = new Views();
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getViews().bindViews(view);

        // Tells RecyclerView that adapter changes never change its own size, so it can skip
        // re-measuring itself.
        views.recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        views.recyclerView.setLayoutManager(layoutManager);

        // The adapter is given the store's list once; later refreshes rebind from this same object
        // rather than asking the store again.
        adapter = new GeofenceAdapter(GeofenceStore.getInstance().getFenceList());
        views.recyclerView.setAdapter(adapter);

        adapter.setOnGeofenceClickListener(new GeofenceAdapter.OnGeofenceClickListener()
        {
            @Override
            public void onGeofenceClick(MyChartGeofence myChartGeofence)
            {
                // Tapping a row passes only the fence's request id to the manager, which decides
                // what selection does.
                geofenceManager.handleGeofenceSelected(getActivity(), myChartGeofence.getRequestId());
            }
        });

        views.actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AddGeofenceDebugFragment addDialog = new AddGeofenceDebugFragment();
                // The fragment registers itself so the dialog's result comes back through
                // onGeofenceAdded.
                addDialog.setOnGeofenceAddedListener(AllGeofencesDebugFragment.this);
                addDialog.show(getActivity().getSupportFragmentManager(), "AddGeofenceDebugFragment");
            }
        });

        // Run once here so the empty state matches the initial list before any broadcast arrives.
        refreshList();
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog)
    {
        // Required override. Nothing needs to be done here.
    }

    /**
     * Adding is handed entirely to the manager; this method does not refresh the list itself.
     */
    @Override
    public void onGeofenceAdded(DialogFragment dialog, MyChartGeofence geofence)
    {
        geofenceManager.addGeofence(getActivity(), geofence);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.wp_action_inside_fence_check)
        {
            boolean insideFence = geofenceManager.isInsideValidGeofence(getContext());

            if (insideFence)
            {
                Toast.makeText(getContext(), "You are inside a valid Geofence", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(getContext(), "You are not inside a valid Geofence", Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.wp_action_delete_all)
        {
            // Deletion runs only from the Yes button; No has an empty handler, and the dialog
            // closes either way.
            AlertDialog newDialog = new AlertDialog.Builder(getActivity())
            .setMessage("Really?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    geofenceManager.deleteAllGeofences(getActivity());
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            })
            .create();
            newDialog.show();
            // Returning true marks the delete item as handled, so it is not passed on to super.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void refreshList()
    {
        // notifyDataSetChanged rebinds every row from the adapter's current data; it does not read
        // GeofenceStore again.
        adapter.notifyDataSetChanged();

        if (adapter.getItemCount() > 0)
        {
            // INVISIBLE hides the empty-state view but keeps its layout space, unlike GONE.
            getViews().emptyState.setVisibility(View.INVISIBLE);
        }
        else
        {
            getViews().emptyState.setVisibility(View.VISIBLE);
        }

        // Makes the activity rebuild its options menu after the list changes.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so each resume registers the receiver exactly
        // once.
        getActivity().registerReceiver(storageReceiver,
                new IntentFilter("epic.mychart.android.library.geofence.STORAGE_ACTION_COMPLETE"));
    }

    /**
     * Set up when the fragment is built, before onResume can register it; each matching broadcast
     * redraws the list.
     */
    private BroadcastReceiver storageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshList();
        }
    };

    @Override
    public void onPause()
    {
        // Unregistering here stops refreshList from running while the fragment is paused; without
        // the matching registration in onResume this call would throw IllegalArgumentException.
        getActivity().unregisterReceiver(storageReceiver);
        super.onPause();
    }

    private Views getViews() {return views;}
    /**
     * Holds the widgets found by bindViews, so the lookups by id happen once per view creation.
     */
    static class Views
    {
        ViewGroup container;
        RecyclerView recyclerView;
        ViewGroup emptyState;
        FloatingActionButton actionButton;

        public void bindViews(View v)
        {
            container = (ViewGroup) v.findViewById(R.id.wp_fragment_all_geofences_container);
            emptyState = (ViewGroup) v.findViewById(R.id.wp_fragment_all_geofences_emptyState);
            recyclerView = (RecyclerView) v.findViewById(R.id.wp_fragment_all_geofences_geofenceRecyclerView);
            actionButton = (FloatingActionButton) v.findViewById(R.id.wp_fragment_all_geofences_actionButton);
        }
    }
}
