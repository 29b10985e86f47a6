/*
 * Shows an upcoming appointment's arrival time, start time and duration, along with a share icon
 * and up to two icon buttons, all taken from an AppointmentActions model. setViewModel stores the
 * model, fills the labels, and shows or hides each part depending on which values are present.
 * Click listeners read the stored field when tapped, so they always act on the model bound most
 * recently. The start time's style depends on whether there is arrival text. Containers collapse
 * when none of their contents are present.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentRequests;
import epic.mychart.android.library.appointments.viewmodels.AppointmentActions;
import epic.mychart.android.library.shared.Views.VerticalIconTextButton;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.ViewUtil;

public class TimeView extends LinearLayout {

    private TextView arrivalTimeLabel;
    private TextView startTimeLabel;
    private TextView durationLabel;
    private ImageView earlyArrivalReasonImage;

    private VerticalIconTextButton cancelButton;
    private VerticalIconTextButton calendarButton;
    private LinearLayout arrivalInfoContainer;
    private LinearLayout iconButtonContainer;

    /**
     * Replaced on each setViewModel call. The listeners read this field rather than the method
     * argument, so after a rebind, taps go to the newest model.
     */
    @Nullable private AppointmentActions viewModel;

    @Keep
    public TimeView(Context context) {
        super(context);
        initViews();
    }

    public TimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TimeView(Context context, @Nullable AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_future_appointment_time, this);

        arrivalInfoContainer = (LinearLayout)findViewById(R.id.wp_arrival_info_container);
        arrivalTimeLabel = (TextView)findViewById(R.id.wp_arrival_time_label);
        earlyArrivalReasonImage = (ImageView) findViewById(R.id.wp_early_arrival_reason_button_image_view);
        startTimeLabel = (TextView)findViewById(R.id.wp_start_time_label);
        durationLabel = (TextView)findViewById(R.id.wp_duration_label);

        iconButtonContainer = (LinearLayout)findViewById(R.id.wp_icon_button_container);
        cancelButton = (VerticalIconTextButton)findViewById(R.id.wp_cancel_button);
        calendarButton = (VerticalIconTextButton)findViewById(R.id.wp_calendar_button);

        // Tints the share image's drawable once, when the view is built; setViewModel does not
        // change it.
        ViewUtil.tintDrawable(earlyArrivalReasonImage.getDrawable());
    }

    public void setViewModel(@NonNull AppointmentActions viewModel) {
        this.viewModel = viewModel;
        final Context context = getContext();

        String arrivalTimeText = viewModel.getSubtitleText(context);
        TextViewUtils.setText(arrivalTimeLabel, arrivalTimeText);
        // When there is no arrival text, whether null, empty or only whitespace like "  ", the
        // start time becomes the main title-style line. Otherwise it is a secondary callout below
        // the arrival time.
        if (StringUtils.isNullOrWhiteSpace(arrivalTimeText)) {
            startTimeLabel.setTextAppearance(context, R.style.WP_Text_Title3);
            startTimeLabel.setTextColor(ViewUtil.getThemeColor(context, android.R.attr.textColorPrimary));
        }
        else {
            startTimeLabel.setTextAppearance(context, R.style.WP_Text_Callout_Secondary);
            startTimeLabel.setTextColor(ViewUtil.getThemeColor(context, android.R.attr.textColorSecondary));
        }

        // The early-arrival image acts as a share button. When sharing is not offered, its
        // listener is removed as well as the image being hidden.
        if (viewModel.isShareable(context)) {
            earlyArrivalReasonImage.setVisibility(VISIBLE);
            earlyArrivalReasonImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TimeView.this.viewModel != null) {
                        TimeView.this.viewModel.shareAppointment(context);
                    }
                }
            });
        } else {
            earlyArrivalReasonImage.setVisibility(GONE);
            earlyArrivalReasonImage.setOnClickListener(null);
        }

        boolean hasArrivalTime = !StringUtils.isNullOrWhiteSpace(arrivalTimeText);
        // The arrival row is hidden only when there is neither arrival text nor a share icon. For
        // example, a shareable model with blank arrival text still shows the row.
        if (hasArrivalTime || viewModel.isShareable(context)) {
            arrivalInfoContainer.setVisibility(VISIBLE);
        }
        else {
            arrivalInfoContainer.setVisibility(GONE);
        }

        TextViewUtils.setText(startTimeLabel, viewModel.getPrimaryText(context));
        TextViewUtils.setText(durationLabel, viewModel.getSecondaryText(context));

        IconData cancelIcon = viewModel.getPrimaryButton();
        // With no primary icon, the listener is removed and the button is hidden, so a rebound
        // view keeps no action from the previous model.
        if (cancelIcon == null) {
            cancelButton.setOnClickListener(null);
            cancelButton.setVisibility(GONE);
        } else {
            cancelButton.setVisibility(VISIBLE);
            cancelButton.setViewModel(cancelIcon);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TimeView.this.viewModel != null) {
                        TimeView.this.viewModel.performPrimaryAction();
                    }
                }
            });
            // Only the CANCEL_RESCHEDULE action type gets the smaller label size. The dimension
            // resource is read as a pixel value.
            if(viewModel.getActionType() == AppointmentRequests.CancelOrReschedule.CANCEL_RESCHEDULE ){
                cancelButton.setLabelTextSize(0, context.getResources().getDimension(R.dimen.wp_future_appt_icon_text_size_small));
            }
        }
        // The accept text is set as the content description whether or not the button is shown.
        cancelButton.setContentDescription(viewModel.getAcceptText(context));

        IconData calendarIcon = viewModel.getSecondaryButton();
        // Same pattern as the primary button; when this button is shown, a tap opens the
        // appointment details.
        if (calendarIcon == null) {
            calendarButton.setOnClickListener(null);
            calendarButton.setVisibility(GONE);
        } else {
            calendarButton.setVisibility(VISIBLE);
            calendarButton.setViewModel(calendarIcon);
            calendarButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TimeView.this.viewModel != null) {
                        TimeView.this.viewModel.openDetails();
                    }
                }
            });
        }

        // The whole button row collapses only when both icons are missing. If either one is
        // present, the row stays visible.
        if (calendarIcon == null && cancelIcon == null) {
            iconButtonContainer.setVisibility(GONE);
        }
        else {
            iconButtonContainer.setVisibility(VISIBLE);
        }
    }
}
