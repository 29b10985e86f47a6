/*
 * Binds one future appointment to a card layout inflated into this frame. setViewModel accepts
 * only an AppointmentCardViewModel, copies its labels into five text views and its date into a
 * DateView, rebuilds the icon row, and enables the card click only when the model asks for an
 * action. The model is kept in a field, so both the card click and the outside-organization icon
 * click reach whichever model was bound last. Each bind resets the icon row and the click state,
 * so a reused view shows only the latest model's icons and click behavior.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentCardViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

public class FutureAppointmentItemView extends FrameLayout implements CopayDetailContract {
    private CardView cardView;
    private DateView dateView;
    private TextView titleView;
    private TextView providerNameLabel;
    private TextView locationNameLabel;
    private TextView arriveTimeLabel;
    private TextView startTimeLabel;
    private LinearLayout iconLayout;

    /**
     * Last card model bound. It stays null until setViewModel receives an
     * AppointmentCardViewModel, which is why both click listeners check it before use.
     */
    @Nullable
    private AppointmentCardViewModel viewModel;

    @Keep
    public FutureAppointmentItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public FutureAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        // Inflating with this as root attaches the layout to the frame and returns this frame, so
        // the lookups below search the inflated children.
        View view = inflate(getContext(), R.layout.wp_apt_item_simple_future, this);
        cardView = view.findViewById(R.id.wp_future_appointment_card_view);
        dateView = view.findViewById(R.id.wp_future_appointment_date_view);
        titleView = view.findViewById(R.id.wp_appointment_visit_title);
        providerNameLabel = view.findViewById(R.id.wp_provider_name_external_label);
        locationNameLabel = view.findViewById(R.id.wp_location_name_label);
        arriveTimeLabel = view.findViewById(R.id.wp_arrive_time_label);
        startTimeLabel = view.findViewById(R.id.wp_start_time_label);
        iconLayout = view.findViewById(R.id.wp_appointment_icon_linear_layout);
        // The background is the session's server color 6, read once at construction; nothing here
        // repaints an existing view later.
        setBackgroundColor(SessionStore.getServerColor6());
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel) {
        // Models of any other AppointmentViewModel3 type are ignored, and the view keeps whatever
        // it showed before.
        if (!(viewModel instanceof AppointmentCardViewModel)) {
            return;
        }
        final AppointmentCardViewModel appointmentCardViewModel = (AppointmentCardViewModel)viewModel;
        this.viewModel = appointmentCardViewModel;
        final Context context = getContext();

        if (appointmentCardViewModel.getDateAndZone() != null) {
            dateView.setViewModel(appointmentCardViewModel.getDateAndZone());
            dateView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the date column's space, so the rest of the card
            // does not shift when there is no date.
            dateView.setVisibility(INVISIBLE);
        }
        // Each view takes its text from a model getter: the title view gets getProviderLabel, and
        // the next two views get getLocationLabel and getStatusLabel.
        TextViewUtils.setText(titleView, appointmentCardViewModel.getProviderLabel(getContext()));

        String providerName = appointmentCardViewModel.getLocationLabel(context);
        TextViewUtils.setText(providerNameLabel, providerName);

        String locationName = appointmentCardViewModel.getStatusLabel(context);
        TextViewUtils.setText(locationNameLabel, locationName);
        // The arrive-time view takes getTimeLabel, and the start-time view takes getDateLabel.
        TextViewUtils.setText(arriveTimeLabel, appointmentCardViewModel.getTimeLabel(getContext()));
        TextViewUtils.setText(startTimeLabel, appointmentCardViewModel.getDateLabel(getContext()));

        addIcons(appointmentCardViewModel);

        if (appointmentCardViewModel.isShowAction()){
            cardView.setEnabled(true);
            // The listener reads the field at click time instead of capturing the local, so a
            // click after a rebind reaches the newest model.
            cardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(FutureAppointmentItemView.this.viewModel != null) {
                        FutureAppointmentItemView.this.viewModel.onSelected();
                    }
                }
            });
        }
        else {
            // Clearing the listener and disabling the card stops a reused card, bound earlier to
            // an actionable model, from still responding.
            cardView.setOnClickListener(null);
            cardView.setEnabled(false);
        }
    }

    /**
     * Icon row order is at most one video icon, then the barcode icon, then the
     * outside-organization icon. The video icon is the enabled one when isShowProvider is true,
     * else the disabled one when isShowDate is true. For example, provider and location flags true
     * with the rest false give two icons.
     */
    private void addIcons(AppointmentCardViewModel appointmentCardViewModel){
        // Cleared first so rebinding does not append to the previous model's icons.
        iconLayout.removeAllViews();
        if (appointmentCardViewModel.isShowProvider()) {
            addIcon(R.drawable.wp_video_visit_list);
        } else if (appointmentCardViewModel.isShowDate()) {
            addIcon(R.drawable.wp_video_visit_list_disabled);
        }
        if (appointmentCardViewModel.isShowLocation()) {
            addIcon(R.drawable.wp_icon_2d_barcode);
        }
        if (appointmentCardViewModel.isShowTime()){
            addOutsideOrgIcon(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
        }
    }

    private void addIcon(int imageResource){
        ImageView imageView = new ImageView(getContext());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0);
        // Padding is the cell icon padding dimension in pixels, rounded to an int and applied on
        // all four sides; for example, 10.5px becomes 11.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        imageView.setLayoutParams(params);
        imageView.setImageResource(imageResource);
        imageView.setPadding(padding, padding, padding, padding);
        iconLayout.addView(imageView);
    }

    // Adds a clickable icon for data from an outside organization
    private void addOutsideOrgIcon(int imageResource, int sizeResource){
        ImageView imageView = new ImageView(getContext());
        // Unlike addIcon, this icon gets a fixed square size from sizeResource instead of wrapping
        // its drawable.
        int imageSize = Math.round(getContext().getResources().getDimension(sizeResource));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize,
                imageSize,
                0);
        int margin = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin_half));
        // The top margin only separates this icon from icons already in the row. With the barcode
        // icon present (child count 1) it gets half the general margin; added alone, it gets none.
        if (iconLayout.getChildCount() != 0) {
            params.topMargin = margin;
        }
        imageView.setLayoutParams(params);
        imageView.setImageResource(imageResource);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        imageView.setPadding(padding, padding, padding, padding);
        // Made clickable and given the outside-organization label as content description, so
        // accessibility services have text to read for it.
        imageView.setClickable(true);
        imageView.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no model there is nothing to notify, so the click is dropped.
                if (viewModel == null) {
                    return;
                }
                viewModel.onDetailsSelected();
            }
        });
        iconLayout.addView(imageView);
    }
}
