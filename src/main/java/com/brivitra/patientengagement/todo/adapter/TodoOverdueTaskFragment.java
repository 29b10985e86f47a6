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

/**
 * Fragment for displaying the detail view for Overdue Tasks
 */
public class TodoOverdueTaskFragment extends Fragment {

    /**
     * Set by onTasksLoaded, cleared by showLoading and view creation; refreshIfLoaded redraws only
     * while it is true.
     */
    private boolean dataLoaded = false;

    /**
     * What setAdapter received; attachedAdapter below is the copy in use, null before onAttach and
     * after onDetach.
     */
    private TodoAdapter adapter;

    private TodoAdapter attachedAdapter;

    private ToDoComponentHostFragment host;

    private GrowableRecyclerView recyclerView;

    // UI components
    private View loadingView;

    private View errorView;

    private View overdueContainer;

    private TextView emptyView;

    public static TodoOverdueTaskFragment newInstance(PatientContext context) {
        TodoOverdueTaskFragment fragment = new TodoOverdueTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoOverdueTaskFragment_PatientContext", context);
        fragment.setArguments(args);
        return fragment;
    }

    private void pushTasks(RecyclerView rv) {
        // Tolerates a null list as well as an empty one; neither reaches the host.
        List<TaskInstance> items = TodoDisplayHelper.getVisibleItems(rv);
        if (items != null && items.size() > 0) {
            host.setTaskGroups(items);
        }
    }

    private void refreshIfLoaded() {
        if (dataLoaded) {
            showList();
        }
    }

    private void loadFromRecycler() {
        pushTasks(recyclerView);
    }

    private void showList() {
        if (getActivity() != null) {
            getActivity().setTitle(getContext().getString(R.string.wp_todo_overdue_task_list_header));
        }
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        overdueContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // A null adapter or one still loading leaves the empty view showing; otherwise the shared
        // adapter is notified and the container shown.
        if (attachedAdapter == null || attachedAdapter.isLoading()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            attachedAdapter.notifyDataSetChanged();
            overdueContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        // Clearing dataLoaded first means the refreshIfLoaded call below does not hide the loading
        // view again.
        dataLoaded = false;
        loadingView.setVisibility(View.VISIBLE);
        overdueContainer.setVisibility(View.GONE);
        refreshIfLoaded();
    }

    public void setAdapter(TodoAdapter adapter) {
        this.adapter = adapter;
    }

    public void onTasksLoaded(BindOptions options) {
        dataLoaded = true;
        showList();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is looked up under TASK_HOST_TAG in this fragment's manager; without it
        // attaching throws.
        Fragment fragment = getFragmentManager().findFragmentByTag(ToDoTaskFragment.TASK_HOST_TAG);
        if (fragment != null && fragment instanceof ToDoComponentHostFragment) {
            host = (ToDoComponentHostFragment) fragment;
        } else {
            throw new IllegalArgumentException(this.toString() + " is missing " + ToDoComponentHostFragment.class.getName());
        }
        // Copies the adapter that moveToOverdue set before the commit.
        attachedAdapter = adapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Log the visible tasks again on the next layout pass
        overdueContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the main fragment's layout; the overdue container and list ids are bound in
        // onViewCreated.
        View root = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        errorView = root.findViewById(R.id.wp_error_view);
        root.setBackgroundColor(CompanionTheme.getBackgroundColor(CompanionTheme.getCurrentTimeOfDay()));
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachedAdapter = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu hides the parent's filter item while this list is on top.
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getContext().getString(R.string.wp_todo_overdue_task_list_header));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the setContentAccessible(false) from moveToOverdue and restores the main to-do
        // title on leaving.
        host.setContentAccessible(true);
        getActivity().setTitle(getString(R.string.wp_todo_title));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.wp_todo_loadingView);
        emptyView = view.findViewById(R.id.wp_todo_emptyView);
        overdueContainer = view.findViewById(R.id.wp_overdue_container);
        overdueContainer.bringToFront();
        recyclerView = view.findViewById(R.id.wp_todo_overdue_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(attachedAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // fall through for any scrolling state of the RecyclerView
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Only a scroll settling to idle pushes the visible tasks.
                        loadFromRecycler();
                    default:
                        break;
                }
            }
        });
        // Log the visible tasks once the container has been laid out
        overdueContainer.setTag(ToDoTaskFragment.ViewTag.LOG_TASK);
        // Pushes at most once per LOG_TASK request, and only while the container is visible.
        overdueContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (overdueContainer.getTag() == ToDoTaskFragment.ViewTag.LOG_TASK) {
                    if (overdueContainer.getVisibility() == View.VISIBLE) {
                        loadFromRecycler();
                    }
                    overdueContainer.setTag(ToDoTaskFragment.ViewTag.EMPTY);
                }

            }
        });
        // The list shows at once through onTasksLoaded, which ignores its argument and sets
        // dataLoaded itself.
        dataLoaded = false;
        refreshIfLoaded();
        onTasksLoaded(host.getTaskData());
    }
}
