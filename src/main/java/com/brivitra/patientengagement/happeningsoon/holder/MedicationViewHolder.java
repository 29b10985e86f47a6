/*
 * Fills one medication row: name, dose text, ordering provider, administration status and
 * documenting provider, plus an optional inline education button. The adapter drives the row
 * through onMedicationSelected, which sets each section's visibility and click listener on every
 * bind because holders are recycled. Provider taps go to the supplied ProviderSelectionListener.
 * Chevrons are tinted from the encounter context's organization theme, while text and status
 * colors come from the theme argument, all through TaskStatusViewHolder.setTintColor.
 * bindInlineEducation is a separate call that wires the info button and makes it visible.
 */
package com.brivitra.patientengagement.happeningsoon.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.listener.MedicationSelectionListener;
import com.brivitra.patientengagement.happeningsoon.listener.ProviderSelectionListener;
import com.brivitra.patientengagement.happeningsoon.model.EventDetails;
import com.brivitra.patientengagement.happeningsoon.model.EventProvider;

/**
 * ViewHolder for displaying medication details.
 */

public class MedicationViewHolder extends RecyclerView.ViewHolder implements MedicationSelectionListener {

    private View itemView;

    private TextView medNameView;
    private TextView doseRouteFrequencyView;
    private View dividerLine;

    private InlineEducationView infoButton;
    private ConstraintLayout infoContainer;

    private ConstraintLayout orderingProviderContainer;
    private TextView orderingProviderNameView;
    private ProviderImageView orderingProviderImage;
    private ImageView orderingProviderChevron;

    private ConstraintLayout providerDivider;

    private ConstraintLayout adminContainer;
    private ImageView statusIcon;
    private TextView statusTextView;
    private TextView statusProviderView;
    private ImageView statusProviderChevron;

    public MedicationViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        findViews();
    }

    /**
     * Looks up every child view once at construction, so each later bind only updates the cached
     * references.
     */
    private void findViews() {
        medNameView = itemView.findViewById(R.id.event_details_med_admin_med_name);
        doseRouteFrequencyView = itemView.findViewById(R.id.event_details_med_admin_dose_route_frequency);
        dividerLine = itemView.findViewById(R.id.event_details_med_admin_divider_line);

        infoButton = itemView.findViewById(R.id.event_details_med_admin_info_button);
        infoContainer = itemView.findViewById(R.id.event_details_med_info_container);

        orderingProviderContainer = itemView.findViewById(R.id.event_details_med_admin_ordering_provider_container);
        orderingProviderNameView = itemView.findViewById(R.id.event_details_med_admin_ordering_provider_name);
        orderingProviderImage = itemView.findViewById(R.id.event_details_med_admin_ordering_provider_image);
        orderingProviderChevron = itemView.findViewById(R.id.event_details_med_admin_ordering_provider_chevron);

        providerDivider = itemView.findViewById(R.id.event_details_med_provider_divider);

        adminContainer = itemView.findViewById(R.id.event_details_med_admin_container);
        statusIcon = itemView.findViewById(R.id.event_details_med_admin_status_icon);
        statusTextView = itemView.findViewById(R.id.event_details_med_admin_status_text);
        statusProviderView = itemView.findViewById(R.id.event_details_med_admin_status_provider);
        statusProviderChevron = itemView.findViewById(R.id.event_details_med_admin_status_provider_chevron);
    }

    /**
     * Binds the inline education view
     */
    public void bindInlineEducation(IInlineEducationSource source,
                                    IComponentHost componentHost,
                                    EncounterContext contextContainer,
                                    Fragment fragment) {
        // The encounter context fills two separate parameters of the inline education view.
        infoButton.setInlineEducationSource(source, componentHost, contextContainer,
                                            contextContainer, fragment);

        // Taps anywhere in the info container are forwarded to the education view's click handler,
        // so the whole container acts as the button.
        infoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoButton.onInlineEducationViewClick();
            }
        });

        infoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Rebinds the whole row for one medication. isDividerVisible is unboxed right away, so callers
     * must pass a non-null value. The context is dereferenced without a check. The ordering
     * provider and documenting provider sections each hide themselves when their provider is
     * absent.
     */
    @Override
    public void onMedicationSelected(final EventDetails.Medication2 medication,
                                     final EncounterContext context,
                                     Boolean isInpatient,
                                     IPETheme theme,
                                     final ProviderSelectionListener listener,
                                     Boolean isDividerVisible) {

        if (isDividerVisible) {
            dividerLine.setVisibility(View.VISIBLE);
        } else {
            dividerLine.setVisibility(View.GONE);
        }

        medNameView.setText(medication.getName());
        // The name color is fixed to the app's black color resource and is not taken from the
        // theme.
        medNameView.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_Black));

        String medDetailText = medication.getDoseText();
        // Null or whitespace-only dose text hides the dose line. For example, a dose text of " "
        // leaves the row with the name only. The subtitle color is applied only when a theme is
        // given.
        if (!StringUtils.isNullOrWhiteSpace(medDetailText)) {
            doseRouteFrequencyView.setText(medDetailText);
            doseRouteFrequencyView.setVisibility(View.VISIBLE);

            if (theme != null) {
                doseRouteFrequencyView.setTextColor(theme.getSubtitleColor());
            }
        } else {
            doseRouteFrequencyView.setVisibility(View.GONE);
        }

        //region - Ordering provider
        View.OnClickListener orderingProviderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProviderSelected(medication.getOrderingProvider());
            }
        };
        orderingProviderContainer.setOnClickListener(orderingProviderListener);

        if (context.getOrganization() != null && context.getOrganization().getTheme() != null) {
            // The chevron tint comes from the organization theme, not the theme argument. The tint
            // is skipped when the organization or its theme is null.
            TaskStatusViewHolder.setTintColor(orderingProviderChevron, context.getOrganization().getTheme().getSubtitleColor());
        }

        EventProvider orderingProvider = medication.getOrderingProvider();
        if (orderingProvider != null) {
            orderingProviderContainer.setVisibility(View.VISIBLE);
            orderingProviderImage.setProviderImage(orderingProvider, orderingProvider.getName(), context);
            // Builds the ordered-by label by inserting the provider's name into a string resource.
            if (itemView.getContext() != null) {
                orderingProviderNameView.setText(itemView.getContext().getString(R.string.wp_happening_soon_medications_ordered_by, orderingProvider.getName()));
                if (theme != null) {
                    orderingProviderNameView.setTextColor(theme.getSubtitleColor());
                }
            }

        } else {
            orderingProviderContainer.setVisibility(View.GONE);
        }
        //endregion

        //region - Admin status and provider
        if (context.getOrganization() != null && context.getOrganization().getTheme() != null) {
            // The documenting provider chevron follows the same rule: it uses the organization
            // theme's subtitle color, and the tint is skipped when the organization or theme is
            // missing.
            TaskStatusViewHolder.setTintColor(statusProviderChevron, context.getOrganization().getTheme().getSubtitleColor());
        }

        // Administered medications show the status icon, the status text and the provider divider.
        // Otherwise only the icon and text are hidden.
        if (medication.isAdministered()) {
            statusIcon.setVisibility(View.VISIBLE);
            statusTextView.setVisibility(View.VISIBLE);
            providerDivider.setVisibility(View.VISIBLE);

            // The icon resource and the status text both come from the medication model, so the
            // model decides how each status is displayed.
            statusIcon.setImageResource(medication.getIconResId());

            String statusText = medication.getAdministrationText(itemView.getContext());
            statusTextView.setText(statusText);

            // A separate accessibility description wraps the visible status text in a spoken
            // phrase from a string resource.
            String statusAccText = itemView.getContext().getString(R.string.wp_happening_soon_acc_medication_status, statusText);
            statusTextView.setContentDescription(statusAccText);

            if (theme != null && medication.getAdminStatus() != null) {
                // Only COMPLETED gets the positive button color. Every other admin status gets the
                // negative button color, on both the text and the icon. A null status or a null
                // theme leaves the colors unchanged.
                switch (medication.getAdminStatus()) {
                    case COMPLETED:
                        statusTextView.setTextColor(theme.getPositiveButtonColor());
                        TaskStatusViewHolder.setTintColor(statusIcon, theme.getPositiveButtonColor());
                        break;
                    default:
                        statusTextView.setTextColor(theme.getNegativeButtonColor());
                        TaskStatusViewHolder.setTintColor(statusIcon, theme.getNegativeButtonColor());
                        break;
                }
            }
        } else {
            statusIcon.setVisibility(View.GONE);
            statusTextView.setVisibility(View.GONE);
        }

        if (theme != null) {
            // The documenting provider text is tinted whether or not it ends up visible.
            statusProviderView.setTextColor(theme.getSubtitleColor());
        }
        // This section depends only on the medication having an administering provider, not on
        // isAdministered. A provider line can therefore appear while the status icon and text are
        // hidden.
        if (medication.getAdministeringProvider() != null) {
            statusProviderView.setText(itemView.getContext().getString(R.string.wp_happening_soon_task_details_documented_by, medication.getAdministeringProvider().getName()));
            // The displayed text and the spoken description use different string resources filled
            // with the same provider name.
            statusProviderView.setContentDescription(itemView.getContext().getString(R.string.wp_happening_soon_medication_status_set_by, medication.getAdministeringProvider().getName()));
            statusProviderView.setVisibility(View.VISIBLE);
            statusProviderChevron.setVisibility(View.VISIBLE);
            View.OnClickListener adminProviderListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onProviderSelected(medication.getAdministeringProvider());
                }
            };

            // The click target is the whole admin container, not only the provider text.
            adminContainer.setOnClickListener(adminProviderListener);
        } else {
            statusProviderView.setVisibility(View.GONE);
            statusProviderChevron.setVisibility(View.GONE);
            // Clearing the listener means taps on a recycled row no longer open the provider from
            // an earlier bind.
            adminContainer.setOnClickListener(null);
        }
        //endregion
    }
}
