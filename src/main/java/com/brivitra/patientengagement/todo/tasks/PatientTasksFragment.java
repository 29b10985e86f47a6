package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.adapter.ToDoHostListener;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.ReminderSchedule;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.ServiceResponses.DeleteTaskResponse;
import com.brivitra.patientengagement.todo.models.TodoConstants;

import java.lang.ref.WeakReference;

/**
 * Fragment that allows the user to interact with their patient-created tasks
 */
@SuppressWarnings("CPD-START")
public class PatientTasksFragment extends Fragment implements View.OnClickListener, Observer<PatientTasksViewModel.TaskListState>, TaskListAdapter.TaskActionListener, ToDoHostListener {

    /**
     * Hidden while loading and shown together with either the list or the empty message.
     */
    private View createButton;
    private TaskListAdapter taskAdapter;
    /**
     * Set by a delete or by a saved edit; onStop reports OK to the target fragment when it is true
     * and CANCEL otherwise.
     */
    private boolean taskChanged;

    //UI Elements
    private TextView emptyView;
    private View loadingView;
    private View recyclerViewContainer;

    /**
     * Held weakly so the fragment does not keep the host activity alive; onAttach sets it and
     * openTaskEditor checks it before use.
     */
    private WeakReference<IComponentHost> hostRef;
    private PatientTasksViewModel viewModel;

    /**
     * True between onCreateView and onDestroyView. showLoading and showList return early when it
     * is false, because the view fields still point at the destroyed layout and service callbacks
     * can arrive after it.
     */
    private boolean viewActive;

    /**
     * The PatientContext is stored in the arguments under the same key that getPatientContext
     * reads, so it survives re-creation of the fragment.
     */
    public static PatientTasksFragment newInstance(PatientContext context) {
        PatientTasksFragment fragment = new PatientTasksFragment();

        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", context);
        fragment.setArguments(args);

        return fragment;
    }

    //Shows the loading state view.
    private void showLoading() {
        if (!viewActive) {
            return;
        }
        recyclerViewContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        // The create button is hidden as well, so no new task can be started while a load is
        // running.
        createButton.setVisibility(View.GONE);
    }

    //Deletes a particular task.
    private void deleteTask(int pos, PatientCreatedTask task) {
        //Delete locally first
        //We will add back on a failure
        taskAdapter.removeTask(pos);
        // Set as soon as the row is removed, before the service has answered.
        taskChanged = true;
        // showList switches to the empty message when this was the last row.
        showList();

        //Call the service
        ToDoServiceProvider.getService().discontinuePatientCreatedTask(getPatientContext(), task)
                .setCompleteListener(new OnWebServiceCompleteListener<DeleteTaskResponse>() {
                    @Override
                    public void onWebServiceComplete(DeleteTaskResponse response) {
                        // A response that arrives but reports no success is handled the same way
                        // as a transport error.
                        if (response.isSuccess()) {
                            // The callback can run after the fragment is detached, when
                            // getActivity returns null, so the toast is skipped in that case.
                            if (getActivity() != null) {
                                ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_delete_success, Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            handleDeleteFailure();
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException wfe) {
                        handleDeleteFailure();
                    }
                })
                .run();
    }

    //Opens the editor for a particular task
    private void openTaskEditor(PatientCreatedTask task){
        // Hides this list from accessibility services while the editor covers it; onResume sets it
        // back to AUTO when the user returns.
        getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        Fragment frag = ToDoTaskDetailFragment.newInstance(getPatientContext(), task);
        // Making this fragment the target lets the editor call onHostResult here when it finishes.
        frag.setTargetFragment(this, 0);
        if (hostRef != null && hostRef.get() != null) {
            hostRef.get().launchComponentFragment(frag, NavigationType.DRILLDOWN);
        }
    }

    //Shows the list view after its content has been updated
    private void showList(){
        if(!viewActive){
            return;
        }

        loadingView.setVisibility(View.GONE);
        createButton.setVisibility(View.VISIBLE);

        if(taskAdapter.getItemCount() == 0){
            emptyView.setVisibility(View.VISIBLE);
            recyclerViewContainer.setVisibility(View.GONE);
        }else{
            recyclerViewContainer.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    //Grabs the current PatientContext from the fragment arguments.
    private @Nullable PatientContext getPatientContext(){
        // Returns null when the fragment was created without newInstance; onCreate and
        // onItemDelete check for that before loading or deleting.
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext")){
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    //Handler for a failed delete
    private void handleDeleteFailure(){
        if (getActivity() != null) {
            ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_delete_fail, Toast.LENGTH_LONG).show();
        }

        //Refresh the whole list.
        viewModel.getTaskList(getPatientContext());
    }

    ///TaskListAdapter.TaskActionListener
    @Override
    public void onItemClick(int position) {
        // getAdapterPosition in the view holder can give -1 for a row that is being removed;
        // getTask returns null then and the tap is ignored.
        PatientCreatedTask t = taskAdapter.getTask(position);
        if(t!= null) {
            // The editor receives the result of copy() instead of the adapter's own instance.
            openTaskEditor(t.copy());
        }
    }

    ///TaskListAdapter.TaskActionListener
    @Override
    public void onItemDelete(final int pos) {
        // The task is looked up now and kept in a final variable, so the dialog deletes the same
        // task whose title it shows.
        final PatientCreatedTask task = taskAdapter.getTask(pos);
        if (task == null || getPatientContext() == null) {
            return;
        }

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.wp_todo_patientcreatedtask_delete_title)
                .setMessage(getContext().getString(R.string.wp_todo_patientcreatedtask_delete_body, task.getTitle()))
                .setCancelable(true)
                .setPositiveButton(R.string.wp_todo_patientcreatedtask_delete_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive button has this listener; the negative button and
                        // cancelling just close the dialog.
                        if(i == DialogInterface.BUTTON_POSITIVE) {
                            deleteTask(pos, task);
                        }
                    }
                })
                .setNegativeButton(R.string.wp_todo_patientcreatedtask_delete_cancel, null)
                .show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null){
            // The title is set here and again in onResume, so it comes back when an editor shown
            // on top is closed.
            getActivity().setTitle(R.string.wp_todo_patientcreatedtasks);
        }
    }

    //Handles the fragment attach lifecycle event.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IComponentHost because openTaskEditor launches the editor
        // through it; any other host fails immediately here.
        if (!(context instanceof IComponentHost)) {
            throw new RuntimeException(context.toString()
                    + " must implement IComponentHost");
        }
        hostRef = new WeakReference<>((IComponentHost) context);
    }

    //////Observer
    @Override
    public void onChanged(PatientTasksViewModel.TaskListState taskListState) {
        // Delegates to onTaskListChanged so the same handling is also reachable as a public
        // method.
        onTaskListChanged(taskListState);
    }

    ///UI callbacks
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.wp_pct_create_button) {
            //Create a new task
            PatientCreatedTask t = new PatientCreatedTask(new ReminderSchedule());
            t.setRepetition(1);		//set the default repetition to 1.
            // The new task is not added to the list here; it appears only after the editor reports
            // OK and onHostResult reloads.
            openTaskEditor(t);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment, so it and its LiveData outlive re-creation of
        // the view.
        viewModel = ViewModelProviders.of(this).get(PatientTasksViewModel.class);
        if (getPatientContext() != null) {
            // The observer is registered only here; later getTaskList calls just start a new fetch
            // whose result reaches onChanged through this same LiveData. Without a PatientContext
            // nothing is loaded and the view stays in its loading state.
            viewModel.getTaskList(getPatientContext()).observe(this, this);
        }
        // Created in onCreate rather than onCreateView, so the loaded tasks stay in the adapter
        // when only the view is rebuilt.
        taskAdapter = new TaskListAdapter(this);
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.wp_pct_fragment, container, false);

        //Find UI elements
        recyclerViewContainer = v.findViewById(R.id.wp_pct_recycler_view_container);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.wp_pct_recycler_view);
        createButton = v.findViewById(R.id.wp_pct_create_button);
        loadingView = v.findViewById(R.id.wp_pct_loadingView);
        emptyView = (TextView)v.findViewById(R.id.wp_pct_emptyView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(taskAdapter);
        // Set before showList or showLoading are called below, since both do nothing while it is
        // false.
        viewActive = true;

        // Theme colours are applied only when the session context, its organization and its theme
        // are all present; otherwise the layout's own colours stay.
        if (ContextProvider.get().getContext() != null &&
                ContextProvider.get().getContext().getOrganization() != null &&
                ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
            v.setBackgroundColor(organization.getTheme().getBackgroundColor());
            emptyView.setTextColor(organization.getTheme().getTintColor());
        }


        //Show initial view based on whether or not we already have information
        if (taskAdapter.hasTasks()) {
            showList();
        }else {
            showLoading();
        }

        //Listen for the create button
        createButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the view fields as stale for showList and showLoading.
        viewActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_patientcreatedtasks);
            // Undoes the accessibility hiding set by openTaskEditor.
            getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    ///ToDoHostListener
    @Override
    public void onHostResult(TodoConstants.HostType hostType, TodoConstants.DialogResult res, Intent data) {
        // Only a saved edit of a patient-created task triggers a reload; a cancelled editor leaves
        // the list as it is.
        if (hostType == TodoConstants.HostType.PATIENT_CREATED_TASK && res == TodoConstants.DialogResult.OK) {
            showLoading();
            viewModel.getTaskList(getPatientContext());
            taskChanged = true;
        }
    }

    //Handles the response of the service request.
    public void onTaskListChanged(PatientTasksViewModel.TaskListState state) {
        if (state != null) {
            // A failed load shows a server error and leaves this screen by popping the back stack.
            if (state.isFailed()) {
                if (getActivity() != null) {
                    ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
                }
                getFragmentManager().popBackStack();
            } else {
                // The adapter keeps the state's own list, so later removeTask calls change that
                // same list.
                taskAdapter.setTasks(state.getTasks());
                showList();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Fragment f = getTargetFragment();
        if (f != null && f instanceof ToDoHostListener) {
            if (taskChanged) {
                ((ToDoHostListener) f).onHostResult(TodoConstants.HostType.PATIENT_CREATED_TASK, TodoConstants.DialogResult.OK, null);
            } else {
                ((ToDoHostListener) f).onHostResult(TodoConstants.HostType.PATIENT_CREATED_TASK, TodoConstants.DialogResult.CANCEL, null);
            }
        }
    }

}
