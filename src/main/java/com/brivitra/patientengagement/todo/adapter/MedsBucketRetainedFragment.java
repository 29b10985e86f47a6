/*
 * Keeps one medication bucket, and the BindOptions list built from it, in a fragment with no view
 * that is retained when the activity is recreated. newInstance puts the patient context in the
 * arguments bundle. loadData must run before getData returns anything: it loads the bucket's tasks
 * and groups into the list, adds at most one date header, and then builds the display items.
 * markViewed reports tasks to the to-do service as viewed, at most once per task for the life of
 * this instance.
 */
package com.brivitra.patientengagement.todo.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.MedicationBucket;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.models.TaskActionRequest;
import com.brivitra.patientengagement.todo.models.TaskInstance;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Retained nonUI fragment that holds the data of a medication bucket and its task list.
 */
public class MedsBucketRetainedFragment extends Fragment {

  private MedicationBucket bucketData;
  private BindOptions taskList;
  /**
   * Tasks already reported as viewed, matched by TaskInstance equals and hashCode. The set is held
   * only in memory, so it lasts only as long as this retained instance.
   */
  private HashSet<TaskInstance> markedTasks = new HashSet<>();

  public MedsBucketRetainedFragment() {
    // No-args constructor required for fragments
  }

  public static MedsBucketRetainedFragment newInstance(PatientContext pc) {
    MedsBucketRetainedFragment f = new MedsBucketRetainedFragment();
    Bundle args = new Bundle();
    args.putParcelable("ToDo_PatientContext", pc);
    f.setArguments(args);
    return f;
  }

  private PatientContext getPatientContext() {
    // Returns null when there are no arguments or the patient context key is absent.
    return getArguments() != null && getArguments().containsKey("ToDo_PatientContext")
        ? (PatientContext) getArguments().getParcelable("ToDo_PatientContext")
        : null;

  }

  public BindOptions getTaskList() {
    // The list is created lazily, so this method never returns null, even before loadData has run.
    if (taskList == null) {
      taskList = new BindOptions();
    }
    return taskList;
  }

  @Override
  public void onCreate(@Nullable Bundle savedState) {
    super.onCreate(savedState);
    // Retaining the instance keeps bucketData, taskList and markedTasks across activity
    // recreation.
    setRetainInstance(true);
  }

  public void loadData(MedicationBucket data, Context context) {
    bucketData = data;

    // data must be non-null, because its tasks and groups are read here; the other load inputs are
    // passed as null.
    getTaskList().load(getPatientContext(), null, null, null, null, bucketData.getTasks(), bucketData.getGroups(), null);

    // Header with the date of the first task or group
    if (bucketData.getTasks().size() >= 1) {
      // The header takes the first task's due date as both its key and its content.
      Date date = bucketData.getTasks().get(0).getDueDate();
      getTaskList().addDateHeader(date, DateHeaderItem.create(date, context.getString(R.string.wp_todo_medscoach_footer_warning)));
    } else if (bucketData.getGroups().size() >= 1) {
      // Groups are used only when there are no tasks; if there are no groups either, no header is
      // added.
      Date date = bucketData.getGroups().get(0).getDate();
      getTaskList().addDateHeader(date, DateHeaderItem.create(date, context.getString(R.string.wp_todo_medscoach_footer_warning)));
    }
    // The display items are built after the header is added, so the header is part of them.
    getTaskList().buildDisplayItems(context, getPatientContext());
  }

  /**
   * Mark the given tasks as viewed if they haven't already been viewed.
   *
   * @param tasks tasks to mark as viewed
   */
  public void markViewed(List<TaskInstance> tasks) {
    // Without a patient nothing is sent and nothing is recorded, so a later call can still report
    // these tasks.
    if (getPatientContext() == null || getPatientContext().getPatient() == null) {
      return;
    }

    List<TaskActionRequest> requests = new ArrayList<>();
    for (TaskInstance task : tasks) {
      if (!markedTasks.contains(task)) {
        // A task is recorded as marked before the request is sent, so a failed call does not cause
        // that task to be sent again.
        markedTasks.add(task);
        requests.add(new TaskActionRequest(task, TaskActionRequest.ActionType.TASK_INSTANCE_VIEWED));
      }
    }

    // Covers empty input as well as input where every task was already marked.
    if (requests.size() < 1) {
      return; // All tasks have been marked already, nothing to do
    }

    // A single batched request is sent for the new tasks; the completion and error listeners both
    // ignore the result.
    ToDoServiceProvider.getService()
        .logTaskInstances(getPatientContext(), requests)
        .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.DeleteTaskResponse>() {
          @Override
          public void onWebServiceComplete(ServiceResponses.DeleteTaskResponse deleteResponse) {
            // nothing to do
          }
        }).setErrorListener(new OnWebServiceErrorListener() {
      @Override
      public void onWebServiceError(WebServiceFailedException exception) {
        // nothing to do
      }
    }).run();
  }

  /**
   * Null until loadData has run.
   */
  public MedicationBucket getData() {
    return bucketData;
  }
}
