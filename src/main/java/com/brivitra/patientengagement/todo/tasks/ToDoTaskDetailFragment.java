package com.brivitra.patientengagement.todo.tasks;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.adapter.ToDoHostListener;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.ReminderSchedule;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.models.TodoConstants;
import com.brivitra.patientengagement.todo.shared.TimePickerDialog;

/**
 * Creates or edits a task of the patient's own: its title, description, time of day and how
 * often it repeats. Saving sends the task to the server; the screen that opened this one hears
 * whether a task was saved when it closes.
 */
public class ToDoTaskDetailFragment extends Fragment implements View.OnClickListener,
        TimePickerDialog.TimePickerListener, RepetitionDialogFragment.RepetitionDialogListener {

    /**
     * The same key names the task in both the arguments and the saved state.
     */
    private static final String KEY_TASK = "ToDo.tasks.ToDoTaskDetailFragment.task";
    private static final String KEY_SAVED = "ToDo.tasks.ToDoTaskDetailFragment.saved";
    private static final String TAG_TIME_PICKER = "ToDo.tasks.ToDoTaskDetailFragment.TimePicker";
    private static final String TAG_REPETITION = "ToDo.tasks.ToDoTaskDetailFragment.Repetition";

    private PatientCreatedTask task;
    /**
     * saved is set only after a successful submit and survives recreation. saving blocks a second
     * submit while one runs and is not saved.
     */
    private boolean saved;
    private boolean saving;

    private EditText titleEdit;
    private EditText descriptionEdit;
    private TextView timeValue;
    private TextView repetitionValue;
    private Button saveButton;
    private View loadingView;

    /**
     * @param patientContext The patient's session information.
     * @param task The task to edit, or a new task with an empty schedule to create one.
     */
    public static Fragment newInstance(PatientContext patientContext, PatientCreatedTask task) {
        ToDoTaskDetailFragment fragment = new ToDoTaskDetailFragment();
        Bundle args = new Bundle();
        // getPatientContext reads this same literal key.
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putParcelable(KEY_TASK, task);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved task carries the user's edits, so it wins over the one in the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TASK)) {
            task = savedInstanceState.getParcelable(KEY_TASK);
            saved = savedInstanceState.getBoolean(KEY_SAVED);
        } else if (getArguments() != null) {
            task = getArguments().getParcelable(KEY_TASK);
        }
        // With no task given, editing starts on a new task with an empty schedule.
        if (task == null) {
            task = new PatientCreatedTask(new ReminderSchedule());
        }
        // Together with onPrepareOptionsMenu clearing the menu, this hides every options menu item
        // while this screen is shown.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wp_todo_task_detail_fragment, container, false);
        titleEdit = root.findViewById(R.id.wp_pct_detail_title);
        descriptionEdit = root.findViewById(R.id.wp_pct_detail_description);
        timeValue = root.findViewById(R.id.wp_pct_detail_time_value);
        repetitionValue = root.findViewById(R.id.wp_pct_detail_repetition_value);
        saveButton = root.findViewById(R.id.wp_pct_detail_save_button);
        loadingView = root.findViewById(R.id.wp_pct_detail_loading);

        // The text is set before the watchers are attached, so filling the fields does not write
        // back into the task.
        titleEdit.setText(task.getTitle());
        descriptionEdit.setText(task.getDescription());
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke lands in the task at once, so a save or a saved state always
                // sees the current text, and the save button follows whether the title is blank.
                task.setTitle(s.toString());
                updateSaveButton();
            }
        });
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                task.setDescription(s.toString());
            }
        });
        root.findViewById(R.id.wp_pct_detail_time_row).setOnClickListener(this);
        root.findViewById(R.id.wp_pct_detail_repetition_row).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        bindSchedule();
        updateSaveButton();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // A task without a server id has not been saved yet, so the screen is titled for
            // creating; otherwise it is titled for editing.
            getActivity().setTitle(StringUtils.isNullOrWhiteSpace(task.getTaskId())
                    ? R.string.wp_todo_patientcreatedtask_create_title : R.string.wp_todo_patientcreatedtask_edit);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_TASK, task);
        outState.putBoolean(KEY_SAVED, saved);
    }

    /**
     * Tells the screen that opened this one whether a task was saved.
     */
    @Override
    public void onStop() {
        super.onStop();
        // After a successful save, popping the back stack leads here with saved set to true, so
        // the target hears OK; any stop before that reports CANCEL.
        Fragment target = getTargetFragment();
        if (target instanceof ToDoHostListener) {
            ((ToDoHostListener) target).onHostResult(TodoConstants.HostType.PATIENT_CREATED_TASK,
                    saved ? TodoConstants.DialogResult.OK : TodoConstants.DialogResult.CANCEL, null);
        }
    }

    private void bindSchedule() {
        ReminderSchedule schedule = task.getSchedule();
        // The schedule keeps its due time as seconds since midnight, which is turned into a date
        // only for display.
        timeValue.setText(DateUtil.dateToString(requireContext(), TodoDisplayHelper.dateFromSecondsOfDay(schedule.getDueTimeInSeconds()),
                DateUtil.DateFormatType.TIME));
        repetitionValue.setText(TodoDisplayHelper.getRecurrenceText(requireContext(), task));
    }

    /**
     * A task needs a title to be saved, and only one save runs at a time.
     */
    private void updateSaveButton() {
        // A title of only spaces counts as blank and keeps the button disabled. The button is also
        // disabled while a save runs, and the loading view is shown then.
        saveButton.setEnabled(!saving && !StringUtils.isNullOrWhiteSpace(task.getTitle()));
        loadingView.setVisibility(saving ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wp_pct_detail_time_row) {
            // Seconds of day are split into hour and minute: 27000 gives hour 7 and minute (27000
            // % 3600) / 60 = 30.
            int seconds = task.getSchedule().getDueTimeInSeconds();
            // Shown on the child fragment manager, so after recreation the dialog finds this
            // fragment as its parent listener.
            TimePickerDialog.newInstance(seconds / 3600, (seconds % 3600) / 60, TimePickerDialog.Mode.All, null)
                    .setPositiveButtonText(getString(R.string.wp_generic_ok))
                    .setNegativeButtonText(getString(R.string.wp_todo_personalize_timepicker_cancel))
                    .setListener(this)
                    .show(getChildFragmentManager(), TAG_TIME_PICKER);
        } else if (v.getId() == R.id.wp_pct_detail_repetition_row) {
            RepetitionDialogFragment dialog = RepetitionDialogFragment.newInstance(task.getSchedule().getIntervalDays(), task.isOneTime());
            // The target fragment lets the repetition dialog call back onRepetitionSet or
            // onRepetitionCancelled here.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), TAG_REPETITION);
        } else if (v.getId() == R.id.wp_pct_detail_save_button) {
            saveTask();
        }
    }

    private void saveTask() {
        // Does nothing while a save runs, or when the arguments lack a patient context or a
        // patient.
        if (saving || getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        // saving is set and the button disabled before the request starts, so a second tap cannot
        // submit the task twice.
        saving = true;
        updateSaveButton();
        ToDoServiceProvider.getService().submitPatientCreatedTask(getPatientContext(), task)
                .setCompleteListener(new OnWebServiceCompleteListener<ServiceResponses.DeleteTaskResponse>() {
                    @Override
                    public void onWebServiceComplete(ServiceResponses.DeleteTaskResponse response) {
                        saving = false;
                        // On success the button is not enabled again; the screen leaves by popping
                        // the back stack.
                        if (response.isSuccess()) {
                            saved = true;
                            if (getFragmentManager() != null) {
                                getFragmentManager().popBackStack();
                            }
                        } else {
                            // A response that arrives but reports no success is handled the same
                            // way as a transport error.
                            onSaveFailed();
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        saving = false;
                        onSaveFailed();
                    }
                })
                .run();
    }

    private void onSaveFailed() {
        if (getActivity() != null) {
            ToastUtil.makeText(getActivity(), R.string.wp_todo_patientcreatedtask_save_failed, Toast.LENGTH_LONG).show();
        }
        // The answer may come after the view was destroyed, so the button is refreshed only while
        // the view exists.
        if (getView() != null) {
            updateSaveButton();
        }
    }

    @Override
    public void onTimeSelectionChanged(boolean timeClosed) {
        // Nothing to restore; the time row already shows the stored time.
    }

    @Override
    public boolean onTimeSelected(TimePickerDialog dialog, int hourOfDay, int minute) {
        // A negative value is refused, which keeps the time picker open.
        if (hourOfDay < 0 || minute < 0) {
            return false;
        }
        // The reverse of the split in onClick: hour 7 and minute 30 store 27000.
        task.getSchedule().setDueTimeInSeconds(hourOfDay * 3600 + minute * 60);
        // The task is updated even without a view; onCreateView calls bindSchedule when the view
        // is next built.
        if (getView() != null) {
            bindSchedule();
        }
        return true;
    }

    @Override
    public void onRepetitionSet(int repetition, boolean once) {
        // The interval goes on the task and the one-time flag on its schedule; bindSchedule then
        // redraws both rows.
        task.setRepetition(repetition);
        task.getSchedule().setOneTime(once);
        if (getView() != null) {
            bindSchedule();
        }
    }

    @Override
    public void onRepetitionCancelled(int repetition, boolean once) {
        // The stored repetition stays as it was.
    }
}
