package com.brivitra.patientengagement.todo.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.MedicationBucket;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TodoConstants;

import java.util.List;

/**
 * Hosts the fragments for Medication Data and Tasks.
 */
public class MedsBucketTaskHostFragment extends Fragment implements MedsBucketTaskFragment.MedsBucketHost {
  private MedsBucketRetainedFragment retainedFragment;
  private Intent resultIntent; // non-null if there are changes to the data that need to get passed up the chain

  public MedsBucketTaskHostFragment() {
    // Needed for FM operations to sync instances
  }

  /**
   * The bucket and the showFuture flag go into the arguments, and setupChildFragments reads them
   * back from there.
   */
  public static Fragment newInstance(PatientContext pc, MedicationBucket bucketData, boolean showFuture) {
    Fragment f = new MedsBucketTaskHostFragment();
    Bundle args = new Bundle();
    args.putParcelable("ToDo_PatientContext", pc);
    args.putParcelable("ToDo.tasks.MedsBucketTaskHostFragment.data", bucketData);
    args.putBoolean("ToDo.tasks.MedBucketTaskHostFragment.showFuture", showFuture);
    f.setArguments(args);
    return f;
  }

  /**
   * Reads back the bucket that onDataChanged put in a result intent; returns null when the extra
   * is absent.
   */
  public static MedicationBucket getDataFromIntent(Intent intent) {
    MedicationBucket ret = null;
    if (intent.hasExtra("ToDo.tasks.MedsBucketTaskHostFragment.data")) {
      ret = intent.getParcelableExtra("ToDo.tasks.MedsBucketTaskHostFragment.data");
    }

    return ret;
  }

  @Nullable
  private PatientContext getPatientContext() {
    return getArguments() != null && getArguments().containsKey("ToDo_PatientContext")
        ? (PatientContext) getArguments().getParcelable("ToDo_PatientContext")
        : null;

  }

  private void setupChildFragments() {
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction trans = fm.beginTransaction();

    // Determine if we need new fragments or if they need to be attached
    retainedFragment = (MedsBucketRetainedFragment) fm.findFragmentByTag(".todo.MedsBucketRetainedFragment");
    // Only a newly created retained fragment is loaded from the arguments. One found by tag keeps
    // the data it already holds, including changes made since it was created.
    if (retainedFragment == null) {
      retainedFragment = MedsBucketRetainedFragment.newInstance(getPatientContext());
      if (getArguments() != null) {
        MedicationBucket bucketData = getArguments().getParcelable("ToDo.tasks.MedsBucketTaskHostFragment.data");
        // The host's context is passed in because the new retained fragment is not yet attached
        // and has no context of its own.
        retainedFragment.loadData(bucketData, getContext());
      }
    }
    boolean showFuture = false;
    if (getArguments() != null) {
      showFuture = getArguments().getBoolean("ToDo.tasks.MedBucketTaskHostFragment.showFuture");
    }

    // The data is null here when there were no arguments or the bucket argument was missing.
    if (retainedFragment.getData() == null) {
      // No data to show: report the failure and close the activity
      ((IComponentHost) getActivity()).handleWebServiceTaskFailed(null);
      getActivity().finish();
    }

    // After recreation the existing task fragment is found by its tag; a new one is created only
    // when the lookup fails.
    MedsBucketTaskFragment taskFragment = (MedsBucketTaskFragment) fm.findFragmentByTag(MedsBucketTaskFragment.getFragmentTag());
    if (taskFragment == null) {
      taskFragment = MedsBucketTaskFragment.newInstance(getPatientContext(), showFuture);
    }

    // Add the new fragments to this fragment.
    if (!taskFragment.isAdded()) {
      // The task fragment goes into the container view, while the retained fragment below is added
      // by tag only, so it has no UI.
      trans.add(R.id.wp_todo_medbucket_details_fragment, taskFragment, MedsBucketTaskFragment.getFragmentTag());
    }
    if (!retainedFragment.isAdded()) {
      trans.add(retainedFragment, ".todo.MedsBucketRetainedFragment");
    }
    // The transaction is committed only when something was added. executePendingTransactions runs
    // it at once, so both children are added before onCreate returns.
    if (!trans.isEmpty()) {
      trans.commit();
      fm.executePendingTransactions();
    }
  }

  private void ensureRetainedFragment() {
    if (retainedFragment == null) {
      // When the field is empty, the retained fragment is looked up by tag in this fragment's
      // FragmentManager; if none is found, the field stays null.
      retainedFragment = (MedsBucketRetainedFragment) getFragmentManager().findFragmentByTag(".todo.MedsBucketRetainedFragment");
    }
  }

  @Override
  public MedicationBucket getData() {
    ensureRetainedFragment();
    // A null result here makes the task fragment's onCreateView return no view.
    return retainedFragment == null ? null : retainedFragment.getData();
  }

  @Override
  public void markViewed(List<TaskInstance> tasks) {
    retainedFragment.markViewed(tasks);

  }

  @Override
  public BindOptions getTaskList() {
    ensureRetainedFragment();
    return retainedFragment == null ? null : retainedFragment.getTaskList();
  }

  @Override
  public void onDataChanged() {
    // Each change builds a new intent holding the current bucket, replacing any intent from an
    // earlier change.
    resultIntent = new Intent();
    resultIntent.putExtra("ToDo.tasks.MedsBucketTaskHostFragment.data", getData());
  }



  @Override
  public void onActivityCreated(@Nullable Bundle savedState) {
    super.onActivityCreated(savedState);
    // The title is set here, once the activity has been created.
    getActivity().setTitle(R.string.wp_todo_medscoach_title);
  }

  @Override
  public void onCreate(@Nullable Bundle savedState) {
    super.onCreate(savedState);
    setupChildFragments();
    setHasOptionsMenu(true);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstance) {
    View ret = inflater.inflate(R.layout.wp_todo_medsbuckettaskhostfragment, container, false);
    View root = ret.findViewById(R.id.wp_root);
    // The organization's background color is applied only when the patient context, its
    // organization and its theme are all present; otherwise the layout's own background stays.
    if (getPatientContext() != null && getPatientContext().getOrganization() != null && getPatientContext().getOrganization().getTheme() != null) {
      root.setBackgroundColor(getPatientContext().getOrganization().getTheme().getBackgroundColor());
    }
    return ret;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Clearing the menu removes every item, including any added by the activity or by other
    // fragments.
    menu.clear();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Nothing is delivered when no change was reported. resultIntent is not cleared, so each later
    // stop sends it again.
    if (resultIntent != null) {
      Fragment fragParent = getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
      // The instanceof test also returns false for null.
      if (fragParent != null && fragParent instanceof  ToDoHostListener) {
        ((ToDoHostListener) fragParent).onHostResult(
            TodoConstants.HostType.MEDS_BUCKET_TASK_HOST,
            TodoConstants.DialogResult.OK,
            resultIntent);
      }
    }
  }
}
