/*
 * Renders one upcoming-appointment row from an AppointmentDetails view model: setViewModel fills
 * the date, provider image, three label groups, a column of status icons and up to two bottom
 * buttons, and sets up click handling. The last bound model is kept in a field, so every click
 * listener and the broadcast receiver act on the current item rather than the one they were
 * created for. The receiver is registered in initViews, registered again on each attach and
 * removed on detach. When the monitoring-status broadcast arrives, only the icon column is
 * rebuilt. Each label group is styled after its texts are set, because the styling depends on
 * which labels ended up visible.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetails;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ImageReference;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.Views.HorizontalIconTextButton;
import epic.mychart.android.library.shared.display.DateStrings;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Date;

/**
 * @suppress
 */
public class UpcomingAppointmentItemView extends FrameLayout implements CopayDetailContract {
    @Keep
    public UpcomingAppointmentItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public UpcomingAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UpcomingAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private ProviderImageView providerImage;
    private TextView visitTitle;
    private TextView startDateLabel;
    private LinearLayout middleLabelGroup;
    private TextView startTimeLabel;
    private TextView arrivalTimeLabel;
    private TextView durationLabel;
    private TextView upcomingProceduresLabel;
    private TextView providerLabel;
    private TextView departmentLabel;
    private TextView locationLabel;
    private TextView arrivalLocationLabel;
    private TextView departmentAddressLabel;
    private DateView dateView;
    private LinearLayout iconLayout;
    private ImageView evisitIcon;

    private LinearLayout bottomButtonsContainer;
    private HorizontalIconTextButton cancelButton;
    private HorizontalIconTextButton echeckinButton;
    private View cancelButtonTopSeparator;
    private View echeckinButtonTopSeparator;

    /**
     * The latest bound model, or null until setViewModel receives an AppointmentDetails. Click
     * handlers and statusReceiver read it when they run and do nothing while it is null.
     */
    private AppointmentDetails viewModel;

    /**
     * Called from every constructor. It inflates the row layout with this view as parent and
     * caches each child view used later. It also registers statusReceiver, so the receiver is live
     * as soon as the view exists, before any attach.
     */
    private void initViews() {
        View childView = inflate(getContext(), R.layout.wp_appointment_list_upcoming_item_view, this);
        dateView = childView.findViewById(R.id.wp_upcoming_appointment_item_date_view);
        providerImage = childView.findViewById(R.id.wp_provider_image);
        visitTitle = childView.findViewById(R.id.wp_appointment_visit_title);
        startDateLabel = childView.findViewById(R.id.wp_appointment_start_date_label);
        startTimeLabel = childView.findViewById(R.id.wp_appointment_start_time_label);
        middleLabelGroup = childView.findViewById(R.id.wp_middle_label_group);
        arrivalTimeLabel = childView.findViewById(R.id.wp_appointment_arrival_time_label);
        durationLabel = childView.findViewById(R.id.wp_appointment_duration_label);
        upcomingProceduresLabel = childView.findViewById(R.id.wp_appointment_number_upcoming_procedures);
        providerLabel = childView.findViewById(R.id.wp_provider_label);
        departmentLabel = childView.findViewById(R.id.wp_department_label);
        locationLabel = childView.findViewById(R.id.wp_location_label);
        arrivalLocationLabel = childView.findViewById(R.id.wp_appointment_arrival_location_label);
        iconLayout = childView.findViewById(R.id.wp_appointment_icon_linear_layout);
        bottomButtonsContainer = childView.findViewById(R.id.wp_bottom_buttons_container);
        cancelButton = childView.findViewById(R.id.wp_appointment_cancel_icon_text_button);
        echeckinButton = childView.findViewById(R.id.wp_appointment_echeckin_icon_text_button);
        departmentAddressLabel = childView.findViewById(R.id.wp_appointment_department_address_label);
        cancelButtonTopSeparator = childView.findViewById(R.id.wp_cancel_button_top_separator);
        echeckinButtonTopSeparator = childView.findViewById(R.id.wp_echeckin_button_top_separator);
        evisitIcon = childView.findViewById(R.id.wp_upcoming_appointment_item_evisit_icon);

        IntentFilter filter = new IntentFilter();
        // Must equal the action string matched in statusReceiver's switch. If the two differ, the
        // receiver stays registered but ignores every broadcast.
        filter.addAction("epic.mychart.android.library.AppointmentLocationManager.BROADCAST_HELLO_PATIENT_APPOINTMENT_MONITORING_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(statusReceiver, filter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers after a detach. Removing first keeps a single registration.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // On the first attach this removes the registration made in initViews and then adds it
        // back. After a detach there is nothing to remove, and the receiver is simply registered
        // again.
        broadcastManager.unregisterReceiver(statusReceiver);
        IntentFilter filter = new IntentFilter();
        filter.addAction("epic.mychart.android.library.AppointmentLocationManager.BROADCAST_HELLO_PATIENT_APPOINTMENT_MONITORING_STATUS_CHANGED");
        broadcastManager.registerReceiver(statusReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in initViews and onAttachedToWindow. Until the next attach,
        // monitoring broadcasts no longer refresh the icons.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel2) {
        if (!(viewModel2 instanceof AppointmentDetails)) {
            return;
        }
        AppointmentDetails viewModel = (AppointmentDetails) viewModel2;
        this.viewModel = viewModel;
        Context context = getContext();

        DateStrings dateStrings = viewModel.getDateRange();
        // With no date range, the DateView still gets a placeholder built from the current time,
        // which replaces any date from an earlier binding. It is then made INVISIBLE rather than
        // GONE, so it keeps its space in the layout.
        if (dateStrings == null) {
            dateView.setViewModel(new DateStrings(new Date(), null));
            dateView.setVisibility(View.INVISIBLE);
        } else {
            dateView.setVisibility(View.VISIBLE);
            dateView.setViewModel(dateStrings);
        }

        // The provider name is read once and reused three times: for the image, for the
        // middle-group visibility test and for providerLabel.
        String providerName = viewModel.getProviderNameText(context);
        ImageReference imageReference = viewModel.getProviderImage();
        // Without an image reference the image is GONE, so its space collapses. The provider name
        // is only passed to the image when a reference exists.
        if (imageReference != null) {
            providerImage.setProviderImage(imageReference, providerName);
            providerImage.setVisibility(View.VISIBLE);
        } else {
            providerImage.setVisibility(View.GONE);
        }

        TextViewUtils.setTextOrHide(visitTitle, viewModel.getDepartmentText(context));
        TextViewUtils.setTextOrHide(startDateLabel, viewModel.getHeaderText(context));
        // First group: whichever of visitTitle and startDateLabel is visible first gets the title
        // style. For example, when the department text hides visitTitle, startDateLabel becomes
        // the heading.
        setLabelGroupStyling(visitTitle, startDateLabel);
        TextViewUtils.setTextOrHide(arrivalTimeLabel, viewModel.getLocationText(context));
        TextViewUtils.setTextOrHide(startTimeLabel, viewModel.getDetailText(context));
        TextViewUtils.setTextOrHide(upcomingProceduresLabel, viewModel.getProcedureCountText(context));
        TextViewUtils.setTextOrHide(durationLabel, viewModel.getVisitTypeText(context));
        setLabelGroupStyling(arrivalTimeLabel, startTimeLabel, upcomingProceduresLabel, durationLabel);
        setLabelGroupStyling(arrivalTimeLabel, startTimeLabel, upcomingProceduresLabel, durationLabel);
        // This test reads the visibility of the four labels, so it must run after their
        // setTextOrHide calls. A non-empty provider name alone also keeps middleLabelGroup
        // visible, even when all four labels are hidden.
        if (hasVisibleView(arrivalTimeLabel, startTimeLabel, upcomingProceduresLabel, durationLabel) ||
                !TextUtil.isEmpty(providerName)) {
            middleLabelGroup.setVisibility(VISIBLE);
        } else {
            middleLabelGroup.setVisibility(GONE);
        }

        TextViewUtils.setTextOrHide(providerLabel, providerName);
        TextViewUtils.setTextOrHide(departmentLabel, viewModel.getProviderSpecialtyText(context));
        TextViewUtils.setTextOrHide(locationLabel, viewModel.getContactText(context));
        TextViewUtils.setTextOrHide(arrivalLocationLabel, viewModel.getStatusText(context));
        TextViewUtils.setTextOrHide(departmentAddressLabel, viewModel.getSecondaryLocationText(context));
        // Third group of five labels. Their argument order decides which visible label gets the
        // primary style.
        setLabelGroupStyling(providerLabel, departmentLabel, locationLabel, arrivalLocationLabel, departmentAddressLabel);

        // updateIcons also runs from statusReceiver with the stored model. It depends only on its
        // argument and on views already cached by initViews.
        updateIcons(viewModel);

        updateButtons(viewModel);

        // When showDirections is true, the whole row is enabled and a tap calls openEvisit on the
        // stored model. Otherwise the listener is removed and the row is disabled, so a row
        // rebound to another item does not keep the earlier handler.
        if (viewModel.showDirections()) {
            setEnabled(true);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the field when the tap happens, not the captured parameter, so the tap
                    // always acts on the most recent binding.
                    if (UpcomingAppointmentItemView.this.viewModel == null) {
                        return;
                    }
                    UpcomingAppointmentItemView.this.viewModel.openEvisit();
                }
            });
        } else {
            setOnClickListener(null);
            setEnabled(false);
        }
    }

    /**
     * Clears and rebuilds the icon column on every call, so repeated calls from setViewModel and
     * from each broadcast never stack duplicate icons. At most one video icon is added, and the
     * active one wins when showTime is true. The barcode, external-data and geo-monitoring icons
     * are each added on their own conditions, in that order. For example, showTime false,
     * showDepartment true and hasProvider true give the disabled video icon followed by the
     * external icon with a top margin.
     */
    private void updateIcons(@NonNull AppointmentDetails viewModel) {
        iconLayout.removeAllViews();
        boolean hasIcon = false;
        if (viewModel.showTime()) {
            addIconView(R.drawable.wp_video_visit_list, false);
            hasIcon = true;
        } else if (viewModel.showDepartment()) {
            addIconView(R.drawable.wp_video_visit_list_disabled, false);
            hasIcon = true;
        }
        if (viewModel.hasLocation()) {
            addIconView(R.drawable.wp_icon_2d_barcode, false);
            hasIcon = true;
        }
        if (viewModel.hasProvider()) {
            addClickableIconView(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
            hasIcon = true;
        }
        if (viewModel.canShowCheckIn(getContext())) {
            addIconView(R.drawable.wp_icon_geo_monitored_active_animated, true);
            hasIcon = true;
        }
        iconLayout.setVisibility(hasIcon ? VISIBLE : GONE);
        // evisitIcon is not inside iconLayout. It is toggled on its own and stays visible even
        // when iconLayout is GONE.
        evisitIcon.setVisibility(viewModel.showEvisit() ? VISIBLE : GONE);
    }

    @NonNull
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String event = intent.getAction();
            if (StringUtils.isNullOrWhiteSpace(event)) {
                return;
            }

            switch (event) {
                case "epic.mychart.android.library.AppointmentLocationManager.BROADCAST_HELLO_PATIENT_APPOINTMENT_MONITORING_STATUS_CHANGED": {
                    // Before the first successful bind there is no model, so the broadcast changes
                    // nothing.
                    if (viewModel != null) {
                        updateIcons(viewModel);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Appends a wrap-content icon with weight 0, so it takes no share of extra space. Its padding
     * comes from wp_general_celliconpadding, rounded to whole pixels; for example, 4.6px becomes 5
     * on every side. Tinting is applied before the animation check. An Animatable drawable that is
     * not already running is started, so an animated icon moves as soon as it is added.
     */
    private void addIconView(int resId, boolean tintIcon) {
        ImageView imageView = new ImageView(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
        float padding = getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding);

        imageView.setLayoutParams(params);
        imageView.setImageResource(resId);
        int paddingRounded = Math.round(padding);
        imageView.setPadding(paddingRounded, paddingRounded, paddingRounded, paddingRounded);

        if (tintIcon) {
            ViewUtil.tintDrawable(imageView.getDrawable());
        }

        if (imageView.getDrawable() instanceof Animatable) {
            Animatable animatable = (Animatable) imageView.getDrawable();
            if (!animatable.isRunning()) {
                animatable.start();
            }
        }

        iconLayout.addView(imageView);
    }

    /**
     * Adds a square icon sized from dimenRes (rounded to pixels) with the same padding as
     * addIconView. A tap calls openDirections on whichever model is bound at tap time. The content
     * description gives screen readers a label, since the icon has no text.
     */
    private void addClickableIconView(int resId, int dimenRes) {
        ImageView imageView = new ImageView(getContext());

        float size = getContext().getResources().getDimension(dimenRes);
        int sizeRounded = Math.round(size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeRounded, sizeRounded, 0.0f);
        int margin = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin_half));
        if (iconLayout.getChildCount() != 0) {
            // If there is another view in the layout, add a top margin to space this icon from it.
            params.topMargin = margin;
        }

        imageView.setLayoutParams(params);
        imageView.setImageResource(resId);
        float padding = getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding);
        int paddingRounded = Math.round(padding);
        imageView.setPadding(paddingRounded, paddingRounded, paddingRounded, paddingRounded);
        imageView.setClickable(true);
        imageView.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UpcomingAppointmentItemView.this.viewModel == null) {
                    return;
                }
                UpcomingAppointmentItemView.this.viewModel.openDirections();
            }
        });
        iconLayout.addView(imageView);
    }

    /**
     * When neither flag is set, the container is hidden and both buttons keep whatever model and
     * listener they had before. Otherwise each button and its top separator are shown or hidden as
     * a pair, independently of the other. The echeckinButton slot follows canRescheduleNow, shows
     * getPrimaryAction and calls tapAppointment. The cancelButton slot follows isCheckInAvailable,
     * shows getSecondaryAction and calls checkIn.
     */
    private void updateButtons(@NonNull AppointmentDetails viewModel) {
        boolean rescheduleAvailable = viewModel.canRescheduleNow();
        boolean checkinAvailable = viewModel.isCheckInAvailable();
        if (!rescheduleAvailable && !checkinAvailable) {
            // Hide buttons and don't update their content.
            bottomButtonsContainer.setVisibility(GONE);
        } else {
            bottomButtonsContainer.setVisibility(VISIBLE);
            if (rescheduleAvailable) {
                echeckinButton.setVisibility(VISIBLE);
                echeckinButtonTopSeparator.setVisibility(VISIBLE);
                echeckinButton.setViewModel(viewModel.getPrimaryAction());
                echeckinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UpcomingAppointmentItemView.this.viewModel == null) {
                            return;
                        }
                        UpcomingAppointmentItemView.this.viewModel.tapAppointment();
                    }
                });

            } else {
                echeckinButtonTopSeparator.setVisibility(GONE);
                echeckinButton.setVisibility(GONE);
            }

            if (checkinAvailable) {
                cancelButton.setVisibility(VISIBLE);
                cancelButtonTopSeparator.setVisibility(VISIBLE);
                cancelButton.setViewModel(viewModel.getSecondaryAction());
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UpcomingAppointmentItemView.this.viewModel == null) {
                            return;
                        }
                        UpcomingAppointmentItemView.this.viewModel.checkIn();
                    }
                });

            } else {
                cancelButton.setVisibility(GONE);
                cancelButtonTopSeparator.setVisibility(GONE);
            }
        }
    }

    /**
     * First resets every label to the secondary callout style, then gives the title style to the
     * first visible label in argument order and stops. For example, with arrivalTimeLabel hidden
     * and startTimeLabel visible, startTimeLabel gets Title3 and the other three stay secondary.
     * If no label is visible, all of them stay secondary.
     */
    private void setLabelGroupStyling(@NonNull TextView... labels) {
        final int primaryLabelStyle = R.style.WP_Text_Title3;
        final int secondaryLabelStyle = R.style.WP_Text_Callout_Secondary;

        for (TextView label : labels) {
            label.setTextAppearance(getContext(), secondaryLabelStyle);
        }

        for (TextView label : labels) {
            if (label.getVisibility() == VISIBLE) {
                label.setTextAppearance(getContext(), primaryLabelStyle);
                break;
            }
        }
    }

    /**
     * Returns true at the first non-null visible view and skips null entries. A null array, an
     * empty array or all-hidden views give false.
     */
    private boolean hasVisibleView(@NonNull TextView... textViews) {
        if (textViews == null) {
            return false;
        }

        for (TextView view: textViews) {
            if (view != null && view.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
