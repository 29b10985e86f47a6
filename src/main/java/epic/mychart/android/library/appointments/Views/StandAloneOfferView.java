/*
 * Shows a single wait-list offer and passes taps on its accept and decline buttons to the bound
 * offer model. initViews inflates a layout that holds a prompt, an appointment info block and the
 * two text buttons, and wires the click listeners. setViewModel takes the shared appointment model
 * type but only acts on the wait-list offer subtype. It fills the prompt, then shows or hides the
 * info block depending on whether an automatic appointment exists, and last builds spoken
 * descriptions from the text the info block now holds. Taps made before an offer model is bound do
 * nothing.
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

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.appointments.viewmodels.WaitListOfferViewModel;
import epic.mychart.android.library.appointments.viewmodels.WaitListOfferItem;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * A view that displays a stand-alone wait list offer with accept and decline buttons.
 */
public class StandAloneOfferView extends FrameLayout implements CopayDetailContract {
    /**
     * Found in the inflated layout. Besides showing the appointment, its visit, date, time,
     * provider and department text is read back to build the content descriptions.
     */
    @NonNull
    private WaitListAppointmentInfoView offerInfoView;
    /**
     * Stays null until setViewModel receives an offer model, which is why both button listeners
     * check it first.
     */
    @Nullable
    private WaitListOfferViewModel viewModel;

    private TextView promptLabel;
    private TextView acceptButton;
    private TextView declineButton;

    @Keep
    public StandAloneOfferView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public StandAloneOfferView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StandAloneOfferView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * All three constructors call this, so every way of creating the view gets the same children
     * and listeners.
     */
    private void initViews() {
        // Inflated with no parent and then added with explicit match-parent params, so the content
        // fills this frame.
        View view = inflate(getContext(), R.layout.wp_standalone_offer_view, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        promptLabel = view.findViewById(R.id.wp_wait_list_offer_prompt_label);
        offerInfoView = view.findViewById(R.id.wp_offered_appointment_info_view);
        acceptButton = view.findViewById(R.id.wp_accept_offer_text_view_button);
        declineButton = view.findViewById(R.id.wp_decline_offer_text_view_button);

        // The root is announced as one item, and the info block's children are hidden from
        // accessibility services. Its details are therefore heard only through the combined
        // description set in setupAccessibility.
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        offerInfoView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewModel == null) return;
                viewModel.accept();
            }
        });
        declineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewModel == null) return;
                viewModel.decline();
            }
        });
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel) {
        // Any other model subtype is ignored, and the previous binding and text stay as they were.
        if (!(viewModel instanceof WaitListOfferViewModel)) return;

        WaitListOfferViewModel model = (WaitListOfferViewModel)viewModel;
        this.viewModel = model;

        TextViewUtils.setText(promptLabel, model.getOfferDateText(getContext()));
        WaitListOfferItem autoAppointment = model.getAutoAppointment();
        // With no automatic appointment the info block is set to GONE, so it takes no space in the
        // layout.
        if(autoAppointment == null) {
            offerInfoView.setVisibility(GONE);
        } else {
            offerInfoView.setVisibility(VISIBLE);
            offerInfoView.setViewModel(autoAppointment);
        }
        // This runs last because it reads offerInfoView's text, which the lines above have just
        // set.
        setupAccessibility(model.getOfferDateString(getContext()));
    }

    private void setupAccessibility(String offerDate){
        // The date argument joins month and day text with no separator. For example, "Mar" and
        // "14" give "Mar14".
        String accessibleOffer = getContext().getString(R.string.wp_appointment_acc_fast_pass_new_offer,
                offerInfoView.getVisitName(),
                offerInfoView.getDateView().getMonthText() + offerInfoView.getDateView().getDayText(),
                offerInfoView.getTime(),
                offerInfoView.getProviderName(),
                offerInfoView.getDepartmentName()
        );
        // The offer date goes after the formatted sentence rather than being one of its format
        // arguments.
        accessibleOffer +=offerDate;
        setContentDescription(accessibleOffer);
        // Each button gets its own description naming the date, time, provider and department, so
        // the two actions can be told apart when read aloud.
        declineButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_standalone_fast_pass_offer_decline_button,
                offerInfoView.getDateView().getMonthText() + offerInfoView.getDateView().getDayText(),
                offerInfoView.getTime(),
                offerInfoView.getProviderName(),
                offerInfoView.getDepartmentName()
        ));
        acceptButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_shared_fast_pass_offer_accept_button,
                offerInfoView.getDateView().getMonthText() + offerInfoView.getDateView().getDayText(),
                offerInfoView.getTime(),
                offerInfoView.getProviderName(),
                offerInfoView.getDepartmentName()

        ));
    }
}
