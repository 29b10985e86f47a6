package com.brivitra.patientengagement.todo.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.CompanionTheme;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.shared.GrowableRecyclerView;

import java.lang.ref.WeakReference;
import java.util.List;

public class ToDoTaskFragment extends Fragment implements TodoMenuPopup.MenuListener,
        TodoAdapter.AdapterActions, TodoAdapter.ChangeListener {

    /**
     * Tag values for listContainer: LOG_TASK asks the global layout listener to push the visible
     * tasks to the host once, after which the listener resets the tag to EMPTY. Tags are compared
     * with ==, which works because each enum constant is a single instance.
     */
    public enum ViewTag {
        EMPTY(0),
        LOG_TASK(1);

        private final int value;

        private ViewTag(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    static final String TASK_HOST_TAG = "ToDo.tasks.ToDoHostFragment";
    static final String FUTURE_TASK_TAG = "ToDo.tasks.ToDoFutureTaskFragment";
    private static final String OVERDUE_TASK_TAG = "ToDo.tasks.ToDoFutureTaskFragment";

    /**
     * Parent fragment set in onAttach; refreshViews, isFinished and most callbacks use it without
     * a null check, so they rely on onAttach having run.
     */
    private ToDoComponentHostFragment host;
    /**
     * Activity host held weakly; showLoadError checks both the reference and its referent before
     * calling it.
     */
    private WeakReference<IComponentHost> hostRef;
    /**
     * Detail fragments last pushed by moveToFuture and moveToOverdue; while one is added,
     * setTaskData either forwards data to it or pops it.
     */
    private ToDoFutureTaskFragment futureFragment;
    private TodoOverdueTaskFragment overdueFragment;

    private GrowableRecyclerView recyclerView;

    // UI components
    private View loadingView;
    private View errorView;
    private View listContainer;
    private View overdueContainer;
    private View futureContainer;
    private TextView emptyView;
    /**
     * Last popup built by showFilterMenu, kept so refreshIfReady and onDetach can dismiss it while
     * it is showing.
     */
    private TodoMenuPopup menuPopup;
    private MenuItem filterItem;
    /**
     * The three animations are released in onDestroyView.
     */
    private GifView headerAnimation;
    private GifView featureAnimation;
    private GifView footerAnimation;
    private ImageView footerImage;

    /**
     * All three adapters share one data source, are created in onAttach and nulled in onDetach;
     * only adapter is bound to this fragment's list, the other two go to the detail fragments.
     */
    private TodoAdapter adapter;
    private TodoAdapter overdueAdapter;
    private TodoAdapter futureAdapter;

    /**
     * hasPendingRefresh turns true when setTaskData delivers data and false on showRefreshing or
     * view creation; it gates refreshIfReady and the filter menu item. attached is true only from
     * the end of onViewCreated until onDestroyView.
     */
    private boolean hasPendingRefresh = false;
    private boolean attached = false;

    @SuppressWarnings("WeakerAccess")
    public static ToDoTaskFragment newInstance(PatientContext context) {
        // The context goes under the same key that getPatientContext reads back.
        ToDoTaskFragment fragment = new ToDoTaskFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoFragment_PatientContext", context);
        fragment.setArguments(args);
        return fragment;
    }

    private void pushTasks(RecyclerView rv) {
        List<TaskInstance> items = TodoDisplayHelper.getVisibleItems(rv);
        if (items.size() > 0) {
            host.setTaskGroups(items);
        }
    }

    private void applyFilterState(boolean showFinished) {
        // Acts only when the requested state differs from isFinished(). E.g. isFinished() false
        // and the checkbox now checked gives true != false, so all three adapters start showing
        // completed tasks, the host's loading state becomes true and the views redraw; the current
        // state again does nothing.
        if (isFinished() != showFinished) {
            adapter.setCompletedVisible(showFinished);
            overdueAdapter.setCompletedVisible(showFinished);
            futureAdapter.setCompletedVisible(showFinished);
            host.setLoadingState(showFinished);
            refreshViews();
        }
    }

    @Nullable
    private PatientContext getPatientContext() {
        // Null when the arguments are missing or lack the key; showFilterMenu checks for null,
        // while the adapter constructors receive the value as is.
        if (getArguments() == null || !getArguments().containsKey("ToDoFragment_PatientContext")) {
            return null;
        }
        return getArguments().getParcelable("ToDoFragment_PatientContext");
    }

    /**
     * Acts only after setTaskData has set hasPendingRefresh. While the host is refreshing, an
     * open filter popup is closed and auto-refresh is turned off.
     */
    private void refreshIfReady() {
        if (hasPendingRefresh) {
            refreshViews();
            if (host.isRefreshing()) {
                if (menuPopup != null && menuPopup.isShowing()) {
                    menuPopup.dismiss();
                }
                host.setAutoRefresh(false);
            }
        }
    }

    private void showFilterMenu() {
        // Nothing happens while the host is refreshing. Auto-refresh is turned on here and turned
        // off again by onDismiss when the popup closes.
        if (!host.isRefreshing()) {
            host.setAutoRefresh(true);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            boolean showManageReminders = false;
            boolean showCreateTask =  false;
            // Both entries stay false without an organization, and Create Task is offered only
            // when Manage Reminders is, since showManageReminders is one of its conditions.
            if (getPatientContext() != null && getPatientContext().getOrganization() != null) {
                if (getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.MYC3_PERSONALIZATION)
                        && TodoDisplayHelper.canPersonalizeAssignedTaskTime(getPatientContext())
                        && hasOverdueTasks()) {
                    showManageReminders = true;
                }
                if(getPatientContext().getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_CREATED_TASK) &&
                        TodoDisplayHelper.canActOnAssignedTasks(getPatientContext())
                        && !getPatientContext().isPatientProxy() && showManageReminders) {
                    showCreateTask = true;
                }

            }
            menuPopup = TodoMenuPopup.create(inflater, getView() instanceof ViewGroup ? (ViewGroup) getView() : null, this, showManageReminders, showCreateTask);
            // The anchor falls back from the filter menu item's view to the action bar's custom
            // view, then to this fragment's root.
            View anchor = getActivity().findViewById(R.id.wp_menu_todo_filter);
            if (anchor == null) {
                anchor = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
            }
            if (anchor == null) {
                anchor = getView();
            }
            final View target = anchor;
            // Showing is posted to the anchor's message queue, so it runs after the current
            // menu-item handling has returned.
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    menuPopup.show(target);
                }
            });
        }
    }

    private void loadFromRecycler() {
        pushTasks(recyclerView);
    }

    private boolean hasOverdueTasks() {
        // True when no host is set; otherwise the host's isTimeZoneCurrent result decides, and
        // that gates the Manage Reminders entry.
        if (host == null) {
            return true;
        } else {
            return host.isTimeZoneCurrent();
        }
    }

    private void refreshViews() {
        if (host.getFragmentManager() != null) {
            List<Fragment> visibleTabs = host.getFragmentManager().getFragments();
            // Only update the title when the host is the topmost fragment
            if (visibleTabs.indexOf(host) == visibleTabs.size() - 1) {
                getActivity().setTitle(getString(R.string.wp_todo_title));
            }
        }

        // Every state view is hidden first so that exactly one of emptyView or listContainer ends
        // up visible: the empty view while the main adapter is still loading, otherwise the list
        // after all three adapters are told their data changed.
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        listContainer.setVisibility(View.GONE);
        overdueContainer.setVisibility(View.GONE);
        futureContainer.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        if (adapter.isLoading()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            adapter.notifyDataSetChanged();
            overdueAdapter.notifyDataSetChanged();
            futureAdapter.notifyDataSetChanged();
            listContainer.setVisibility(View.VISIBLE);
        }

        if (getActivity() != null) {
            // Invalidating reruns onCreateOptionsMenu, which can now show the filter item because
            // hasPendingRefresh may have become true.
            getActivity().invalidateOptionsMenu();
        }
        // Refreshes the main adapter's data and requests a visible-task push on the next layout
        // pass.
        onTasksChanged();
        host.updateTaskAddState();
    }

    public void setTaskData(BindOptions options) {
        // Ignore results that arrive while the view isn't created
        if (options == null || !attached) {
            return;
        }
        // Set before refreshViews so its options-menu pass can show the filter item; every adapter
        // then gets the same options.
        hasPendingRefresh = true;
        adapter.setDataSource(options);
        overdueAdapter.setDataSource(options);
        futureAdapter.setDataSource(options);

        // An open detail fragment whose count has dropped to zero is closed by popping the
        // parent's back stack, e.g. a future count of 0 while the future list shows returns to
        // this list; otherwise the detail fragment redraws from its shared adapter, already
        // updated above.
        if (futureFragment != null && futureFragment.isAdded()) {
            if (options.getFutureCount() == 0) {
                getParentFragment().getFragmentManager().popBackStack();
            } else {
                futureFragment.onTasksLoaded(options);
            }
        }
        if (overdueFragment != null && overdueFragment.isAdded()) {
            if (options.getOverdueCount() == 0) {
                getParentFragment().getFragmentManager().popBackStack();
            } else {
                overdueFragment.onTasksLoaded(options);
            }
        }
        // The main adapter's filter follows options.hasAlternateFilter().
        if (!options.hasAlternateFilter()) {
            adapter.showDefaultFilter();
        } else {
            adapter.showAlternateFilter();
        }
        refreshViews();
    }

    public void openDeepLink(String taskId, String taskInstant) {
        // Only removes the matching task instance from the main adapter.
        adapter.removeTask(taskId, taskInstant);
    }

    @Override
    public void onFinishedChanged(boolean isChecked) {
        applyFilterState(isChecked);
    }

    @Override
    public boolean isFinished() {
        // The popup uses this as its checkbox's initial state, and applyFilterState compares the
        // requested state against it.
        return host.hasPendingUpdates();
    }

    @Override
    public void onTasksChanged() {
        // Guarded because onDetach nulls the adapters; listContainer is used unchecked, so this
        // needs a created view.
        if (adapter != null) {
            adapter.refreshData();
        }
        // Log the visible tasks again on the next layout pass
        listContainer.setTag(ViewTag.LOG_TASK);
    }

    @Override
    public void setRefreshEnabled(boolean isEnabled) {
        // moveToFuture and moveToOverdue turn host content off the same way.
        host.setContentAccessible(isEnabled);
    }

    @Override
    public void onManageReminders() {
        host.openSettings();
    }

    public void setAddTaskEnabled(boolean visible) {
        // Does nothing until onCreateOptionsMenu has stored filterItem.
        if (filterItem != null) {
            filterItem.setVisible(visible);
        }
    }

    @Override
    public void onCreateTask() {
        host.openTaskDetail();
    }

    public void setActive(boolean footerState) {
        // Ignored without a view. True shows and plays the header feature and footer animations
        // for the current time of day; false only hides them, leaving the header base animation as
        // it is.
        if (!attached) {
            return;
        }
        if (footerState) {
            footerAnimation.setVisibility(View.VISIBLE);
            footerAnimation.playGifResource(CompanionTheme.getFooterFeatureAnimationRes(CompanionTheme.getCurrentTimeOfDay()), -1);
            featureAnimation.setVisibility(View.VISIBLE);
            featureAnimation.playGifResource(CompanionTheme.getHeaderFeatureAnimationRes(CompanionTheme.getCurrentTimeOfDay()), -1);
        } else {
            footerAnimation.setVisibility(View.GONE);
            featureAnimation.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss() {
        host.setAutoRefresh(false);
    }

    @Override
    public void moveToFuture() {
        // Disables host content and pushes the future list over wp_component_frame with a back
        // stack entry, so back returns here; the adapter is handed over before the commit.
        host.setContentAccessible(false);
        futureFragment = ToDoFutureTaskFragment.newInstance(getPatientContext());
        futureFragment.setPendingAdapter(futureAdapter);
        getParentFragment().getFragmentManager().beginTransaction()
                .add(R.id.wp_component_frame, futureFragment, FUTURE_TASK_TAG).addToBackStack(null).commit();
    }

    @Override
    public void moveToOverdue() {
        host.setContentAccessible(false);
        overdueFragment = TodoOverdueTaskFragment.newInstance(getPatientContext());
        overdueFragment.setAdapter(overdueAdapter);
        getParentFragment().getFragmentManager().beginTransaction()
                .add(R.id.wp_component_frame, overdueFragment, OVERDUE_TASK_TAG).addToBackStack(null).commit();
    }

    @Override
    public int getFutureIndex() {
        // Both return the count held by the matching detail adapter.
        return futureAdapter.getFutureCount();
    }

    @Override
    public int getOverdueIndex() {
        return overdueAdapter.getOverdueCount();
    }

    public void showLoadError() {
        // Null checks let this run with or without a view. The component host is told of the
        // failure with a null argument, then only the error view stays visible among those touched
        // here.
        if (hostRef != null && hostRef.get() != null) {
            hostRef.get().handleWebServiceTaskFailed(null);
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (listContainer != null) {
            listContainer.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        // Unlike showLoadError this needs a created view. While the adapter is loading the empty
        // view is hidden, otherwise the list is.
        loadingView.setVisibility(View.VISIBLE);
        if (adapter.isLoading()) {
            emptyView.setVisibility(View.GONE);
        } else {
            listContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Dropping the pending refresh makes later refreshIfReady calls wait for the next
     * setTaskData, so the call at the end does not redraw.
     */
    public void showRefreshing() {
        hasPendingRefresh = false;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (listContainer != null) {
            listContainer.setVisibility(View.GONE);
        }
        // The detail fragments show loading too, so every open list waits for the next
        // setTaskData.
        if (futureFragment != null) {
            futureFragment.showLoadingState();
        }
        if (overdueFragment != null) {
            overdueFragment.showLoading();
        }
        refreshIfReady();
    }

    public boolean canAddTasks() {
        // False before onAttach or after onDetach; otherwise whether the main adapter holds data.
        if (adapter == null) {
            return false;
        } else {
            return adapter.hasData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            hostRef = new WeakReference<>((IComponentHost) context);
            adapter = new TodoAdapter(hostRef.get(), this, getPatientContext(), false, false, false, false, true);
            adapter.setChangeListener(this);
            adapter.setActionListener(this);
            overdueAdapter = new TodoAdapter(hostRef.get(),this, getPatientContext(), true, true, false, true, false);
            overdueAdapter.setChangeListener(this);
            overdueAdapter.setActionListener(this);
            futureAdapter = new TodoAdapter(hostRef.get(), this, getPatientContext(), true, false, true, true, false);
            futureAdapter.setChangeListener(this);
            futureAdapter.setActionListener(this);
        } else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
        Fragment fragment = getParentFragment();
        if (fragment instanceof ToDoComponentHostFragment) {
            host = (ToDoComponentHostFragment) fragment;
        } else {
            throw new IllegalArgumentException(fragment.toString() + " must implement " + ToDoComponentHostFragment.class.getName());
        }
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Log the visible tasks again on the next layout pass
        listContainer.setTag(ViewTag.LOG_TASK);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating only when the item is missing keeps repeated calls from adding duplicates. The
        // item shows only after data has arrived and when the host shows the tasks tab.
        if (menu.findItem(R.id.wp_menu_todo_filter) == null) {
            inflater.inflate(R.menu.wp_todo_filter, menu);
        }
        filterItem = menu.findItem(R.id.wp_menu_todo_filter);
        if (hasPendingRefresh && host.shouldShowTasksTab()) {
            filterItem.setVisible(true);
            filterItem.setEnabled(true);
        } else {
            filterItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_todo_task_fragment, container, false);
        errorView = root.findViewById(R.id.wp_error_view);
        root.setBackgroundColor(CompanionTheme.getBackgroundColor(CompanionTheme.getCurrentTimeOfDay()));

        // Views other than errorView are bound later, in onViewCreated.
        if (TodoDisplayHelper.canViewAssignedTasks(getPatientContext())) {
            setHasOptionsMenu(true);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared first so that setTaskData and setActive ignore calls once the views
        // are gone.
        attached = false;
        if (headerAnimation != null) {
            headerAnimation.release();
        }
        if (featureAnimation != null) {
            featureAnimation.release();
        }
        if (footerAnimation != null) {
            footerAnimation.release();
        }
        System.runFinalization();
        System.gc();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        adapter = null;
        overdueAdapter = null;
        futureAdapter = null;
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
            if (host != null) {
                host.setAutoRefresh(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The filter item opens the popup and consumes the event.
        if (item.getItemId() == R.id.wp_menu_todo_filter) {
            showFilterMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        getActivity().setTitle(getString(R.string.wp_todo_title));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Themed resources follow CompanionTheme.getCurrentTimeOfDay() at creation time. Only the
        // header base animation starts here; the feature and footer animations wait for setActive.
        headerAnimation = view.findViewById(R.id.headerBaseAnimation);
        headerAnimation.preloadGifResources(new int[]{CompanionTheme.getHeaderBaseAnimationRes(CompanionTheme.getCurrentTimeOfDay())});
        headerAnimation.playGifResource(CompanionTheme.getHeaderBaseAnimationRes(CompanionTheme.getCurrentTimeOfDay()), -1);
        featureAnimation = view.findViewById(R.id.headerFeatureAnimation);
        featureAnimation.preloadGifResources(new int[]{CompanionTheme.getHeaderFeatureAnimationRes(CompanionTheme.getCurrentTimeOfDay())});
        footerAnimation = view.findViewById(R.id.footerFeatureAnimation);
        footerAnimation.preloadGifResources(new int[]{CompanionTheme.getFooterFeatureAnimationRes(CompanionTheme.getCurrentTimeOfDay())});
        footerAnimation.alignBottom = true;
        footerImage = view.findViewById(R.id.footerImage);
        // Resource id 0 means no footer drawable, so the image keeps whatever the layout gives it.
        if (CompanionTheme.getFooterDrawableRes(CompanionTheme.getCurrentTimeOfDay()) != 0) {
            footerImage.setImageDrawable(getContext().getDrawable(CompanionTheme.getFooterDrawableRes(CompanionTheme.getCurrentTimeOfDay())));
        }
        loadingView = view.findViewById(R.id.wp_todo_loadingView);
        emptyView = view.findViewById(R.id.wp_todo_emptyView);
        emptyView.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
        listContainer = view.findViewById(R.id.wp_todo_recycler_container);
        listContainer.bringToFront();
        futureContainer = view.findViewById(R.id.wp_future_container);
        overdueContainer = view.findViewById(R.id.wp_overdue_container);
        recyclerView = view.findViewById(R.id.wp_todo_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Binds the main adapter, already created in onAttach.
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a scroll settling to idle pushes the visible tasks; dragging and settling
                // do nothing.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // fall through for any scrolling state of the RecyclerView
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        loadFromRecycler();
                    default:
                        break;
                }
            }
        });
        // Log the visible tasks once the list container has been laid out
        listContainer.setTag(ViewTag.LOG_TASK);
        // Runs on every layout pass but pushes at most once per LOG_TASK request, and only while
        // the list is visible.
        listContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (listContainer.getTag() == ViewTag.LOG_TASK) {
                    if (listContainer.getVisibility() == View.VISIBLE) {
                        loadFromRecycler();
                    }
                    listContainer.setTag(ViewTag.EMPTY);
                }

            }
        });

        // attached becomes true only after every view field is set, because setTaskData and
        // refreshViews use them. With hasPendingRefresh cleared, refreshIfReady does nothing until
        // data arrives.
        hasPendingRefresh = false;
        attached = true;
        refreshIfReady();
        // Data is requested last, after attached is true, so setTaskData accepts a result
        // delivered during or after this call.
        host.getTaskData();
    }
}
