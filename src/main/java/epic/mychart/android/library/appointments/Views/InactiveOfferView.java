/*
 * Shows one prompt label, inflated from a layout, and fills it with the text of a
 * WaitListEntryItem view model. Any other view model type is ignored, and the label keeps whatever
 * it showed before. Each constructor runs the same inflation, so the label field is set before
 * setViewModel can be called.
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
import epic.mychart.android.library.appointments.viewmodels.WaitListEntryItem;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Custom view that displays the inactive offer message.
 */
public class InactiveOfferView extends FrameLayout implements CopayDetailContract {
    private TextView promptLabel;

    @Keep
    public InactiveOfferView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public InactiveOfferView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InactiveOfferView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this frame as the root attaches the layout to it and returns this frame.
        // The label lookup therefore searches the frame's new children.
        View view = inflate(getContext(), R.layout.wp_appointment_inactive_offer_view, this);
        this.promptLabel = view.findViewById(R.id.wp_inactive_offer_prompt_label);
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel) {
        if (!(viewModel instanceof WaitListEntryItem)) return; // This item doesn't care about this viewModel

        WaitListEntryItem offerModel = (WaitListEntryItem) viewModel;
        // The text is resolved with this view's context each time a matching model is set. It is
        // not bound to later changes in the model.
        TextViewUtils.setText(promptLabel, offerModel.getText(getContext()));
    }

}
