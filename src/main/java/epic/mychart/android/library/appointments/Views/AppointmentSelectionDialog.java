package epic.mychart.android.library.appointments.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.viewmodels.SectionViewModel;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * A dialog fragment used to display a list of data related to a specific appointment. Subclasses
 * may specify the view model and view typing, then bind the view to the view model.
 */
public abstract class AppointmentSelectionDialog<RowViewModelType, ViewModelType extends SectionViewModel<RowViewModelType>> extends AppCompatDialogFragment {
    /**
     * Bundle key under which createArguments stores the selected appointment and onCreateDialog
     * reads it back.
     */
    private static final String COMPOSITE_APPOINTMENTS_KEY = "ComponentAppointmentSelectionDialog.CompositeAppointmentsKey";

    /**
     * Each subclass's no-argument constructor creates this. The fragment framework also uses that
     * constructor to recreate the dialog, so a recreated dialog starts with a new view model
     * filled from the arguments.
     */
    @NonNull
    private final ViewModelType viewModel;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private LinearLayout rowLayout;
    private ProgressBar loadingIndicator;
    private TextView closeButton;

    public AppointmentSelectionDialog(@NonNull ViewModelType viewModel) {
        super();
        this.viewModel = viewModel;
    }

    /**
     * Create the fragment arguments required for this dialog.
     * @param appointment The initially selected appointment.
     * @return A bundle of arguments to be used with instances of this class.
     */
    protected static Bundle createArguments(@NonNull Appointment appointment) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(COMPOSITE_APPOINTMENTS_KEY, appointment);
        return arguments;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle arguments = getArguments();
        // Without an activity or arguments, a plain dialog is returned. The views stay unset and
        // the view model is never bound.
        if (activity == null || arguments == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        View root = getActivity().getLayoutInflater().inflate(R.layout.wp_component_appointment_selection_dialog, null);
        titleLabel = root.findViewById(R.id.wp_title_label);
        subtitleLabel = root.findViewById(R.id.wp_subtitle_label);
        rowLayout = root.findViewById(R.id.wp_row_linear_layout);
        loadingIndicator = root.findViewById(R.id.wp_loading_indicator);
        closeButton = root.findViewById(R.id.wp_close_button);
        bindTextColors();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // A null appointment in the arguments clears the view model instead of updating it.
        Appointment selectedAppointment = arguments.getParcelable(COMPOSITE_APPOINTMENTS_KEY);
        if (selectedAppointment == null) {
            viewModel.reset();
        } else {
            viewModel.update(selectedAppointment);
        }
        // Bound only after the views are found and colored, because the row listener writes into
        // them.
        bindViewModel(viewModel);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setView(root).create();
    }

    public void clearSelection() {
        viewModel.reset();
    }

    private void bindTextColors() {
        titleLabel.setTextColor(SessionStore.getTitleTextColor());
        subtitleLabel.setTextColor(SessionStore.getSubtitleTextColor());
        closeButton.setTextColor(SessionStore.getActionTextColor());
    }

    /**
     * Change the selected appointment's data.
     * @param appointment The new appointment.
     */
    public void selectAppointment(@NonNull Appointment appointment) {
        viewModel.update(appointment);
    }

    /**
     * Bind UI elements to the view model. This will cause the rows view shown in this dialog to
     * update based on the data provided by the view model. Whenever the view model data changes,
     * the UI will be automatically updated to reflect the new state of the view model.
     *
     * @param viewModel The view model.
     */
    protected void bindViewModel(@NonNull final ViewModelType viewModel) {
        // Drops every binding this dialog holds, including ones added by subclasses. Overrides
        // must therefore bind their own events after calling super.
        PEBindingManager.removeBindingsFromObserver(this);
        viewModel.section.bindAndFire(this, new IPEChangeEventListener<AppointmentSelectionDialog, SectionViewModel.SectionState<RowViewModelType>>() {
            @Override
            public void onChange(@NonNull AppointmentSelectionDialog sender, @Nullable SectionViewModel.SectionState<RowViewModelType> oldValue, @Nullable SectionViewModel.SectionState<RowViewModelType> newValue) {
                // Skips updates while the dialog has no context, since building the rows needs
                // one.
                if (newValue == null || sender.getContext() == null) {
                    return;
                }
                TextViewUtils.setText(sender.titleLabel, newValue.getTitle(sender.getContext()));
                TextViewUtils.setText(sender.subtitleLabel, newValue.getSubtitle(sender.getContext()));

                // Rows are rebuilt from scratch on every change.
                sender.rowLayout.removeAllViews();
                boolean isFirstRow = true;
                for (RowViewModelType row : newValue.getRows()) {
                    // A separator goes before every row but the first, so three rows give five
                    // children: row, separator, row, separator, row. No separator is added while
                    // there is no activity.
                    if (!isFirstRow && sender.getActivity() != null) {
                        View separator = sender.getActivity().getLayoutInflater().inflate(R.layout.wp_thin_separator, null);
                        // getDimension returns pixels as a float, and rounding gives the integer
                        // height that LayoutParams needs.
                        int separatorHeight = Math.round(sender.getContext().getResources().getDimension(R.dimen.wp_separator_height));
                        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, separatorHeight);
                        sender.rowLayout.addView(separator, layoutParams);
                    }
                    isFirstRow = false;

                    View rowView = sender.createRowView(row);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.weight = 1;
                    sender.rowLayout.addView(rowView, layoutParams);
                }

                // Rows are still built while loading, but they stay hidden behind the indicator
                // until loading ends.
                if (newValue.isLoading()) {
                    sender.loadingIndicator.setVisibility(View.VISIBLE);
                    sender.rowLayout.setVisibility(View.GONE);
                } else {
                    sender.loadingIndicator.setVisibility(View.GONE);
                    sender.rowLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Notified after the base class has handled the dismissal. A null listener is skipped.
        DismissListener dismissListener = getDismissListener();
        if (dismissListener != null) {
            dismissListener.onSelectionDialogDismissed(this);
        }
    }

    /**
     * Create a view which should be displayed for the given row list data.
     * @param row The model data for which a row should be created.
     * @return A view which renders the row model data.
     */
    protected abstract View createRowView(@NonNull RowViewModelType row);

    /**
     * Get the dismiss listener which will be notified when this dialog is dismissed.
     * @return The dismiss listener.
     */
    @Nullable
    protected abstract DismissListener getDismissListener();

    /**
     * Listener for this dialog's dismiss events.
     */
    public interface DismissListener {
        void onSelectionDialogDismissed(@NonNull AppointmentSelectionDialog selectionDialog);
    }
}
