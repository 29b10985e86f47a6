/*
 * Shows the notification group slots in a RecyclerView through a ScheduleAdapter, switching
 * between a loading view, the list and a message for empty, no-access or failed states. The parent
 * fragment must supply the data source and the time-picker host, and both are handed to the
 * adapter. The parent drives updates: full list refreshes, single-slot rebinds by slot number, and
 * rebinds of the adapter's last row with typed payloads for alert and time-zone changes.
 * isViewReady, true from onViewCreated to onDestroyView, gates the full refreshes, while the other
 * update calls need the adapter made in onCreateView.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.reminders.NotificationGroupsDataFragment.NotificationGroupsDataSource;
import com.brivitra.patientengagement.todo.shared.TimePickerDialog;

public class NotificationGroupsDisplayFragment extends Fragment {

    /**
     * Implemented by the parent fragment and passed to the adapter as its time-change listener.
     */
    interface NotificationGroupsHostListener {
        /**
         * Opens a time picker with the given params.
         */
        void showTimePicker(int hour, int minute, TimePickerDialog.TimePickerListener listener);
    }

    /**
     * Bound in onViewCreated together with the other views below; null before then.
     */
    private View loadingView;
    private View contentContainer;
    private RecyclerView recyclerView;
    /**
     * Made in onCreateView, so every update method that reaches the adapter needs the view to have
     * been created first.
     */
    private ScheduleAdapter adapter;
    private TextView emptyView;

    /**
     * Parent fragment used as data source, set in onAttach; loadState and the slots are read from
     * it.
     */
    private NotificationGroupsDataSource dataCallback;
    private NotificationGroupsHostListener hostListener;
    private boolean isViewReady;
    /**
     * Whether the patient may view the assigned task list; it picks the empty-list message.
     */
    private boolean hasAccess;

    public NotificationGroupsDisplayFragment() {
        hasAccess = false;
        isViewReady = false;
    }

    /**
     * Creates a new instance of NotificationGroupsDisplayFragment.
     *
     * @param patientContext A {@link PatientContext}, passed in as arguments.
     * @return A new instance of NotificationGroupsDisplayFragment, containing {@code patientContext}
     * passed in as arguments.
     */
    public static NotificationGroupsDisplayFragment newInstance(PatientContext patientContext) {
        NotificationGroupsDisplayFragment fragment = new NotificationGroupsDisplayFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Shows only the loading view; needs the views bound in onViewCreated.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void updateEmptyState() {
        // Before onViewCreated has bound the views, this does nothing.
        if (loadingView == null) return;
        loadingView.setVisibility(View.GONE);

        // loadState 1 with no slots shows the empty message worded by hasAccess, 1 with slots
        // shows the list, and any other value shows the unable-to-load message; for example, a
        // loaded but empty list for a patient without access shows the no-access text.
        if (dataCallback.getLoadState() == 1) {
            if (dataCallback.getSlots() == null || dataCallback.getSlots().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.GONE);

                if (hasAccess) {
                    emptyView.setText(R.string.wp_todo_manage_notification_groups_empty);
                } else {
                    emptyView.setText(R.string.wp_todo_manage_notification_groups_no_access);
                }
            } else {
                contentContainer.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        } else {  //Error or loading
            contentContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);
        }
    }

    private void loadAccessState() {
        // Computed once per view creation in onCreateView, before the adapter is made.
        hasAccess = TodoDisplayHelper.canViewAssignedTaskList(getPatientContext());
    }


    public void refreshList() {
        // Ignored while no view exists; otherwise every row is rebound and the visible state is
        // re-evaluated.
        if (!isViewReady) return;


        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    public void refreshItem(String reminderNumber) {
        // A negative index means no row holds that slot, and nothing is rebound.
        int index = adapter.findPositionForSlot(reminderNumber);
        if (index >= 0) {
            adapter.notifyItemChanged(index);
        }
    }

    public void onSettingChanged(boolean isAlertingOnTimeZoneDiff) {
        // The settings row is the adapter's last position; the payload carries the new alert value
        // to the adapter's partial bind.
        int lastPosition = adapter.getLastPosition();
        if (lastPosition >= 0) {
            ScheduleAdapter.Payload payload = adapter.createPayload(ScheduleAdapter.PayloadType.AlertWhenTimeZoneDifferDidChange, isAlertingOnTimeZoneDiff);
            adapter.notifyItemChanged(lastPosition, payload);
        }
    }

    public void updateState() {
        if (!isViewReady) return;

        updateEmptyState();
    }

    public void onItemUpdated(String reminderNumber) {
         refreshItem(reminderNumber);
    }

    public void setListLoaded(boolean isLoadSuccessful) {
        // Writes the load-success flag into the adapter's alertWhenTimeZoneDiffers field;
        // onViewCreated passes loadState == 1.
        adapter.alertWhenTimeZoneDiffers = isLoadSuccessful;
    }

    public void refreshSettings() {
        // Rebinds the last row in full, with no payload.
        int lastItem = adapter.getLastPosition();
        if (lastItem >= 0) {
            adapter.notifyItemChanged(lastItem);
        }
    }

    public void onTimeZoneChanged(String localTimeZoneTitle) {
        int lastItem = adapter.getLastPosition();
        if (lastItem >= 0) {
            // Carries the new time-zone title in a NotificationTimeZoneDidChange payload.
            ScheduleAdapter.Payload payload = adapter.createPayload(ScheduleAdapter.PayloadType.NotificationTimeZoneDidChange, localTimeZoneTitle);
            adapter.notifyItemChanged(lastItem, payload);
        }
    }

    public void refreshTimeZone() {
        int lastItem = adapter.getLastPosition();
        if (lastItem >= 0) {
            // Sends a NotificationTimeZoneIsChanging payload with no value.
            ScheduleAdapter.Payload payload = adapter.createPayload(ScheduleAdapter.PayloadType.NotificationTimeZoneIsChanging, null);
            adapter.notifyItemChanged(lastItem, payload);
        }
    }

    public void refreshAllItems() {
        // Rebinds each position the adapter lists as a schedule index.
        for (int i : adapter.getScheduleIndices()) {
            adapter.notifyItemChanged(i);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        /*
         * Verify that the parent fragment implements the data source interface
         *
         */
        Fragment parentFragment = getParentFragment();
        // The parent must implement both NotificationGroupsDataSource and
        // NotificationGroupsHostListener; if either is missing, attaching throws
        // IllegalArgumentException.
        if (parentFragment instanceof NotificationGroupsDataSource) {
            dataCallback = (NotificationGroupsDataSource) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " + NotificationGroupsDataSource.class.getName());
        }
        /*
         * Verify that the parent fragment implements the host callback interface
         *
         */
        if (parentFragment instanceof NotificationGroupsDisplayFragment.NotificationGroupsHostListener) {
            hostListener = (NotificationGroupsDisplayFragment.NotificationGroupsHostListener) parentFragment;
        } else {
            throw new IllegalArgumentException(parentFragment.toString() + " must implement " + NotificationGroupsDisplayFragment.NotificationGroupsHostListener.class.getName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_cpn_manage_reminders_fragment, container, false);

        // The organization theme background is applied only when context, organization and theme
        // are all present.
        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            view.setBackgroundColor(ContextProvider.get().getContext().getOrganization().getTheme().getBackgroundColor());
        }

        loadAccessState();

        // A new adapter is made on each view creation and wired to the parent's data source and
        // host listener; it is attached to the list in onViewCreated.
        adapter = new ScheduleAdapter(getPatientContext(), this);
        adapter.setDataSource(dataCallback);
        adapter.setTimeChangeListener(hostListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, refreshList and updateState are ignored until a new view is created.
        isViewReady = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.wp_notificationgroups_loading);
        emptyView = (TextView) view.findViewById(R.id.wp_notificationgroups_emptyView);
        contentContainer = view.findViewById(R.id.wp_notificationGroupsContainer);
        recyclerView = (RecyclerView) view.findViewById(R.id.wp_notificationgroups_list);

        if (ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
            recyclerView.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Set before the state is chosen, so later refreshes from the parent are no longer
        // ignored.
        isViewReady = true;
        // loadState 0 means the load is still running, so the spinner shows; otherwise the
        // finished result is applied at once, since the load may have ended while there was no
        // view.
        if (dataCallback.getLoadState() == 0) {
            showLoading();
        } else {
            setListLoaded(dataCallback.getLoadState() == 1);
            updateEmptyState();
        }

    }


}
