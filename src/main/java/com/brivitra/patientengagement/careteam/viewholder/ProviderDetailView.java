/*
 * Builds a standalone detail view for one CareTeamProvider and sends its button clicks to a
 * listener. The constructor inflates the layout without a parent, then fills in photo, name, role,
 * specialty and external organization names. It hides any piece that has no data or that
 * organization features rule out. The message and schedule buttons appear only when several
 * permission checks pass, and they register this object as their click handler. The caller takes
 * the view from getRootView and calls setListener; clicks before a listener is set are ignored.
 */
package com.brivitra.patientengagement.careteam.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.careteam.provider.ProviderOrganization;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A view to display the details of a {@link CareTeamProvider}.
 */

public class ProviderDetailView implements View.OnClickListener {
    /**
     * Inflated in the constructor with a null parent, so the layout root's layout parameters are
     * not applied until the caller adds the view to a container.
     */
    @Nullable
    private final View rootView;

    @NonNull
    private final CareTeamProvider provider;

    /**
     * Receives message and schedule clicks. It stays null until setListener is called, and onClick
     * checks for that.
     */
    @Nullable
    private ProviderDetailListener listener;

    public ProviderDetailView(@NonNull final Context context, @NonNull final CareTeamProvider provider,
            @NonNull final PatientContext patientContext, final boolean patientCanMessage, final boolean appShouldSchedule) {
        this.provider = provider;

        rootView = LayoutInflater.from(context).inflate(R.layout.wp_careteam_outpatient_providerdetail_fragment, null);
        ProviderImageView photo = (ProviderImageView) rootView.findViewById(R.id.wp_fragment_pt_providers_photo);
        // The photo is hidden entirely when ImageLoader reports that the provider's image cannot
        // be loaded for this patient.
        if (ImageLoader.canLoadImage(provider, patientContext)) {
            photo.setProviderImage(provider, provider.getName(), patientContext);
        } else {
            photo.setVisibility(View.GONE);
        }

        // The external badge is considered only when the patient's organization exists and has the
        // HAPPY_TOGETHER feature, and it is shown only when the provider is also external.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER)) {
            ImageView externalDataBadge = (ImageView) rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_data_badge);
            if (provider.isExternalOrganization()) {
                RelativeLayout photoGroup = (RelativeLayout) rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_photo_group);
                // The 8 dp value is converted to pixels and applied as end padding on the photo
                // group, rounded by adding 0.5 before truncation. At density 2.0 this gives 16.5,
                // so 16 px; at 1.5 it gives 12.5, so 12 px.
                final int leftMarginInDp = 8;
                float density = context.getResources().getDisplayMetrics().density;
                photoGroup.setPaddingRelative(0, 0, (int) (leftMarginInDp * density + 0.5f), 0);
                externalDataBadge.setVisibility(View.VISIBLE);
            }
        }

        TextView nameText = (TextView) rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_name);
        nameText.setText(provider.getName());

        TextView roleText = (TextView) rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_role);
        String rolesString = provider.getRolesText(roleText.getContext());
        if (!StringUtils.isNullOrWhiteSpace(rolesString)) {
            roleText.setText(rolesString);
        } else {
            roleText.setVisibility(View.GONE);
        }

        TextView specialtyName = (TextView) rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_specialty);
        String specName = provider.getSpecialtyName();
        if (!StringUtils.isNullOrWhiteSpace(specName)) {
            specialtyName.setText(specName);
        } else {
            specialtyName.setVisibility(View.GONE);
        }

        // An external provider gets one text view per organization name; each view is inflated
        // without attaching, then added to the list in order.
        if (provider.isExternalOrganization()) {
            LinearLayout externalOrgList = (LinearLayout) rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_org_list);
            if (provider.getOrganizations() != null) {
                for (ProviderOrganization organization : provider.getOrganizations()) {
                    TextView organizationText = (TextView) LayoutInflater.from(context).inflate(R.layout.wp_empty_text_view, externalOrgList, false);
                    organizationText.setText(organization.getOrganizationName());
                    organizationText.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
                    organizationText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    externalOrgList.addView(organizationText);
                }
            }
        }

        Button messageButton = (Button) rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton);
        // Messaging needs permission from both the patient and the provider, and is never offered
        // for an external provider.
        if (!patientCanMessage || !provider.canMessage() || provider.isExternalOrganization()) {
            messageButton.setVisibility(View.GONE);
        } else {
            messageButton.setOnClickListener(this);
        }

        Button scheduleButton = (Button) rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton);
        // Scheduling is offered only when the app allows it, the provider can direct schedule or
        // request an appointment, the organization exists with CARETEAM_SCHEDULING, and the
        // provider has new scheduling enabled.
        if (!appShouldSchedule || (!provider.canDirectSchedule() && !provider.canRequestAppointment())
                || patientContext.getOrganization() == null || !patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CARETEAM_SCHEDULING)
                || !provider.isNewSchedulingEnabled()) {
            scheduleButton.setVisibility(View.GONE);
        } else {
            // Direct scheduling takes the label when both options are possible. One of the two
            // branches always applies here, because the outer check required at least one of them.
            if (provider.canDirectSchedule()) {
                scheduleButton.setText(R.string.wp_care_team_popup_schedule_appointment);
            } else if (provider.canRequestAppointment()) {
                scheduleButton.setText(R.string.wp_care_team_popup_request_appointment);
            }

            // An external provider can pass every check above and still has the button hidden
            // here.
            if (!provider.isExternalOrganization()) {
                scheduleButton.setOnClickListener(this);
            } else {
                scheduleButton.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    public View getRootView() {
        return rootView;
    }

    public void setListener(@NonNull ProviderDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id, so only the two buttons this object registered trigger
        // callbacks.
        if (listener != null) {
            if (view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton) {
                listener.onMessageClicked(provider);
            } else if (view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton){
                listener.onScheduleClicked(provider);
            }
        }
    }

    /**
     * Callback set through setListener; each method receives the provider this view was built for.
     */
    public interface ProviderDetailListener {
        /**
         * Called when the user clicks to message on the detail view.
         *
         * @param provider Provider that the user wants to message
         */
        void onMessageClicked(@NonNull CareTeamProvider provider);

        /**
         * Called when the user clicks the schedule appointment button on the detail view.
         *
         * @param provider Provider for whom the user wants to schedule an appointment or request
         */
        void onScheduleClicked(@NonNull CareTeamProvider provider);
    }
}
