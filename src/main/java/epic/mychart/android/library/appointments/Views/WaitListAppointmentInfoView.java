/*
 * A card that describes a wait-list offer. initView inflates the layout into this view, caches six
 * child views and colors the header text from SessionStore. setViewModel then fills them from a
 * WaitListOfferItem through TextViewUtils.setTextOrHide and the DateView. The string getters read
 * back the text currently shown in the labels, not the model, so they reflect whatever
 * setViewModel last wrote.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.WaitListOfferItem;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.display.DateStrings;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

public class WaitListAppointmentInfoView extends LinearLayout {
    private TextView headerLabel;

    private DateView dateView;

    private TextView timeLabel;

    private TextView visitTypeLabel;

    private TextView providerLabel;

    private TextView departmentLabel;

    @Keep
    public WaitListAppointmentInfoView(Context context) {
        super(context);
        initView();
    }

    public WaitListAppointmentInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WaitListAppointmentInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View contentView = inflate(getContext(), R.layout.wp_wait_list_appointment_info_view, this);

        headerLabel = contentView.findViewById(R.id.wp_offer_info_header);
        dateView = contentView.findViewById(R.id.wp_offer_date_view);
        timeLabel = contentView.findViewById(R.id.wp_offer_info_time_label);
        visitTypeLabel = contentView.findViewById(R.id.wp_offer_info_visit_type_label);
        providerLabel = contentView.findViewById(R.id.wp_offer_info_provider_label);
        departmentLabel = contentView.findViewById(R.id.wp_offer_info_department_label);

        // Override the default text color of the header.
        headerLabel.setTextColor(SessionStore.getServerColor8());
    }

    /**
     * When there is no date, the DateView keeps whatever it showed before and is only made
     * INVISIBLE, so its space is kept.
     */
    public void setViewModel(@NonNull WaitListOfferItem appointmentDetails) {
        Context context = getContext();

        TextViewUtils.setTextOrHide(headerLabel, appointmentDetails.getTitle(context));
        DateStrings dateStrings = appointmentDetails.getDateTime();
        if (dateStrings == null) {
            dateView.setVisibility(View.INVISIBLE);
        } else {
            dateView.setVisibility(View.VISIBLE);
            dateView.setViewModel(dateStrings);
        }

        TextViewUtils.setTextOrHide(timeLabel, appointmentDetails.getTimeText(context));
        TextViewUtils.setTextOrHide(visitTypeLabel, appointmentDetails.getPrimaryText(context));
        TextViewUtils.setTextOrHide(providerLabel, appointmentDetails.getProviderName(context));
        TextViewUtils.setTextOrHide(departmentLabel, appointmentDetails.getDepartmentName(context));
    }

    /**
     * Reads the label's current text, so the result depends on the last setViewModel call.
     */
    public String getVisitName() {
        return visitTypeLabel.getText().toString();
    }

    /**
     * Returns the cached DateView itself, so changes a caller makes show up in this card.
     */
    public DateView getDateView() {
        return dateView;
    }

    public String getTime() {
        return timeLabel.getText().toString();
    }

    public String getProviderName() {
        return providerLabel.getText().toString(); }

    public String getDepartmentName() {
        return departmentLabel.getText().toString();
    }
}
