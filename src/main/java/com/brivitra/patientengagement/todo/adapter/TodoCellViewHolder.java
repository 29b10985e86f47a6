/*
 * Fills a pre-inflated to-do list row with one of several item types: appointments, health
 * advisories, tasks, medication buckets and groups, future notes, and date headers and footers.
 * The constructor looks up only the subviews that the given cell type's layout holds and leaves
 * the other fields null. bind resets the colours and images that all items share, dispatches on
 * the runtime class of the data to a type-specific binder, and decides whether the whole row
 * accepts clicks. The binders share helpers for the text lines, status indicator, action buttons,
 * watermark and time-of-day icons. onClick maps the clicked view's id to a listener callback that
 * receives the adapter position.
 */
package com.brivitra.patientengagement.todo.adapter;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.MutableInt;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.companion.CompanionTheme;
import com.brivitra.patientengagement.todo.companion.TodoDisplayHelper;
import com.brivitra.patientengagement.todo.models.Appointment2;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.FlowsheetThreshold;
import com.brivitra.patientengagement.todo.models.FutureItem;
import com.brivitra.patientengagement.todo.models.Medication2;
import com.brivitra.patientengagement.todo.models.MedicationBucket;
import com.brivitra.patientengagement.todo.models.MedicationGroup;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeSlot;
import com.brivitra.patientengagement.todo.models.ToDoItem;
import com.brivitra.patientengagement.todo.models.EmptyModel;

import java.util.List;

/**
 * ViewHolder for Todo Cell views.
 * Populates a pre-inflated view passed in to the constructor with the data of the bound item.
 */
public class TodoCellViewHolder extends BucketViewHolder<Object> implements View.OnClickListener {
    /**
     * View id of the row itself, captured at construction so onClick can tell a row click from an
     * action button click by comparing ids.
     */
    private final int itemViewId;
    /**
     * Read during binding by the title, provider-name and permission helpers, and by the flowsheet
     * feature check in bind.
     */
    private PatientContext patientContext;

    /**
     * Each callback receives the holder's adapter position; onClick makes no call when that
     * position is -1.
     */
    interface TodoCellListener {
        void onFirstActionClick(int position);
        void onSecondActionClick(int position);
        void onCellClick(int position);
    }

    /**
     * The text and image views below are found by bindTextViews and stay null for cell types whose
     * constructor case does not call it.
     */
    private TextView titleText;
    private View cellView;

    private TextView secondaryText;
    private TextView subtitleText;
    private TextView progressText;
    private TextView unitText;
    private ImageView watermarkImage;
    private ImageView backgroundImage;
    private TextView futureTaskText;

    /**
     * Found only by the CELL_ACTION_PROGRESS_COMPLETED and CELL_STATUS_COMPLETED cases; the
     * medication binders look statusImage and statusText up again from itemView before using them.
     */
    private TextView statusText;
    private ImageView statusImage;
    private ProgressBar statusSpinner;

    private TextView fourthText;
    private TextView firstActionLabel;
    private TextView secondActionLabel;
    private ImageView secondaryImage;
    private ImageView thirdImage;
    /**
     * Set only by bindActionButtons: the first button only for CELL_ACTION_TWO, the second for
     * CELL_ACTION_ONE, CELL_ACTION_TWO and CELL_STATUS_COMPLETED.
     */
    private Button firstActionButton;
    private Button secondActionButton;

    /**
     * Points at a different view depending on cell type: the status container for
     * progress-completed, meds-bucket and status-completed cells, and the future-tasks container
     * for future cells.
     */
    private View statusContainer;

    // header & footer
    private TextView headerText;
    private TextView footerText;

    /**
     * May be null, in which case onClick returns before reporting anything.
     */
    private TodoCellListener listener;

    /**
     * Each case looks up only the views its layout is expected to hold, and findViewById leaves a
     * field null when the id is absent. The binders use titleText, backgroundImage, the header and
     * footer views and others directly, so each data type has to reach a holder whose cell type
     * found the views it uses.
     */
    public TodoCellViewHolder(View view, TodoAdapter.CellType cellType, TodoCellListener listener, PatientContext context) {
        super(view);
        itemViewId = view.getId();

        cellView = view;

        switch (cellType) {
            case CELL_ACTION_NONE:
                bindTextViews(view);
                backgroundImage = (ImageView) view.findViewById(R.id.wp_task_appointment_background);
                break;
            case CELL_ACTION_ONE: // uses only the second action button
                backgroundImage = (ImageView) view.findViewById(R.id.wp_task_appointment_background);
                bindTextViews(view);
                bindActionButtons(view, false, true);
                break;
            case CELL_ACTION_TWO: // uses both action buttons
                bindTextViews(view);
                bindActionButtons(view, true, true);
                break;
            // No break: after the status views are found, execution continues into
            // CELL_ACTION_PROGRESS, so the text and progress views are bound as well.
            case CELL_ACTION_PROGRESS_COMPLETED: // completed tasks, falls through to the progress views
                statusImage = (ImageView) view.findViewById(R.id.statusImage);
                statusSpinner = (ProgressBar) view.findViewById(R.id.statusImageSpinner);
                statusText = (TextView) view.findViewById(R.id.statusText);
                statusContainer = view.findViewById(R.id.statusViewContainer);
            case CELL_ACTION_PROGRESS: // text/unit progress
                bindTextViews(view);
                bindProgressViews(view);
                break;
            // Future cells bind no text views; bindTodoNote, which touches only futureTaskText and
            // the row background, is the binder that fits them.
            case CELL_FUTURE:
                statusContainer = view.findViewById(R.id.futureTasksContainer);
                futureTaskText = (TextView) view.findViewById(R.id.futureTaskText);
                break;
            case CELL_HEADER:
                headerText = (TextView) view.findViewById(R.id.wp_header_text);
                break;
            case CELL_FOOTER:
                footerText = (TextView) view.findViewById(R.id.wp_footer_text);
                break;
            case CELL_MEDS_BUCKET:
                statusContainer = view.findViewById(R.id.statusViewContainer);
                bindTextViews(view);
                break;
            case CELL_STATUS_COMPLETED:
                backgroundImage = (ImageView) view.findViewById(R.id.wp_task_appointment_background);
                statusImage = (ImageView) view.findViewById(R.id.statusImage);
                statusSpinner = (ProgressBar) view.findViewById(R.id.statusImageSpinner);
                statusText = (TextView) view.findViewById(R.id.statusText);
                statusContainer = view.findViewById(R.id.statusViewContainer);
                bindTextViews(view);
                bindActionButtons(view, false, true);
                break;
        }

        // Stored after the switch because nothing in the switch reads them.
        this.listener = listener;
        this.patientContext = context;
    }

    /**
     * Builds the two-style flowsheet progress text. Null parts become empty, and each part is
     * padded with one space and passed to StringUtils.getFractionString. The Title3 appearance
     * covers the whole result, and a Subhead appearance is layered over everything from
     * bigText.length() onward. For bigText "120", the first three characters keep only Title3 and
     * Subhead runs from index 3 to the end, so the layout relies on the formatted string beginning
     * with bigText.
     */
    private Spannable buildTitleSpannable(String bigText, String smallText) {
        if (bigText == null) {
            bigText = "";
        }
        if (smallText == null) {
            smallText = "";
        }
        String text = StringUtils.getFractionString(bigText + " ", " " + smallText);
        Spannable titleSpan = new SpannableString(text);

        TextAppearanceSpan titleSpan3 = new TextAppearanceSpan(itemView.getContext(), R.style.WP_Text_Title3);
        titleSpan.setSpan(titleSpan3, 0, titleSpan.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextAppearanceSpan subheadSpan = new TextAppearanceSpan(itemView.getContext(), R.style.WP_Text_Subhead);
        titleSpan.setSpan(subheadSpan, bigText.length(), titleSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return titleSpan;
    }

    /**
     * An imageRes of 0 clears the watermark and ignores tintColorRes, which is how
     * bindCompanionAppointment removes it with (0, 0). Nothing happens when the layout has no
     * watermark view.
     */
    private void setWatermarkImage(int tintColorRes, int imageRes) {
        if (this.watermarkImage != null) {
            if (imageRes == 0) {
                watermarkImage.setImageDrawable(null);
            } else {
                Drawable watermark = TodoDisplayHelper.DrawableTintHelper.tintDrawable(itemView.getContext().getDrawable(imageRes), itemView.getContext().getResources().getColor(tintColorRes));
                watermarkImage.setImageDrawable(watermark);
            }
        }
    }

    /**
     * Zero resource arguments mean "leave as is". A backgroundColor of 0 keeps the row background,
     * a statusIcon of 0 skips the icon, an iconColorResourceValue of 0 sets the icon untinted, and
     * a statusTextColor of 0 keeps the text colour. When showSpinner is set, the spinner replaces
     * the icon. A blank description hides the status text.
     */
    private void bindStatus(int statusIcon, int iconColorResourceValue, String statusDescription, int statusTextColor, int backgroundColor, boolean showSpinner) {
        if (statusContainer != null) {
            statusContainer.setVisibility(View.VISIBLE);
        }

        if (backgroundColor != 0) {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(backgroundColor));
        }

        if (statusImage != null && statusIcon != 0) {
            if (iconColorResourceValue != 0) {
                Drawable statusImageDrawable = itemView.getContext().getDrawable(statusIcon);
                UiUtil.colorifyDrawable(statusImageDrawable, itemView.getContext().getResources().getColor(iconColorResourceValue));
                statusImage.setImageDrawable(statusImageDrawable);
            } else {
                statusImage.setImageResource(statusIcon);
            }

            // Only the done and not-done icons get an accessibility description; any other icon
            // keeps whatever description the view already had.
            if (statusIcon == R.drawable.wp_icon_completed_task) {
                statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_done));
            } else if (statusIcon == R.drawable.wp_icon_not_done) {
                statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_not_done));
            }

            statusImage.setVisibility(showSpinner ? View.GONE : View.VISIBLE);
        }
        if (statusSpinner != null) {
            statusSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        }
        if (statusText != null) {
            if (!StringUtils.isNullOrWhiteSpace(statusDescription)) {
                statusText.setText(statusDescription);
                if (statusTextColor != 0) {
                    statusText.setTextColor(itemView.getContext().getResources().getColor(statusTextColor));
                }
                statusText.setVisibility(View.VISIBLE);
            } else {
                hide(statusText);
            }
        }
    }

    /**
     * Null views are ignored, so it can be called for buttons or rows the layout lacks. Every view
     * gets this holder as its listener, and onClick tells them apart by id.
     */
    private void attachClickListener(View v) {
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Looks up each requested button and its label and registers this holder on the button. It is
     * called once from the constructor, so the listener stays in place across binds.
     */
    private void bindActionButtons(View view, boolean bindFirst, boolean bindSecond) {
        if (bindFirst) {
            firstActionButton = (Button) view.findViewById(R.id.firstActionButton);
            attachClickListener(firstActionButton);
            firstActionLabel = (TextView) view.findViewById(R.id.firstActionLabel);
        }
        if (bindSecond) {
            secondActionButton = (Button) view.findViewById(R.id.secondActionButton);
            attachClickListener(secondActionButton);
            secondActionLabel = (TextView) view.findViewById(R.id.secondActionLabel);
        }
    }

    /**
     * Resolves a colour, tints the drawable with it, and shows the button with the given text.
     * When colorResourceId is 0 and the current session has an organisation theme, the theme's
     * tint colour value is used directly instead of a resource lookup. A drawableResourceId of 0
     * keeps the button's existing background, and a null text leaves the button blank.
     */
    private void styleButton(Button button, int drawableResourceId, String text, int colorResourceId) {
        if (button != null) {
            // if colorResourceId is 0 and the organization has a tint color then color the drawable with the org
            // color, otherwise look up the resource for the color
            int colorValue = colorResourceId == 0 && ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() !=  null && ContextProvider.get().getContext().getOrganization().getTheme() != null ?
                    ContextProvider.get().getContext().getOrganization().getTheme().getTintColor() :
                    itemView.getContext().getResources().getColor(colorResourceId);

            if (drawableResourceId != 0) {
                Drawable progressDrawable = itemView.getContext().getDrawable(drawableResourceId);
                button.setBackground(TodoDisplayHelper.DrawableTintHelper.tintDrawable(progressDrawable, colorValue));
            }
            button.setText(text);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Footer rows only: shows the label in the header text colour for the current time of day.
     */
    private void bindFooter(DateHeaderItem model) {
        footerText.setText(model.getLabel());
        footerText.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
    }

    /**
     * Header rows only: the row background and header text colour follow CompanionTheme for the
     * current time of day, and DateLabelItem formats the date.
     */
    private void bindHeader(DateLabelItem model) {
        itemView.setBackgroundColor(CompanionTheme.getBackgroundColor(CompanionTheme.getCurrentTimeOfDay()));
        headerText.setText(DateLabelItem.getDateLabel(itemView.getContext(), model.getDate()));
        headerText.setTextColor(CompanionTheme.getHeaderTextColor(CompanionTheme.getCurrentTimeOfDay()));
    }

    /**
     * Shows the time and provider, a tinted background image and, depending on status, an
     * e-check-in button or a completed status. The watermark is cleared because appointments use
     * backgroundImage instead.
     */
    private void bindCompanionAppointment(Appointment2 model) {
        setItemBackground(false);
        setWatermarkImage(0, 0);

        titleText.setText(TodoDisplayHelper.getItemTitle(model, itemView.getContext(), patientContext));
        titleText.setVisibility(View.VISIBLE);

        setSecondaryText(TodoDisplayHelper.AppointmentTextHelper.getAppointmentTimeOnly(itemView.getContext(), model), false, false, false);
        setSubtitle(TodoDisplayHelper.AppointmentTextHelper.getAppointmentProviderName(patientContext, model), false, false);
        // The light tint is the default; only the COMPLETED case replaces it with the green tint
        // before it is set on backgroundImage below.
        Drawable backgroundDrawable = itemView.getContext().getDrawable(R.drawable.wp_companion_appointment_background);
        Drawable tintedBackground = TodoDisplayHelper.DrawableTintHelper.tintDrawable(backgroundDrawable, itemView.getContext().getResources().getColor(R.color.wp_todo_watermark_lighttintcolor));

        switch (model.getStatus()) {
            case NOT_STARTED:
            case IN_PROGRESS:
                // Uses the questionnaire icon when the appointment has an e-visit and the online
                // check-in icon otherwise; the text is empty, so only the icon shows.
                styleButton(secondActionButton, model.hasEVisit() ? R.drawable.wp_icon_questionnaire : R.drawable.wp_icon_check_in_online, "", R.color.wp_button_positive);
                if (secondActionButton != null) {
                    secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_appointment_echeckin));
                }
                break;
            case COMPLETED:
                hide(secondActionButton);
                tintedBackground = TodoDisplayHelper.DrawableTintHelper.tintDrawable(backgroundDrawable, itemView.getContext().getResources().getColor(R.color.wp_todo_appointment_greentintcolor));
                // Transparent icon colour, an empty description so the status text is hidden, and
                // the completed-task colour for the row background.
                bindStatus(R.drawable.wp_icon_completed_task, R.color.wp_Transparent, "", R.color.wp_button_positive, R.color.wp_todo_completed_task_color, false);
                break;
            // Any other status shows no status icon, no spinner and no action button.
            default:
                hide(statusImage);
                hide(statusSpinner);
                hide(secondActionButton);
                break;
        }

        backgroundImage.setImageDrawable(tintedBackground);
        backgroundImage.setVisibility(View.VISIBLE);

        // Appointment buttons never carry labels.
        hide(firstActionLabel);
        hide(secondActionLabel);
    }

    /**
     * The category picks the text binder, and buttons, status icons and watermark are then bound
     * the same way for every category. Flowsheet tasks also get progress text when their details
     * are a threshold.
     */
    private void bindTask(TaskInstance taskInstance) {
        setItemBackground(false);

        if (taskInstance.getCategory() == Task.TaskCategory.MAR) {
            bindMarTask(taskInstance);
        } else if (taskInstance.getCategory() == Task.TaskCategory.FLOWSHEET) {
            bindDefaultTask(taskInstance);
            if (taskInstance.getDetails().isFlowsheetThreshold()) {
                bindFlowsheetProgress(taskInstance);
            }
        } else {
            bindDefaultTask(taskInstance);
        }

        // canActOnAssignedTasks gates both buttons for the current patient context.
        bindTaskButtons(taskInstance, TodoDisplayHelper.canActOnAssignedTasks(patientContext));
        bindStatusIcons(taskInstance);
        // Watermark tint: finished and skipped gives the dark tint, finished but not skipped the
        // green tint, and unfinished the light tint; the image itself comes from the category.
        setWatermarkImage(taskInstance.isFinished() ? (taskInstance.isSkipped() ? R.color.wp_todo_watermark_darktintcolor : R.color.wp_todo_watermark_greentintcolor) : R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermarkRes(taskInstance.getCategory()));
    }

    /**
     * The first button confirms the task and appears only when the task is completable. The second
     * undoes it and appears only when the task is undoable. Both also need actionIsAvailable. A
     * button that does not qualify is hidden so that a reused row does not keep it from an earlier
     * item. Labels are always hidden for tasks.
     */
    private void bindTaskButtons(TaskInstance taskInstance, boolean actionIsAvailable) {
        if (taskInstance.isCompletable() && actionIsAvailable) {
            styleButton(firstActionButton, TaskInstance.getConfirmIconRes(taskInstance.getCategory()), taskInstance.getDisplayText(itemView.getContext()), TaskInstance.getButtonColorRes(taskInstance.getStatus()));
            if (firstActionButton != null) {
                firstActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_done));
            }
        } else {
            hide(firstActionButton);
        }
        if (taskInstance.isUndoable() && actionIsAvailable) {
            styleButton(secondActionButton, TaskInstance.getUndoIconRes(taskInstance.isActionableNow(), taskInstance.getStatus(), taskInstance.getCategory()), taskInstance.getSecondaryText(itemView.getContext()), TaskInstance.getUndoIconColorRes(taskInstance.getStatus()));
            if (secondActionButton != null) {
                secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_not_done));
            }
        } else {
            hide(secondActionButton);
        }

        hide(firstActionLabel);
        hide(secondActionLabel);
    }

    /**
     * Sets only the future text and the row background, which are the only views a future cell
     * binds.
     */
    private void bindTodoNote(FutureItem model) {
        futureTaskText.setText(model.getDisplayText(itemView.getContext()));

        setItemBackground(false);
    }

    /**
     * The secondary text, its colour, the subtitle, an optional completed status and up to two
     * buttons all follow the item's status, its scheduled appointment and its update info.
     */
    private void bindHealthAdvisory(ToDoItem model) {
        setItemBackground(false);

        // Green tint when the item is pending or has a scheduled appointment, the same cases that
        // get the completed status further down; light tint otherwise.
        boolean useLightTint = (model.getStatus() != ToDoItem.ToDoStatus.PENDING && !model.hasAppointment());
        setWatermarkImage(useLightTint ? R.color.wp_todo_watermark_lighttintcolor : R.color.wp_todo_watermark_greentintcolor, R.drawable.health_advisory_task_watermark);

        titleText.setText(TodoDisplayHelper.getItemTitle(model, itemView.getContext(), patientContext));

        // Priority order: a scheduled appointment date wins, then the pending-update message, then
        // the helper's due-state text. Any other status leaves the text empty, which hides the
        // line.
        String secondaryTextString = "";
        if (model.hasAppointment()) {
            secondaryTextString = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_scheduled_appointment_for, DateUtil.dateToString(itemView.getContext(), model.getSchedAppointmentDate()));
        } else if (model.getStatus() == ToDoItem.ToDoStatus.PENDING) {
            secondaryTextString = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_pending_update);
        } else if (model.getStatus() == ToDoItem.ToDoStatus.DUE_SOON || model.getStatus() == ToDoItem.ToDoStatus.DUE || model.getStatus() == ToDoItem.ToDoStatus.OVERDUE || model.getStatus() == ToDoItem.ToDoStatus.POSTPONED) {
            final StringBuilder secondString = new StringBuilder();
            final StringBuilder subtitleString = new StringBuilder();
            final MutableInt colorRes = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
            // The helper fills the builders and the colour holder as output arguments. Only the
            // secondary string is read here; the subtitle, colour and last builder are discarded.
            TodoDisplayHelper.getHealthAdvisoryStatus(model, itemView.getContext(), secondString, subtitleString, colorRes, new StringBuilder());

            secondaryTextString = secondString.toString();
        }

        // Red applies when the item is overdue, due soon, or its effective date (the postponed
        // date if set, else the due date) is in the past, and then only if the patient cannot mark
        // it complete. For example, an OVERDUE item whose update info allows marking complete is
        // not shown in red.
        boolean isOverdue = false;
        if (model.getStatus() == ToDoItem.ToDoStatus.OVERDUE ||
                DateUtil.isDateInPast(model.getPostponedDate() != null ? model.getPostponedDate() : model.getDueDate()) ||
                model.getStatus() == ToDoItem.ToDoStatus.DUE_SOON) {
                // only set red if update info is missing or it isn't enabled
            isOverdue = model.getUpdateInfo() == null || !model.getUpdateInfo().isCanMarkAsComplete();
        }
        // hasAnImage is true, so red text also gets the advisory background and icon. A scheduled
        // appointment forces dark text, which setSecondaryText checks before red.
        setSecondaryText(secondaryTextString, isOverdue, true, model.hasAppointment());

        String subtitleString;
        // The subtitle should show the last date the maintenance was completed
        // or the date the update was submitted, if currently pending
        if (model.getStatus() == ToDoItem.ToDoStatus.PENDING) {
            // Pending items show when the update was entered, taken from the item's update info.
            subtitleString = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_last_submitted, DateUtil.dateToString(itemView.getContext(), model.getUpdateInfo().getEnteredDate()));
        } else {
            subtitleString = TodoDisplayHelper.getLastDoneText(model, itemView.getContext());
            if (subtitleString == null) {
                subtitleString = "";
            }
        }
        setSubtitle(subtitleString, false, false);

        // Pending or scheduled items get the same icon, text and colours as a completed generic
        // task.
        if (model.getStatus() == ToDoItem.ToDoStatus.PENDING ||
                model.hasAppointment()) {
            bindStatus(TaskInstance.getStatusIconRes(Task.TaskCategory.GENERIC, Task.TaskCompletionStatus.COMPLETED), R.color.wp_Transparent, TaskInstance.buildAccessibilityText(itemView.getContext(), Task.TaskCategory.GENERIC, Task.TaskCompletionStatus.COMPLETED), TaskInstance.getStatusTextColorRes(Task.TaskCompletionStatus.COMPLETED),
                    TaskInstance.getStatusColorRes(Task.TaskCompletionStatus.COMPLETED), false);
        }

        // The schedule button goes in the second slot with its label. secondActionLabel and
        // secondActionButton are then used directly, so this path needs a layout with the second
        // button.
        boolean showEditBtn = model.canCancelSchedule(patientContext);
        if (showEditBtn) {
            // SCHEDULE Button
            styleButton(secondActionButton, R.drawable.wp_icon_hm_schedule_appointment, null, R.color.wp_button_hm_appointment);

            secondActionLabel.setVisibility(View.VISIBLE);
            secondActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_schedule_button_title));
            secondActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_hm_appointment));

            secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_hm_schedule_appt_accessibility));
        }

        // Show the Update Button if:
        // 1. A User Update is configured and currently available
        // 2. The Status is not PENDING
        // 3. The item is due, the patient can mark it as complete and it does not have a scheduled appointment
        boolean showCompleteBtn = false;
        // The complete button needs all five conditions. Its slot depends on whether the schedule
        // button took the second slot: if it did, complete goes first. If not, complete moves into
        // the second slot and showEditBtn is set true to mean "second slot in use". Example:
        // canCancelSchedule false with all five conditions true puts complete in the second button
        // and hides the first.
        if (model.getUpdateInfo() != null && model.getUpdateInfo().isCanMarkAsComplete()
                && model.getStatus() != ToDoItem.ToDoStatus.PENDING
                && model.isDue() && TodoDisplayHelper.canMarkHealthMaintenanceComplete(patientContext) && !model.hasAppointment()) {
            if (showEditBtn) {
                showCompleteBtn = true;

                // COMPLETE Button
                styleButton(firstActionButton, TaskInstance.getConfirmIconRes(Task.TaskCategory.GENERIC), null, R.color.wp_button_positive);

                firstActionLabel.setVisibility(View.VISIBLE);
                firstActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                firstActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_positive));

                firstActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_complete));
            } else { //Only show one button
                styleButton(secondActionButton, TaskInstance.getConfirmIconRes(Task.TaskCategory.GENERIC), null, R.color.wp_button_positive);

                secondActionLabel.setVisibility(View.VISIBLE);
                secondActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                secondActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_positive));

                secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_complete));
                // the second button now holds the complete action
                showEditBtn = true;
            }
        }

        // Hides whichever slots were not filled above, since a reused row may still show buttons
        // from an earlier item.
        if (!showEditBtn) {
            hide(secondActionButton);
            hide(secondActionLabel);
        }

        if (!showCompleteBtn) {
            hide(firstActionButton);
            hide(firstActionLabel);
        }
    }

    /**
     * Shows the time-of-day name and icon, the bucket status as subtitle, and the status views
     * only once the bucket is finished.
     */
    private void bindMedicationTask(MedicationBucket model) {
        setItemBackground(false);
        setWatermarkImage(model.isFinished() ? (model.isSkipped() ? R.color.wp_todo_watermark_darktintcolor : R.color.wp_todo_watermark_greentintcolor) : R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermarkRes(Task.TaskCategory.MAR));

        titleText.setText(TodoDisplayHelper.getItemTitle(model, itemView.getContext(), patientContext));

        String timeOfDayText = TodoDisplayHelper.getReminderGroupName(model.getBucket(), itemView.getContext());
        setSecondaryText(timeOfDayText, false, false, false);
        bindTimeOfDayIcon(model.getBucket(), false);
        setSubtitle(model.describeBucketStatus(itemView.getContext()), false, false);

        if (model.isFinished()) {
            // The CELL_MEDS_BUCKET constructor case does not look up the status icon or text, so
            // they are found here from itemView before bindStatus uses them.
            this.statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
            statusText = (TextView) itemView.findViewById(R.id.statusText);

            bindStatus(model.getIconResource(), R.color.wp_Transparent, model.describeStatus(itemView.getContext()), TaskInstance.getStatusTextColorRes(model.getStatus()), TaskInstance.getStatusColorRes(model.getStatus()), false);
            // The container is shown or hidden explicitly in both branches, so a reused row never
            // keeps the previous item's state.
            this.statusContainer.setVisibility(View.VISIBLE);
        } else {
            this.statusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Follows bindMarTask's text layout but takes the values from the group, then reuses the task
     * button and status-icon logic through a throwaway TaskInstance. bind attaches no row click
     * listener for groups.
     */
    private void bindMedicationGroup(MedicationGroup model) {
        setItemBackground(false);
        setWatermarkImage(model.isFinished() ? (model.isSkipped() ? R.color.wp_todo_watermark_darktintcolor : R.color.wp_todo_watermark_greentintcolor) : R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermarkRes(Task.TaskCategory.MAR));
        titleText.setText(TodoDisplayHelper.getItemTitle(model, itemView.getContext(), patientContext));

        String primaryDetail = model.getDetail(itemView.getContext());
        String subtitleText = null;
        // The time text and icon appear only for an unchecked group with a single time. Otherwise
        // the subtitle stays null, which hides it, and the icon is cleared.
        if (!model.isChecked() && !model.hasMultipleTimes()) {
            // If the medication has a NONE or null bucket then show the hour time of the
            // medication task.
            if (model.getBucket() == null || model.getBucket().getNumber() == 0) {
                subtitleText = DateUtil.dateToString(itemView.getContext(), model.getScheduledDate(), DateUtil.DateFormatType.TIME);
            } else {
                // If the group doesn't have a null or NONE bucket then use the bucket name
                // for the medication display time
                subtitleText = TodoDisplayHelper.getReminderGroupName(model.getBucket(), itemView.getContext());
            }
            // The icon goes in the third image and only for actionable groups; passing null leaves
            // both images hidden.
            bindTimeOfDayIcon(model.isActionable() ? model.getBucket() : null, true);
        } else {
            bindTimeOfDayIcon((TimeSlot) null, true);
        }

        setSecondaryText(primaryDetail, false, false, false);
        // Overrides the dark colour that setSecondaryText just applied.
        secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        setSubtitle(subtitleText, false, true);
        // Must follow setSubtitle, which always hides the fourth line.
        setFourthText(model.getInstructions(itemView.getContext()));

        // Unlike bindMedicationTask, an unfinished group does not hide statusContainer here;
        // bindStatusIcons below hides only the icon, spinner and text.
        if (model.isFinished()) {
            this.statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
            statusText = (TextView) itemView.findViewById(R.id.statusText);

            bindStatus(model.getIconResource(), R.color.wp_Transparent, model.describeStatus(itemView.getContext()), TaskInstance.getStatusTextColorRes(model.getStatus()), TaskInstance.getStatusColorRes(model.getStatus()), false);
            this.statusContainer.setVisibility(View.VISIBLE);
        }

        // A throwaway TaskInstance carries only the group's details (for the medication category),
        // actionable flag, patient context, time bounds and status, so the shared task button and
        // status icon logic can serve a group.
        TaskInstance taskInstance = new TaskInstance();
        taskInstance.setDetails(model.getDetails());
        taskInstance.setActionable(model.isActionable());
        taskInstance.setPatientContext(model.getPatientContext());
        taskInstance.setTimeBounds(model.getTimeBounds());
        taskInstance.setStatus(model.getStatus());

        boolean actionIsAvailable = TodoDisplayHelper.canActOnAssignedTasks(patientContext);
        bindTaskButtons(taskInstance, actionIsAvailable);
        bindStatusIcons(taskInstance);

        // Gray out the text if the item is not actionable
        if (!model.isActionable()) {
            // The gray is applied after every text setter, so it overrides the colours they chose.
            titleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            this.subtitleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            fourthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }

    /**
     * Picks the secondary or third image and returns at once if that view is absent; otherwise it
     * hides both images before possibly showing one. A null bucket or a bucket number of 0 leaves
     * both hidden.
     */
    private void bindTimeOfDayIcon(TimeSlot bucket, boolean useThirdImage) {
        ImageView imageView = useThirdImage ? thirdImage : secondaryImage;
        if (imageView == null) {
            return;
        } else {
            // Hide both images before showing one.
            if (secondaryImage != null) {
                secondaryImage.setVisibility(View.GONE);
            }
            if (thirdImage != null) {
                thirdImage.setVisibility(View.GONE);
            }
        }

        if (bucket == null || bucket.getNumber() == 0) {
            return;
        }

        Drawable timeOfDayIcon = null;
        // Made visible before the bucket number is matched against the TimeSlot.TimeOfDay ids.
        imageView.setVisibility(View.VISIBLE);
        if (TimeSlot.TimeOfDay.MORNING.getId() == bucket.getNumber()) {
            timeOfDayIcon = itemView.getContext().getDrawable(R.drawable.wp_icon_time_morning);

        } else if (TimeSlot.TimeOfDay.MIDDAY.getId() == bucket.getNumber()) {
            timeOfDayIcon = itemView.getContext().getDrawable(R.drawable.wp_icon_time_midday);

        } else if (TimeSlot.TimeOfDay.EVENING.getId() == bucket.getNumber()) {
            timeOfDayIcon = itemView.getContext().getDrawable(R.drawable.wp_icon_time_evening);

        } else if (TimeSlot.TimeOfDay.BEDTIME.getId() == bucket.getNumber()) {
            timeOfDayIcon = itemView.getContext().getDrawable(R.drawable.wp_icon_time_bedtime);

        } else if (TimeSlot.TimeOfDay.ANYTIME.getId() == bucket.getNumber()) {
            timeOfDayIcon = itemView.getContext().getDrawable(R.drawable.wp_icon_time_byendofday);
        } else {
            // unknown time of day: leave the current image as it is
            return;
        }

        imageView.setImageDrawable(timeOfDayIcon);
    }

    /**
     * A null or blank value hides the fourth line.
     */
    private void setFourthText(CharSequence fourthTextString) {
        if (!StringUtils.isNullOrWhiteSpace(fourthTextString)) {
            fourthText.setText(fourthTextString);
            fourthText.setVisibility(View.VISIBLE);
        } else {
            fourthText.setVisibility(View.GONE);
        }
    }

    /**
     * A blank value hides the line, but the colour is still set. Red takes precedence over black,
     * and the tertiary colour is the default. fourthText is always hidden here, so callers set the
     * fourth line afterwards.
     */
    private void setSubtitle(CharSequence primaryText, boolean isRedText, boolean isBlackText) {
        if (StringUtils.isNullOrWhiteSpace(primaryText)) {
            subtitleText.setVisibility(View.GONE);
        } else {
            subtitleText.setText(primaryText);
            subtitleText.setVisibility(View.VISIBLE);
        }

        if (isRedText) {
            subtitleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue));
        } else if (isBlackText) {
            subtitleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        } else {
            subtitleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        }
        fourthText.setVisibility(View.GONE);
    }

    /**
     * A blank value hides the line and leaves padding, colour and drawables untouched. Otherwise
     * padding is set in pixels (5 top and bottom, 20 right) and the text is centred. Black wins
     * over red. Red with hasAnImage adds the advisory background colour and a leading icon. Every
     * other path clears the background and compound drawables, so a reused row loses them.
     */
    private void setSecondaryText(CharSequence secondaryTextString, boolean isRedText, boolean hasAnImage, boolean isBlackText) {
        if (StringUtils.isNullOrWhiteSpace(secondaryTextString)) {
            secondaryText.setVisibility(View.GONE);
        } else {
            secondaryText.setText(secondaryTextString);
            secondaryText.setVisibility(View.VISIBLE);
            secondaryText.setPadding(0, 5, 20, 5);
            secondaryText.setGravity(Gravity.CENTER);
            if (isBlackText){
                secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
                secondaryText.setBackground(null);
                secondaryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }else if (isRedText) {
                secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue));
                if (hasAnImage) {
                    secondaryText.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Background));

                    Drawable image = itemView.getContext().getDrawable(R.drawable.wp_icon_todo_healthadvisories);
                    // set drawables relative to text view
                    secondaryText.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
                } else {
                    secondaryText.setBackground(null);
                    secondaryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
                secondaryText.setBackground(null);
                secondaryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }
    /**
     * true gives the very light grey background and false the light item background; every shown
     * caller passes false.
     */
    private void setItemBackground(boolean blackText){
        if (blackText) {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_VeryLightGrey));
        } else {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));
        }
    }

    /**
     * Accessibility text for flowsheet progress. An empty value or target is replaced by the
     * nil-threshold string, and both then fill the two-argument format string.
     */
    private String buildThresholdLabel(String value, String target) {
        String nilValue = itemView.getContext().getString(R.string.wp_todo_task_flowsheet_nil_threshold_accessibility);
        String formatStr = itemView.getContext().getString(R.string.wp_todo_task_flowsheet_threshold_accessibility);
        return String.format(formatStr, value.isEmpty() ? nilValue : value, target.isEmpty() ? nilValue : target);
    }

    /**
     * Maps mainText, secondText, thirdText and fourthText to the title, secondary, subtitle and
     * fourth lines, along with the two time-of-day images and the watermark.
     */
    private void bindTextViews(View view) {
        titleText =  ((TextView) view.findViewById(R.id.mainText));
        secondaryText = ((TextView) view.findViewById(R.id.secondText));
        subtitleText = ((TextView) view.findViewById(R.id.thirdText));
        fourthText = ((TextView) view.findViewById(R.id.fourthText));
        secondaryImage = (ImageView) view.findViewById(R.id.secondTextImage);
        thirdImage = (ImageView) view.findViewById(R.id.thirdTextImage);
        watermarkImage = (ImageView)view.findViewById(R.id.watermarkImageView);
    }

    /**
     * With a medication, shows its display name as secondary text, a time or time-of-day name as
     * subtitle, and its instructions as the fourth line. Without a medication it falls back to
     * bindDefaultTask.
     */
    private void bindMarTask(TaskInstance taskInstance) {
        Medication2 medImpl = taskInstance.getDetails().getMedication();
        if (medImpl != null) {
            titleText.setText(TodoDisplayHelper.getItemTitle(taskInstance, itemView.getContext(), patientContext));

            String primaryText = TodoDisplayHelper.MedicationTextHelper.getMedicationDisplayName(medImpl, itemView.getContext(), patientContext);
            String subtitleText = null;
            // Pinned tasks get no time subtitle and no icon. For unpinned tasks, a null bucket or
            // bucket number 0 shows the due time, and any other bucket shows its reminder group
            // name; the icon appears only if the task is actionable now.
            if (!taskInstance.isPinned()) {
                // If the medication has a NONE or null bucket then show the hour time of the
                // medication task.
                if (taskInstance.getBucket() == null || taskInstance.getBucket().getNumber() == 0) {
                    subtitleText = DateUtil.dateToString(itemView.getContext(), taskInstance.getDueDate(), DateUtil.DateFormatType.TIME);
                } else {
                    // If the task doesn't have a null or NONE bucket then use the bucket name
                    // for the medication display time
                    subtitleText = TodoDisplayHelper.getReminderGroupName(taskInstance.getBucket(), itemView.getContext());
                }
                bindTimeOfDayIcon(taskInstance.isActionableNow() ? taskInstance.getBucket() : null, true);
            } else {
                bindTimeOfDayIcon((TimeSlot) null, true);
            }

            setSecondaryText(primaryText, false, false, false);
            secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
            setSubtitle(subtitleText, false, true);
            // Called after setSubtitle, because setSubtitle hides the fourth line.
            setFourthText(TodoDisplayHelper.MedicationTextHelper.getMedicationInstructions(medImpl, itemView.getContext()));

            if (!taskInstance.isActionableNow()) {
                // Set text color gray if not actionable
                titleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                this.subtitleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                fourthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            }
        } else {
            bindDefaultTask(taskInstance);
        }
    }

    private void bindProgressViews(View view) {
        progressText = ((TextView) view.findViewById(R.id.progressText));
        unitText = ((TextView) view.findViewById(R.id.unitText));
    }

    /**
     * The time text is the bucket's reminder group name, unless there is no bucket or that name is
     * blank; then the due date is formatted as a time. The education status text becomes the
     * subtitle. Tasks that are not actionable now get no icon and gray title, secondary and
     * subtitle text; fourthText is not touched here.
     */
    private void bindDefaultTask(TaskInstance model) {
        titleText.setText(TodoDisplayHelper.getItemTitle(model, itemView.getContext(), patientContext));
        titleText.setVisibility(View.VISIBLE);

        String timeOfDayText;
        if (model.getBucket() == null || StringUtils.isNullOrWhiteSpace(TodoDisplayHelper.getReminderGroupName(model.getBucket(), itemView.getContext()))) {
            timeOfDayText = DateUtil.dateToString(itemView.getContext(), model.getDueDate(), DateUtil.DateFormatType.TIME);
        } else {
            timeOfDayText = TodoDisplayHelper.getReminderGroupName(model.getBucket(), itemView.getContext());
        }
        setSecondaryText(timeOfDayText, false, false, false);
        setSubtitle(model.getEducationStatusText(itemView.getContext()), false, false);
        if (model.isActionableNow()) {
            bindTimeOfDayIcon(model.getBucket(), false);
        } else {
            // Empty out the time of day image for unactionable items.
            bindTimeOfDayIcon((TimeSlot) null, false);

            titleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            subtitleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }

    private void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Uses only the first flowsheet row. The progress text pairs the task's progress with the row
     * value, and the row's unit goes in the unit text. A null or empty row list leaves the
     * progress views as they were.
     */
    private void bindFlowsheetProgress(TaskInstance model) {
        // if viewholder inflated the correct xml layout, the following are not null
        if (progressText != null && unitText != null)
        {
            List<FlowsheetThreshold> rows = model.getDetails().getFlowsheetRows();
            if (rows != null && !rows.isEmpty()) {
                final FlowsheetThreshold displayRow = rows.get(0);

                // BufferType.SPANNABLE keeps the text as a Spannable, so the two appearance spans
                // stay applied.
                progressText.setText(buildTitleSpannable(model.getProgress(), displayRow.getValue()), TextView.BufferType.SPANNABLE);
                progressText.setContentDescription(buildThresholdLabel(model.getProgress(), displayRow.getValue()));
                unitText.setText(displayRow.getUnit());
            }
        }
    }

    /**
     * Finished tasks pass bindStatus an icon, icon tint, accessibility text and colours looked up
     * from TaskInstance by category, status and education type. The spinner replaces the icon when
     * isViewed returns true. Unfinished tasks hide the icon, spinner and text but leave
     * statusContainer and the row background alone.
     */
    private void bindStatusIcons(TaskInstance model)
    {
        if (model.isFinished())
        {
            bindStatus(TaskInstance.getStatusIconResFor(model.getCategory(), model.getStatus(), model.getEducationType()),
                       TaskInstance.getBackgroundColorRes(model.getCategory(), model.getStatus(), model.getEducationType()),
                       TaskInstance.buildAccessibilityText(itemView.getContext(), model.getCategory(), model.getStatus()),
                       TaskInstance.getStatusTextColorRes(model.getStatus()),
                       TaskInstance.getStatusColorRes(model.getStatus()),
                       model.isViewed());
        }
        else
        {
            // bind a in-active cell
            hide(statusImage);
            hide(statusSpinner);
            hide(statusText);
        }
    }

    /**
     * Null data is ignored, leaving the row as it was. Otherwise row clicks are removed, and the
     * title, secondary and subtitle colours and the background and time-of-day images are reset
     * before dispatch, because the holder is reused for other items and the binders change only
     * what they need.
     */
    @Override
    public void bind(Object data, BindOptions options) {
        if (data == null) {
            return;
        }

        // Each branch that wants row clicks attaches the listener again. Header, footer, empty and
        // medication group rows, and tasks that fail the check below, stay unclickable.
        cellView.setOnClickListener(null);
        cellView.setClickable(false);

        if (titleText != null) {
            titleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        }
        if (secondaryText != null) {
            secondaryText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        }
        if (subtitleText != null) {
            subtitleText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        }
        if (backgroundImage != null) {
            backgroundImage.setVisibility(View.GONE);
        }
        if (secondaryImage != null) {
            secondaryImage.setVisibility(View.GONE);
        }
        if (thirdImage != null) {
            thirdImage.setVisibility(View.GONE);
        }

        if (data instanceof Appointment2) {
            attachClickListener(cellView);
            bindCompanionAppointment((Appointment2)data);
        } else if (data instanceof ToDoItem) {
            attachClickListener(cellView);
            bindHealthAdvisory((ToDoItem)data);
        } else if (data instanceof EmptyModel) {
            // noop, there is no data associated with an empty item.
        } else if (data instanceof TaskInstance) {
            TaskInstance tasksModel = (TaskInstance)data;
            bindTask(tasksModel);
            // Reads as (actionable now AND education or questionnaire) OR (flowsheet AND
            // actionable now AND an organisation with patient-entered flowsheets). No other task
            // category gets row clicks. For example, an actionable flowsheet task in an
            // organisation without that feature stays unclickable.
            if (tasksModel.isActionableNow() &&
                ((tasksModel.getDetails().getCategory() == Task.TaskCategory.EDUCATION) ||
                (tasksModel.getDetails().getCategory() == Task.TaskCategory.QUESTIONNAIRE)) ||
                ((tasksModel.getDetails().getCategory() == Task.TaskCategory.FLOWSHEET) &&
                 tasksModel.isActionableNow() && (patientContext.getOrganization() != null) &&
                 patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS))) {
                attachClickListener(cellView);
            }
        } else if (data instanceof FutureItem) {
            attachClickListener(cellView);
            bindTodoNote((FutureItem)data);
        } else if (data instanceof DateLabelItem) {
            bindHeader((DateLabelItem)data);
        } else if (data instanceof DateHeaderItem) {
            bindFooter((DateHeaderItem)data);
        } else if (data instanceof MedicationBucket) {
            attachClickListener(cellView);
            bindMedicationTask((MedicationBucket)data);
        } else if (data instanceof MedicationGroup) {
            bindMedicationGroup((MedicationGroup)data);
        }
    }

    /**
     * Resolves the adapter position first; -1 is treated as no position and nothing is reported.
     * The clicked view's id then selects the callback, and a view with none of the three ids is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        int pos = super.getAdapterPosition();
        if (pos == -1) {
            return;
        }

        if (v.getId() == R.id.firstActionButton) {
            listener.onFirstActionClick(pos);
        } else if (v.getId() == R.id.secondActionButton) {
            listener.onSecondActionClick(pos);
        } else if (v.getId() == itemViewId) {
            listener.onCellClick(pos);
        }
    }
}
