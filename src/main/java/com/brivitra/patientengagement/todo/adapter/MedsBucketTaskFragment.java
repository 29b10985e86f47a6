package com.brivitra.patientengagement.todo.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.CompanionTheme;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.MedicationBucket;
import com.brivitra.patientengagement.todo.models.TaskInstance;

import java.util.List;

/**
 * Displays the list of medication tasks in a Medication Reminder bucket
 */
public class MedsBucketTaskFragment extends Fragment implements TodoAdapter.ChangeListener {

  /**
   * Argument key for the showFuture flag passed to the adapter.
   */
  private static final String BUNDLE_KEY_SHOW_FUTURE = "ToDo.tasks.MedsBucketTaskFragment.showFuture";

  private MedsBucketHost host;
  private TodoAdapter adapter;
  private RecyclerView recyclerView;
  private BottomButton markAllButton;

  public MedsBucketTaskFragment() {
    // Empty constructor for instantiating in FMs
  }

  public static MedsBucketTaskFragment newInstance(PatientContext pc, boolean showFuture) {
    MedsBucketTaskFragment m = new MedsBucketTaskFragment();
    Bundle args = new Bundle();
    args.putParcelable("ToDo_PatientContext", pc);
    args.putBoolean(BUNDLE_KEY_SHOW_FUTURE, showFuture);
    m.setArguments(args);
    return m;
  }

  public static String getFragmentTag() {
    return "ToDo.tasks.MedsBucketTaskFragment";
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Fragment parentFragment = getParentFragment();
    // The parent fragment must implement MedsBucketHost, or attaching fails with a
    // ClassCastException.
    if (!(parentFragment instanceof  MedsBucketHost)) {
      throw new ClassCastException(parentFragment.toString() + " must implement " +
        MedsBucketHost.class.getName());
    }

    host = (MedsBucketHost) parentFragment;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstance) {
    View ret = inflater.inflate(R.layout.wp_todo_medsbuckettask_fragment, container, false);
    ret.setBackgroundColor(CompanionTheme.getBackgroundColor(CompanionTheme.getCurrentTimeOfDay()));
    // With no host data or task list this returns null, so no view is shown.
    if (host == null || host.getData() == null || host.getTaskList() == null) {
      return null;
    }
    bindHeader(ret);

    setupRecycler(ret);

    return ret;
  }

  /**
   * Head of screen shows the bucket name and date.
   * @param root View root
   */
  private void bindHeader(View root) {
    TextView name = root.findViewById(R.id.wp_meds_bucket_name);
    TextView date = root.findViewById(R.id.wp_meds_bucket_date);

    String bucketName = TodoDisplayHelper.getReminderGroupName(host.getData().getBucket(), getContext());
    String title = getString(R.string.wp_todo_medscoach_medication_title, bucketName);
    String dateString = DateUtil.dateToString(getContext(), host.getData().getDate(), DateUtil.DateFormatType.DATE);
    String subtitle = getString(R.string.wp_todo_medscoach_medication_subtitle_date, dateString);

    name.setText(title);
    date.setText(subtitle);

    name.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
    date.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));

  }

  /**
   * The button only shows when updateMarkAllButton finds actionable incomplete tasks.
   */
  private View.OnClickListener markAllListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      adapter.completeMarItems();
    }
  };

  /**
   * Mark the tasks that are visible as viewed
   * @param recycler RecyclerView displaying the Tasks in this fragment
   */
  private void markVisibleTasksViewed(RecyclerView recycler) {
    // A null or empty list of visible tasks sends nothing.
    List<TaskInstance> visibleTasks = TodoDisplayHelper.getVisibleItems(recycler);
    if (visibleTasks != null && visibleTasks.size() > 0) {
      host.markViewed(visibleTasks);
    }
  }

  /**
   * Set up the task list and attach the data to it.
   * @param root View root
   */
  private void setupRecycler(View root) {
    recyclerView = root.findViewById(R.id.wp_meds_bucket_recyclerview);

    // Set up recycler
    LinearLayoutManager manager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(manager);
    boolean showFuture = false;
    if (getArguments() != null) {
      showFuture = getArguments().getBoolean(BUNDLE_KEY_SHOW_FUTURE);
    }
    adapter = new TodoAdapter(
      null,
      this,
      getPatientContext(),
      true,
      host.getData().isPast(),
      showFuture,
      false,
      false);
    // Routes adapter changes to onTasksChanged, which updates the host's data and the button.
    adapter.setChangeListener(this);

    adapter.setDataSource(host.getTaskList());
    recyclerView.setAdapter(adapter);

    markAllButton = root.findViewById(R.id.wp_meds_bucket_markallastaken_button);
    markAllButton.setOnClickListener(markAllListener);
    markAllButton.setRecyclerView(recyclerView);

    // Watch for scroll change
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recycler, int newState) {
        super.onScrollStateChanged(recycler, newState);
        // Get items visible on screen when stop scrolling
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
          return;
        }

        markVisibleTasksViewed(recyclerView);
      }
    });

    // The tag holds the visibility seen at the last layout. It starts as not visible,
    // so the first layout while visible marks the items on screen as viewed.
    recyclerView.setTag(View.INVISIBLE);

    // Mark the items on screen as viewed whenever the list has become visible since the last layout
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // If the list is not visible, or was already visible at the last layout, just record the
        // state. Only a change from hidden to visible marks items, so repeated layouts while
        // visible send nothing.
        if (recyclerView.getVisibility() != View.VISIBLE ||
          (Integer) recyclerView.getTag() == View.VISIBLE)
        {
          recyclerView.setTag(recyclerView.getVisibility());
          return;
        }

        markVisibleTasksViewed(recyclerView);
        recyclerView.setTag(recyclerView.getVisibility());
      }
    };
    recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

    // This schedules a layout. Because the tag starts as INVISIBLE, that first layout marks the
    // tasks on screen.
    recyclerView.setVisibility(View.VISIBLE); // To trigger global layout listener
    updateMarkAllButton();
  }

  @Nullable
  private PatientContext getPatientContext() {
    return getArguments() != null && getArguments().containsKey("ToDo_PatientContext")
      ? (PatientContext) getArguments().getParcelable("ToDo_PatientContext")
      : null;
  }

  /**
   * The button starts hidden each time. It shows only when the patient can act on assigned tasks,
   * the bucket is actionable and not finished, and at least one actionable task is incomplete. The
   * label uses countIncomplete(true), not the actionable count that decides visibility.
   */
  private void updateMarkAllButton() {
    markAllButton.setVisibility(View.GONE);
    if (TodoDisplayHelper.canActOnAssignedTasks(getPatientContext())) {
      // hide the button if does not have rights or data is not actionable, has no actionable tasks, or is marked finished
      if (host == null || host.getData() == null || !host.getData().isActionable() || host.getData().isFinished()) {
        return;
      }

      int numActionableTasks = host.getData().countActionableIncomplete();
      if (numActionableTasks > 0) {
        int numRemainingTasks = host.getData().countIncomplete(true);
        // Button text shows the number of **remaining** actionable tasks
        markAllButton.setText(getString(R.string.wp_todo_medscoach_marknumtaken_button, String.valueOf(numRemainingTasks)));
        markAllButton.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onTasksChanged() {
    // The host is told only when it has data; the button is refreshed either way.
    if (host.getData() != null) {
      host.onDataChanged();
    }
    updateMarkAllButton();
  }

  // Implemented by the parent fragment
   interface MedsBucketHost {
    MedicationBucket getData();
    void onDataChanged();
    BindOptions getTaskList();
    void markViewed(List<TaskInstance> tasks);
  }
}
