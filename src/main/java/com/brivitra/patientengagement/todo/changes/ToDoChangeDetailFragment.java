/*
 * Shows one change record: its reason text, one row per schedule-entry change describing who was
 * messaged, and one TaskChangeItem row per task added by the record's task-added changes. The
 * arguments set by newInstance carry the record, the patient context and whether the user had
 * already viewed it. onCreateView reads them and builds all the views at once. When the record was
 * not yet viewed, it asks the to-do host fragment, found by tag, to update the record remotely.
 * Header colors come from the session organization theme when one is present.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.adapter.ToDoComponentHostFragment;
import com.brivitra.patientengagement.todo.models.Change;
import com.brivitra.patientengagement.todo.models.ChangeRecord;
import com.brivitra.patientengagement.todo.models.Provider2;
import com.brivitra.patientengagement.todo.models.ScheduleEntry;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TasksAddedChange;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying the details of a single change.
 */

public class ToDoChangeDetailFragment extends Fragment {
    /**
     * Read from the arguments on each call rather than cached, so the message button click uses
     * the context passed at creation.
     */
    @Nullable
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * The argument keys here must match those read in onCreateView and getPatientContext.
     */
    public static ToDoChangeDetailFragment newInstance(PatientContext patientContext, ChangeRecord toDoChange, boolean viewedByUser) {
        ToDoChangeDetailFragment fragment = new ToDoChangeDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDoChangeDetailFragment.toDoChange", toDoChange);
        args.putParcelable("ToDo_PatientContext", patientContext);
        args.putBoolean("ToDoChangeDetailFragment.viewedByUser", viewedByUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_todo_changes_detail_fragment, container, false);

        // Without arguments, or without a record in them, the fragment returns no view and leaves
        // its container empty.
        ChangeRecord changeRecord = null;
        boolean viewedByUser = false;
        if (getArguments() != null) {
            changeRecord = getArguments().getParcelable("ToDoChangeDetailFragment.toDoChange");
            viewedByUser = getArguments().getBoolean("ToDoChangeDetailFragment.viewedByUser");
        }
        if (changeRecord == null) {
            return null;
        }
        //tint header titles with org color.
        if (ContextProvider.get().getContext() != null &&
                ContextProvider.get().getContext().getOrganization() != null &&
                ContextProvider.get().getContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.get().getContext().getOrganization();
            ((TextView) rootView.findViewById(R.id.wp_todo_change_why_change)).setTextColor(
                    organization.getTheme().getTintColor());
            ((TextView) rootView.findViewById(R.id.wp_todo_change_next_steps)).setTextColor(
                    organization.getTheme().getTintColor());
        }
        ((TextView) rootView.findViewById(R.id.wp_todo_change_detail_why_the_change_details)).setText(changeRecord.getChangeReasonText());
        addMessageSentViews(rootView, changeRecord);
        addTaskViews(rootView, changeRecord);

        // Only an unviewed change triggers the remote update; a record passed with viewedByUser
        // true is never updated here. The host is looked up in the parent fragment's manager, so
        // it is found only when it is registered in the same manager as the parent.
        if (!viewedByUser) {
            Fragment hostFragment = null;
            if (this.getParentFragment() != null && this.getParentFragment().getFragmentManager() != null) {
                hostFragment = this.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
            }

            if (hostFragment != null && hostFragment instanceof ToDoComponentHostFragment) {
                ((ToDoComponentHostFragment) hostFragment).updateTaskRemote(changeRecord);
            }
        }

        return rootView;
    }

    /**
     * Collects schedule-entry changes in record order, then inflates one message row per entry
     * into the message container.
     */
    private void addMessageSentViews(View view, final ChangeRecord changeRecord) {
        //fetch the schedule changes
        List<ScheduleEntry> messageSentList = new ArrayList<>();
        for (Change change : changeRecord.getChanges()) {
            if (change instanceof ScheduleEntry) {
                messageSentList.add((ScheduleEntry) change);
            }
        }

        LinearLayout msgSentLayout = (LinearLayout) view.findViewById(R.id.wp_todo_change_detail_message_sent_container);
        for (final ScheduleEntry message : messageSentList) {
            // Inflated without a parent; the row gets layout params only when it is added to
            // msgSentLayout at the end of the loop.
            LinearLayout item = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_todo_changes_details_message_action, null);
            TextView msgSentView = (TextView) item.findViewById(R.id.wp_todo_change_detail_message_sent);
            // Enabled entries name the recipient role, using default wording when it is blank.
            // They also embed a provider detail view and may offer a message button. Disabled
            // entries hide the recipient section and show the clinic message string.
            if (message.isEnabled()) {
                String roleDescription = message.getSchedule().getRoleDescription(getContext()).toString();
                if (StringUtils.isNullOrWhiteSpace(roleDescription)) {
                    roleDescription = getContext().getResources().getString(R.string.wp_todo_change_message_sent_recipient_default_message);
                }
                msgSentView.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_recipient, roleDescription));

                final Provider2 provider = message.getSchedule();
                // Builds the provider card from the schedule's provider fields through the
                // component registry and places it in the recipient frame.
                View providerDetailedView = ComponentAPIProvider.getComponentAPIProvider().
                        get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).
                        getProviderDetailedView(getContext(), provider.getObjectId(), provider.getName(), provider.getPhotoUrl(),
                                provider.getSecondaryInfo(), provider.getOocEndDate(), provider.canMessage(), false, provider.hasPhoto(),
                                provider.isPcp(), provider.getPcpType(), provider.isPrimary(), provider.getRoleDescription(getContext()).toString(),
                                provider.getSpecialtyName().toString());

                ((FrameLayout) item.findViewById(R.id.wp_todo_change_detail_message_sent_recipient_frame)).addView(providerDetailedView);

                TextView messageButton = item.findViewById(R.id.wp_todo_message_button);
                // The button shows only when the provider can be messaged and is not marked
                // primary; either failing condition hides it.
                if (!provider.canMessage() || provider.isPrimary()) {
                    messageButton.setVisibility(View.GONE);
                } else {
                    messageButton.setVisibility(View.VISIBLE);
                    messageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The message API and the patient context are looked up at click time.
                            // If the API is missing or returns no intent, the click does nothing.
                            IMessageComponentAPI messageComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(
                                    ComponentAPIKey.Message, IMessageComponentAPI.class);
                            if (messageComponentAPI != null) {
                                Intent intent =
                                        messageComponentAPI.getMessageActivityIntent(getPatientContext(), getContext(), provider.getObjectId(),
                                                provider.getName(), provider.getPhotoUrl(), provider.getSecondaryInfo(), provider.getOocEndDate(),
                                                provider.canMessage(), false, provider.hasPhoto(), provider.isPcp(), provider.getPcpType(), provider.isPrimary(),
                                                provider.getRoleDescription(getContext()).toString(), provider.getSpecialtyName().toString());
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }

            } else {
                // Hide the reference to the provider view when the change entry was disabled
                (item.findViewById(R.id.wp_todo_change_detail_message_sent_recipient)).setVisibility(View.GONE);
                msgSentView.setText(getResources().getString(R.string.wp_todo_changes_details_message_sent_clinic));
            }
            msgSentLayout.addView(item);
        }
    }

    /**
     * Gathers the tasks from every task-added change in record order, skipping any null task list.
     */
    private void addTaskViews(View view, final ChangeRecord changeRecord) {
        //fetch the list of added tasks
        List<Task> tasks = new ArrayList<>();
        for (Change change : changeRecord.getChanges()) {
            if (change instanceof TasksAddedChange) {
                List<Task> changeTasks = ((TasksAddedChange) change).getTasks();
                if (changeTasks != null) {
                    tasks.addAll(changeTasks);
                }
            }
        }

        LinearLayout taskLayout = (LinearLayout) view.findViewById(R.id.wp_todo_change_detail_task_container);
        // With no tasks, both the section heading and the container are hidden. Otherwise each
        // task gets its own TaskChangeItem, built with the container's context and appended in
        // order.
        if (tasks.size() == 0) {
            view.findViewById(R.id.wp_todo_change_detail_tasks).setVisibility(View.GONE);
            taskLayout.setVisibility(View.GONE);
        } else {
            for (final Task task : tasks) {
                TaskChangeItem taskItem = new TaskChangeItem(taskLayout.getContext());
                taskItem.bind(task);
                taskLayout.addView(taskItem.getView());
            }
        }
    }
}
