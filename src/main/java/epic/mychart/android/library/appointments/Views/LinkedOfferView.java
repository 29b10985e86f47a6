/*
 * Shows a wait-list offer that pairs an offered appointment with an already scheduled one. The
 * card has a prompt, two appointment info panels, and accept and decline buttons. Both
 * setViewModel overloads accept only a WaitListOfferPresenter, store it, and pass it to one shared
 * setup. That setup sets the prompt, rebinds the offered and scheduled appointment properties to
 * the two panels, then builds accessibility text from what the panels hold. Accept and decline
 * call the stored presenter, and they do nothing until one is set.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.appointments.viewmodels.WaitListOfferItem;
import epic.mychart.android.library.appointments.viewmodels.WaitListOfferPresenter;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Defines the view of a wait list appointment which is being linked to a scheduled appointment
 */

public class LinkedOfferView extends FrameLayout implements CopayDetailContract, EcheckinDetailContract {

    private TextView promptLabel;
    private WaitListAppointmentInfoView scheduledAppointmentView;
    private WaitListAppointmentInfoView offeredAppointmentView;
    private TextView acceptButton;
    private TextView declineButton;

    /**
     * Written by either setViewModel overload. The click listeners read it when the click happens,
     * so they always use the most recently set presenter.
     */
    @Nullable
    private WaitListOfferPresenter offerViewModel;

    @Keep
    public LinkedOfferView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public LinkedOfferView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LinkedOfferView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    // inflates and initializes the views used in the LinkedOfferView
    private void initViews() {
        // Inflated without a root and then added explicitly with MATCH_PARENT in both dimensions,
        // so the layout fills this frame. All child lookups run on the inflated view.
        View view = inflate(getContext(), R.layout.wp_linked_offer_view, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.promptLabel = view.findViewById(R.id.wp_wait_list_offer_prompt_label);
        this.scheduledAppointmentView = view.findViewById(R.id.wp_scheduled_appointment_info_view);
        this.offeredAppointmentView = view.findViewById(R.id.wp_offered_appointment_info_view);
        this.acceptButton = view.findViewById(R.id.wp_accept_offer_text_view_button);
        this.declineButton = view.findViewById(R.id.wp_decline_offer_text_view_button);

        // The card is read as a whole; the appointment info views and their children are hidden from accessibility
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        this.scheduledAppointmentView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        this.offeredAppointmentView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept does nothing until a presenter has been set.
                if (offerViewModel == null) return;
                offerViewModel.accept();
            }
        });

        declineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline does nothing until a presenter has been set.
                if (offerViewModel == null) return;
                offerViewModel.decline();
            }
        });
    }

    // Sets the view model of this view so it can access and show the correct information given from WaitListOfferPresenter
    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel) {
        // Non-presenter models return early, keeping the previous presenter and its bindings.
        if (!(viewModel instanceof WaitListOfferPresenter)) return; // Don't care about this viewModel

        WaitListOfferPresenter offerViewModel = (WaitListOfferPresenter) viewModel;
        this.offerViewModel = offerViewModel;
        setViewModelInternal(offerViewModel);
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel) {
        // Same filter as the other overload. Only a WaitListOfferPresenter reaches the shared
        // setup.
        if (!(viewModel instanceof WaitListOfferPresenter)) return;

        WaitListOfferPresenter offerViewModel = (WaitListOfferPresenter) viewModel;
        this.offerViewModel = offerViewModel;
        setViewModelInternal(offerViewModel);
    }

    private void setViewModelInternal(@NonNull WaitListOfferPresenter viewModel) {
        // The prompt is set once from the presenter, not bound. It only changes when setViewModel
        // is called again.
        TextViewUtils.setText(promptLabel, viewModel.getOfferDateText(getContext()));
        // Make sure that this view doesn't observe multiple viewModels
        PEBindingManager.removeBindingsFromObserver(this);

        // Each panel is hidden with GONE when its item is null. Otherwise it is made visible and
        // given the item.
        viewModel.offerAppointment.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateOfferedAppointment((LinkedOfferView) observer, (WaitListOfferItem) oldData, (WaitListOfferItem) newData);
            }

            public void updateOfferedAppointment(@NonNull LinkedOfferView offerView, @Nullable WaitListOfferItem oldData, @Nullable WaitListOfferItem newData) {
                if (newData == null) {
                    offerView.offeredAppointmentView.setVisibility(GONE);
                } else {
                    offerView.offeredAppointmentView.setVisibility(VISIBLE);
                    offerView.offeredAppointmentView.setViewModel(newData);
                }
            }
        });

        // The scheduled panel follows the same rule, driven by the presenter's waitListAppointment
        // property.
        viewModel.waitListAppointment.bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object observer, @Nullable Object oldData, @Nullable Object newData) {
                updateScheduledAppointment((LinkedOfferView) observer, (WaitListOfferItem) oldData, (WaitListOfferItem) newData);
            }

            public void updateScheduledAppointment(@NonNull LinkedOfferView offerView, @Nullable WaitListOfferItem oldData, @Nullable WaitListOfferItem newData) {
                if (newData == null) {
                    offerView.scheduledAppointmentView.setVisibility(GONE);
                } else {
                    offerView.scheduledAppointmentView.setVisibility(VISIBLE);
                    offerView.scheduledAppointmentView.setViewModel(newData);
                }
            }
        });
        // Runs after both bindings are registered and reads whatever the panels hold at that
        // moment. Later changes to either appointment property do not rebuild these descriptions.
        setupAccessibility(viewModel.getOfferDateString(getContext()));
    }

    // Accessibility descriptions
    private void setupAccessibility(String dateString) {
        // Month and day text are concatenated with no separator before formatting. For example,
        // month "Mar" and day "14" are passed as "Mar14".
        String desc = getContext().getString(R.string.wp_appointment_acc_fast_pass_new_offer, offeredAppointmentView.getVisitName(),
                                             offeredAppointmentView.getDateView().getMonthText() + offeredAppointmentView.getDateView().getDayText(),
                                             offeredAppointmentView.getTime(),
                                             offeredAppointmentView.getProviderName(),
                                             offeredAppointmentView.getDepartmentName());

        // The scheduled appointment's sentence is appended directly after the offered one, and the
        // offer date string is appended last, each with no separator.
        desc += getContext().getString(R.string.wp_appointment_acc_linked_fast_pass_offer, scheduledAppointmentView.getVisitName(),
                scheduledAppointmentView.getDateView().getMonthText() + scheduledAppointmentView.getDateView().getDayText(),
                scheduledAppointmentView.getTime(),
                scheduledAppointmentView.getProviderName(),
                scheduledAppointmentView.getDepartmentName());
        desc += dateString;
        // The combined description goes on this view.
        setContentDescription(desc);

        // Decline is described with the scheduled appointment's date, time, provider and
        // department. Accept uses the same fields from the offered appointment.
        declineButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_linked_fast_pass_offer_keep_button,
                                            scheduledAppointmentView.getDateView().getMonthText() + scheduledAppointmentView.getDateView().getDayText(),
                                            scheduledAppointmentView.getTime(),
                                            scheduledAppointmentView.getProviderName(),
                                            scheduledAppointmentView.getDepartmentName()));

        acceptButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_shared_fast_pass_offer_accept_button,
                offeredAppointmentView.getDateView().getMonthText() + offeredAppointmentView.getDateView().getDayText(),
                offeredAppointmentView.getTime(),
                offeredAppointmentView.getProviderName(),
                offeredAppointmentView.getDepartmentName()));
    }
}
