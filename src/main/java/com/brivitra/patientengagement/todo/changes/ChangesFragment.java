/*
 * Shows the to-do change list inside a parent fragment that must implement ChangesHost. onCreate
 * builds the adapter with the patient context from the arguments and registers this fragment for
 * clicks. onCreateView inflates the list and its status views and fills them from
 * host.getChanges(); onResume refreshes the adapter from the host again. Load results arrive
 * through onSummaryLoaded or onSummaryError, which toggle the same status views. A click pushes a
 * detail fragment onto the parent's fragment manager and reports the change to the host.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.adapter.ToDoComponentHostFragment;
import com.brivitra.patientengagement.todo.adapter.ToDoDataFragment;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.ChangeRecord;
import com.brivitra.patientengagement.todo.models.ServiceResponses.ToDoChanges;

import java.util.List;

/**
 * A fragment which shows a set of ToDoChanges.
 */
public class ChangesFragment extends Fragment implements ChangesAdapter.ChangeClickListener,
        ToDoDataFragment.SummaryListener {
    //Views
    private RecyclerView recyclerView;
    /**
     * These views stay null until onCreateView runs, which is why every use below checks them
     * first.
     */
    private View loadingView;
    private View emptyView;
    private View errorView;

    //Support
    private ChangesAdapter adapter;
    /**
     * Assigned in onAttach, so it is set before onCreate and onCreateView use it.
     */
    private ChangesHost host;

    /**
     * Cached by updateChanges from the last non-null changes and false until then.
     */
    private boolean hasTodayChanges;

    //region host interface
    public interface ChangesHost {
        /**
         * May return null while data is pending; updateChanges treats null as the loading state.
         */
        ToDoChanges getChanges();
        void trackEvent(String changeDate, String changeId);
    }
    //endregion

    /**
     * Creates a new instance of ChangesFragment to display ToDoChanges.
     * @param context The patient context required by this fragment.
     * @return The new instance.
     */
    public static ChangesFragment newInstance(PatientContext context) {
        ChangesFragment fragment = new ChangesFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in getPatientContext.
        args.putParcelable("ToDo_PatientContext", context);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        // Stays null when there are no arguments or the key is absent, for example for a fragment
        // not built through newInstance.
        PatientContext context = null;
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            context = getArguments().getParcelable("ToDo_PatientContext");
        }
        return context;
    }

    /**
     * Updates the view with existing data.
     * @param changes The changes to display.
     */
    private void updateChanges(@Nullable ToDoChanges changes) {
        // Null changes mean data is still pending. Only the loading view is shown; the adapter and
        // the empty and error views are left as they were.
        if (changes == null) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            // The adapter gets the changes even when there are no records, so its information
            // header row still shows above the empty view.
            adapter.setChanges(getContext(), changes);
            if (emptyView != null) {
                // The empty view appears when the record list is null or has zero entries.
                if (changes.getChangeRecords() != null && changes.getChangeRecords().size() != 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            // Recomputed on every non-null update so that hasChangesToday follows the latest data.
            hasTodayChanges = containsTodayChange(changes.getChangeRecords());
        }
    }

    @Override
    public void onSummaryError(WebServiceFailedException ex) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        // If the context implements IComponentHost, it gets first chance to handle the failure.
        // The toast appears only when the context is not a host or returns false.
        if(!((getContext() instanceof IComponentHost) && ((IComponentHost) getContext()).handleWebServiceTaskFailed(ex))) {
            TodoDisplayHelper.showServerErrorToast(getActivity());
        }

    }

    @Override
    public void onSummaryLoaded(ToDoChanges data) {
        // Patient alerts are invalidated through the parent's context before the list is
        // refreshed. This step is skipped when there is no parent or the parent has no context.
        ToDoComponentHostFragment parent = (ToDoComponentHostFragment) getParentFragment();
        if (parent != null && parent.getContext() != null) {
            TodoDisplayHelper.invalidateAlertsForPatient(parent.getContext());
        }
        updateChanges(data);
    }

    /**
     * Adds a detail fragment to display the detail of the clicked change.
     * @param record the clicked change.
     */
    @Override
    public void onChangeClicked(ChangeRecord record) {
        ToDoComponentHostFragment parent = ((ToDoComponentHostFragment)getParentFragment());
        // The parent's content is marked not accessible before the detail is layered over it.
        parent.setContentAccessible(false);

        //Add a detail fragment to view the specific record and info
        Fragment fragment = ToDoChangeDetailHostFragment.newInstance(getPatientContext(), record, record.isViewedByUser());
        // add rather than replace keeps this fragment underneath, and the back-stack entry lets
        // Back remove the detail.
        parent.getFragmentManager().beginTransaction()
                .add(R.id.wp_component_frame, fragment)
                .addToBackStack(null)
                .commit();

        //Track this event
        host.trackEvent(record.getChangeDate(), record.getChangeId());
    }

    public boolean hasChangesToday() {
        return hasTodayChanges;
    }

    /**
     * Returns true at the first record whose instant is today. Null or empty lists give false.
     */
    public boolean containsTodayChange(List<ChangeRecord> changes) {
        if (changes != null && changes.size() != 0) {
            for (int i = 0; i < changes.size(); i++) {
                if (changes.get(i) instanceof ChangeRecord) {
                    if (DateUtil.isDateToday(changes.get(i).getChangeInstant())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //Lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // Fails at attach time if the parent fragment does not implement ChangesHost, because
        // getChanges and trackEvent are called through it.
        if (!(parent instanceof ChangesFragment.ChangesHost)){
            throw new IllegalArgumentException(parent.toString() + " must implement " + ChangesFragment.ChangesHost.class.getName());
        }
        host = (ChangesFragment.ChangesHost)getParentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // getContext is usable here because onCreate runs after onAttach.
        adapter = new ChangesAdapter(getContext(), getPatientContext());
        adapter.setChangeClickListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View toReturn = layoutInflater.inflate(R.layout.wp_todo_changes_fragment, parent, false);
        recyclerView = toReturn.findViewById(R.id.wp_todo_changes_recycler_view);
        loadingView = toReturn.findViewById(R.id.Loading_Container);
        errorView = toReturn.findViewById(R.id.wp_error_view);
        emptyView = toReturn.findViewById(R.id.wp_no_todo_changes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // If the host has no changes yet, the loading view stays up until onSummaryLoaded delivers
        // data.
        updateChanges(host.getChanges());
        return toReturn;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the adapter is refreshed here. The status views and hasTodayChanges keep what the
        // last updateChanges set.
        if (host.getChanges() != null){
            adapter.setChanges(getContext(), host.getChanges());
        }
    }
}
