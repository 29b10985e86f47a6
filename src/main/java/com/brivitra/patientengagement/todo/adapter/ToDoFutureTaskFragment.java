package com.brivitra.patientengagement.todo.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.CompanionTheme;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.shared.GrowableRecyclerView;

import java.util.List;

/** Displays a list of future tasks */
public class ToDoFutureTaskFragment extends Fragment {

    /**
     * Set by onTasksLoaded and cleared by showLoadingState and onViewCreated; refreshIfNeeded
     * redraws only while it is true.
     */
    private boolean needsRefresh = false;
    private GrowableRecyclerView recyclerView;
    private View loadingView;
    private TextView emptyView;
    private View errorView;
    private View futureContainer;
    private ToDoComponentHostFragment host;
    private TodoAdapter adapter;
    /**
     * Held until onAttach copies it into adapter, so it must be set before attaching; onDetach
     * clears adapter but not this field, so a later attach reuses it.
     */
    private TodoAdapter pendingAdapter;

    public static ToDoFutureTaskFragment newInstance(PatientContext patientContext) {
        ToDoFutureTaskFragment frag = new ToDoFutureTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoFutureTaskFragment_PatientContext", patientContext);
        frag.setArguments(args);
        return frag;
    }

    //region RecyclerView reporting logic
    private void reportViewedTasks(RecyclerView recyclerView) {
        // Forwards only a non-empty list of visible task instances to the host.
        List<TaskInstance> tasks = TodoDisplayHelper.getVisibleItems(recyclerView);
        if (tasks != null && tasks.size() > 0) {
            host.setTaskGroups(tasks);
        }
    }

    private void refreshIfNeeded() {
        if (needsRefresh)
            updateViews();
    }

    private void reportVisibleTasks() {
        reportViewedTasks(this.recyclerView);
    }
    //endregion RecyclerView reporting logic

    //region fragment state changes
    private void updateViews() {
        if (getActivity() != null) {
            this.getActivity().setTitle(this.getContext().getString(R.string.wp_todo_future_task_list_header));
        }
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        futureContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        // With no adapter the empty view is shown; while the adapter is loading the loading view
        // is shown.
        if (adapter == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else if (adapter.isLoading()) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            // Makes the list rebind from the adapter's current data before it becomes visible.
            adapter.notifyDataSetChanged();
            futureContainer.setVisibility(View.VISIBLE);
        }
    }

    /** Sets the loading state of the fragment. */
    public void showLoadingState() {
        // needsRefresh is cleared first, so the refreshIfNeeded call below does not redraw, and
        // the loading view set here stays on screen.
        needsRefresh = false;
        loadingView.setVisibility(View.VISIBLE);
        futureContainer.setVisibility(View.GONE);
        refreshIfNeeded();
    }

    public void setPendingAdapter(TodoAdapter adapter2) {
        pendingAdapter = adapter2;
    }

    /** Notifies the component that tasks have been loaded. */
    public void onTasksLoaded(BindOptions taskList) {
        // Redraws from the adapter's own state.
        needsRefresh = true;
        updateViews();
    }
    //endregion fragment state changes

    //region fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host fragment is found by tag in the fragment manager; attaching without it throws
        // IllegalArgumentException.
        Fragment f = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
        if (f != null && f instanceof ToDoComponentHostFragment) {
            this.host = (ToDoComponentHostFragment) f;
            this.adapter = pendingAdapter;
        } else {
            throw new IllegalArgumentException(this.toString()
                    + " is missing " + ToDoComponentHostFragment.class.getName());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-arms the LOG_TASK tag so that the next layout pass reports the visible tasks again.
        this.futureContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        this.errorView = view.findViewById(R.id.wp_error_view);
        // The background color follows the theme's current time of day, picked once when the view
        // is created.
        view.setBackgroundColor(CompanionTheme.getBackgroundColor(CompanionTheme.getCurrentTimeOfDay()));
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.adapter = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu hides every options item while this list is shown.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getActivity().setTitle(this.getContext().getString(R.string.wp_todo_future_task_list_header));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Gives the host's content back to accessibility and restores the main to-do title when
        // this list stops.
        this.host.setContentAccessible(true);
        this.getActivity().setTitle(getString(R.string.wp_todo_title));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.loadingView = view.findViewById(R.id.wp_todo_loadingView);
        this.emptyView = (TextView) view.findViewById(R.id.wp_todo_emptyView);
        this.futureContainer = view.findViewById(R.id.wp_future_container);
        this.futureContainer.bringToFront();

        this.recyclerView = (GrowableRecyclerView) view.findViewById(R.id.wp_todo_future_recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(this.adapter);
        // Reports only once the list has settled into the idle state, not during drags or flings.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    return;

                reportVisibleTasks();
            }
        });

        this.futureContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
        this.futureContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The tag check is a reference comparison; after one pass the tag becomes EMPTY,
                // so later layouts do not report until the tag is set to LOG_TASK again.
                if (futureContainer.getTag() == ToDoTaskFragment.ViewTag.LOG_TASK) {
                    if (futureContainer.getVisibility() == View.VISIBLE)
                        reportVisibleTasks();
                    futureContainer.setTag(ToDoTaskFragment.ViewTag.EMPTY);
                }
            }
        });

        this.needsRefresh = false;

        refreshIfNeeded();
        // Update if we just finished loading the fragment.
        this.onTasksLoaded(this.host.getTaskData());
    }
    //endregion fragment lifecycle
}
