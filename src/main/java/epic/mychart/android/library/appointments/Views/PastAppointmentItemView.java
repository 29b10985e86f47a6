/*
 * Renders one past-appointment row from an AppointmentActionsViewModel. Each constructor inflates
 * the layout once; setViewModel then fills the date, title, discharge, provider and department
 * text and decides which action buttons appear. The accepted model is kept in a field, and every
 * click handler reads that field when clicked, so a reused row acts on the model it shows now.
 * Before binding, the view drops any bindings it already holds. That stops a recycled row from
 * reacting to the model it showed before its action-in-progress flag changes the unread marker and
 * title weight.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentActionsViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.Views.HorizontalIconTextButton;
import epic.mychart.android.library.shared.display.DateStrings;
import epic.mychart.android.library.utilities.CompatUtils;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * A custom view which represents a past appointment item, meant to be displayed in a list of appointments.
 */
public class PastAppointmentItemView extends FrameLayout implements CopayDetailContract {
    /**
     * Child views are looked up once in initViews and reused on every setViewModel call, so
     * rebinding a row never inflates the layout again.
     */
    private DateView dateView;

    private TextView visitTitleLabel;
    private TextView providerExternalLabel;
    private TextView departmentExternalLabel;
    private LinearLayout iconLayout;
    private View unreadView;
    private LinearLayout clickableView;
    private TextView dischargeDateLabel;
    private HorizontalIconTextButton notesButton;
    private HorizontalIconTextButton avsButton;
    /**
     * Stays visible only when both the visit summary button and the notes button are shown,
     * because either branch in setViewModel can hide it.
     */
    private View spacerMiddle;

    /**
     * Last model that setViewModel accepted, null until then; click handlers check it for null
     * before using it.
     */
    @Nullable
    private AppointmentActionsViewModel viewModel;

    @Keep
    public PastAppointmentItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public PastAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PastAppointmentItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Inflating with this view as the root attaches the layout's children to this FrameLayout, so
     * the lookups below search this view's own hierarchy.
     */
    private void initViews() {
        View rootView = inflate(getContext(), R.layout.wp_apt_item_simple_past, this);
        dateView = rootView.findViewById(R.id.wp_past_appointment_date_view);
        visitTitleLabel = rootView.findViewById(R.id.wp_appointment_visit_title);
        providerExternalLabel = rootView.findViewById(R.id.wp_provider_external_label);
        departmentExternalLabel = rootView.findViewById(R.id.wp_department_external_data_label);
        iconLayout = rootView.findViewById(R.id.wp_appointment_icon_linear_layout);
        unreadView = rootView.findViewById(R.id.wp_unread_appointment_view);
        clickableView = rootView.findViewById(R.id.wp_past_appointment_clickable_view);
        dischargeDateLabel = rootView.findViewById(R.id.wp_appointment_discharge_date_label);
        notesButton = rootView.findViewById(R.id.wp_past_appointment_notes_icon_text_button);
        avsButton = rootView.findViewById(R.id.wp_past_appointment_avs_icon_text_button);
        spacerMiddle = rootView.findViewById(R.id.wp_button_spacer_middle);
        // The background colour comes from the session store each time a row is built, not from
        // the layout.
        setBackgroundColor(SessionStore.getServerColor6());
    }

    @Override
    public void setViewModel(@NonNull final AppointmentViewModel3 appointmentViewModel3) {
        // Only AppointmentActionsViewModel is handled; any other model is ignored and the row
        // keeps its previous content, bindings and stored model.
        if (!(appointmentViewModel3 instanceof AppointmentActionsViewModel)) {
            return;
        }
        AppointmentActionsViewModel viewModel = (AppointmentActionsViewModel) appointmentViewModel3;
        this.viewModel = viewModel;
        // Removes every binding where this view is the observer, so a reused row stops getting
        // updates from the model it showed before.
        PEBindingManager.removeBindingsFromObserver(this);
        final Context context = this.getContext();
        DateStrings dateInfo = viewModel.getDateInfo();

        // INVISIBLE keeps the date view's space in the layout, unlike GONE.
        if (dateInfo == null) {
            dateView.setVisibility(INVISIBLE);
        } else {
            dateView.setVisibility(VISIBLE);
            dateView.setViewModel(dateInfo);
        }

        TextViewUtils.setText(visitTitleLabel, viewModel.getHeaderText(context));
        TextViewUtils.setText(dischargeDateLabel, viewModel.getDischargeText(context));
        String providerExternalDataText = viewModel.getProviderText(context);
        TextViewUtils.setText(providerExternalLabel, providerExternalDataText);
        String departmentExternalDataText = viewModel.getDepartmentText(context);
        TextViewUtils.setText(departmentExternalLabel, departmentExternalDataText);
        updateExternalDataIcon(viewModel);
        // bindAndFire runs the listener once right away with the current flag, then again on every
        // change.
        viewModel.getActionInProgress().bindAndFire(this, new IPEChangeEventListener() {
            @Override
            public void onChange(@NonNull Object connector, @Nullable Object oldValue, @Nullable Object newValue) {
                updateUnread((PastAppointmentItemView) connector, (Boolean) oldValue, (Boolean) newValue);
            }

            // Both branches reapply the Title3 appearance and set the typeface after it, so the
            // chosen weight is not replaced by the style's own typeface.
            public void updateUnread(@NonNull PastAppointmentItemView connector, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                // A null flag is treated like false: the unread marker is hidden and the title
                // uses normal weight.
                if (newValue != null && newValue) {
                    unreadView.setVisibility(VISIBLE);
                    CompatUtils.setTextAppearanceCompat(context, connector.visitTitleLabel, R.style.WP_Text_Title3);
                    connector.visitTitleLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else {
                    unreadView.setVisibility(INVISIBLE);
                    CompatUtils.setTextAppearanceCompat(context, connector.visitTitleLabel, R.style.WP_Text_Title3);
                    connector.visitTitleLabel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }
        });

        // When the visit summary is not allowed, the else branch makes the row unclickable and
        // hides both buttons and the spacer.
        if (viewModel.isVisitSummaryAllowed()) {
            clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field, not the local, so the click opens the summary for whichever
                    // model is bound when the user taps.
                    if (PastAppointmentItemView.this.viewModel == null) {
                        return;
                    }
                    PastAppointmentItemView.this.viewModel.openVisitSummary();
                }
            });
            // Spacer outcome, traced: summary shown and notes shown gives a visible spacer;
            // summary shown and notes hidden hides it at the notes branch; summary hidden hides it
            // here.
            if (viewModel.isVisitSummaryShown()) {
                avsButton.setVisibility(VISIBLE);
                spacerMiddle.setVisibility(VISIBLE);
                avsButton.setViewModel(viewModel.getVisitSummaryButton());
                // Icons in both action buttons are drawn at 80 percent of their normal scale.
                avsButton.setImageViewScale(0.8f);
                avsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PastAppointmentItemView.this.viewModel != null) {
                            PastAppointmentItemView.this.viewModel.openVisitSummary();
                        }
                    }
                });
            } else {
                avsButton.setVisibility(GONE);
                spacerMiddle.setVisibility(GONE);
            }
            if (viewModel.isNotesShown()) {
                notesButton.setVisibility(VISIBLE);
                notesButton.setViewModel(viewModel.getNotesButton());
                notesButton.setImageViewScale(0.8f);
                notesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PastAppointmentItemView.this.viewModel != null) {
                            PastAppointmentItemView.this.viewModel.openNotes();
                        }
                    }
                });
            } else {
                notesButton.setVisibility(GONE);
                spacerMiddle.setVisibility(GONE);
            }
        } else {
            // Clearing the listener matters for recycled rows that got one from an earlier model.
            clickableView.setOnClickListener(null);
            notesButton.setVisibility(GONE);
            avsButton.setVisibility(GONE);
            spacerMiddle.setVisibility(GONE);
        }
    }

    /**
     * All icons are removed first, so repeated setViewModel calls never stack icons; at most one
     * icon is added back.
     */
    private void updateExternalDataIcon(final AppointmentActionsViewModel viewModel) {
        iconLayout.removeAllViews();
        if (viewModel.canViewSummary()) {
            addIconView(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
        }
    }

    /**
     * Builds a square icon whose side comes from the given dimension resource, rounded to whole
     * pixels (for example 23.6px becomes 24). A weight of zero keeps the icon at that fixed size
     * in the LinearLayout.
     */
    private void addIconView(int resourceId, int sizeId) {
        ImageView imageView = new ImageView(getContext());
        int iconSize = Math.round(getContext().getResources().getDimension(sizeId));
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize, 0.0f);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        imageView.setLayoutParams(iconParams);
        imageView.setImageResource(resourceId);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setClickable(true);
        imageView.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This viewModel is the stored field, not the earlier parameter, so the tap opens
                // the survey for the model bound when the user taps.
                if (viewModel == null) {
                    return;
                }

                viewModel.openSurvey();
            }
        });
        iconLayout.addView(imageView);
    }
}
