/*
 * Binds one provider row of the care team list and treats two kinds of CareTeamListItem
 * differently. A CareTeamMember row takes its name color from the member, dims when the member is
 * neither current nor has a last-in-room time, and can show a featured pin. A CareTeamProvider row
 * uses black name text and full opacity, and can show an external-organization badge in the same
 * icon slot. Name and role text are set at the end for any CareTeamListItem.
 */
package com.brivitra.patientengagement.careteam.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamListItem;
import com.brivitra.patientengagement.careteam.provider.CareTeamMember;
import com.brivitra.patientengagement.careteam.provider.CareTeamProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;

/**
 * A {@link CareTeamViewHolder} which provides a view for a {@link CareTeamListItem}
 */

public class ProviderListItemHolder extends CareTeamViewHolder {
    private final ProviderImageView photo;
    private final ImageView featuredIcon;
    private final TextView nameText;
    private final TextView roleText;
    private final TextView learnMoreButton;

    public ProviderListItemHolder(final View itemView) {
        super(itemView);
        photo = (ProviderImageView) itemView.findViewById(R.id.wp_careteam_providerlist_item_image);
        featuredIcon = (ImageView) itemView.findViewById(R.id.wp_careteam_providerlist_item_icon);
        nameText = (TextView) itemView.findViewById(R.id.wp_careteam_providerlist_item_name);
        roleText = (TextView) itemView.findViewById(R.id.wp_careteam_providerlist_item_role);
        learnMoreButton = (TextView) itemView.findViewById(R.id.wp_careteam_providerlist_learn_more_button);
    }

    @Override
    public void bind(@NonNull Object item, @NonNull final PatientContext patientContext) {
        // Reset first because holders are recycled; without this, an icon from a previously bound
        // row would stay visible. INVISIBLE keeps the icon's space in the layout.
        featuredIcon.setVisibility(View.INVISIBLE);

        CareTeamListItem providerItem = null;
        if (item instanceof CareTeamListItem) {
            providerItem = (CareTeamListItem)item;
        }

        // An object that is not a CareTeamListItem leaves the row with only the icon hidden.
        if (providerItem == null) {
            return;
        }

        if (providerItem instanceof CareTeamMember) {
            CareTeamMember item2 = (CareTeamMember) providerItem;

            // A member counts as active when current or when it has a last-in-room time. An active
            // member gets a black role and photo alpha 1; any other member gets a grey role and
            // alpha 0.5.
            int color = item2.getNameColor(photo.getContext());
            nameText.setTextColor(color);
            roleText.setTextColor(item2.isCurrent() || item2.getLastInRoom() != null ? roleText.getContext().getResources().getColor(R.color.wp_Black) : roleText.getContext().getResources().getColor(R.color.wp_Grey));

            photo.setProviderImage(item2, item2.getName(), patientContext, color, 3);
            photo.setAlpha(item2.isCurrent() || item2.getLastInRoom() != null ? 1f : 0.5f);

            if (item2.isFeatured()) {
                Bitmap bitmap = BitmapFactory.decodeResource(featuredIcon.getResources(), R.drawable.wp_careteam_featured_provider_pin);
                CircularBitmapDrawable circularBitmap = new CircularBitmapDrawable(featuredIcon.getContext(), bitmap, ' ', color, featuredIcon.getResources().getColor(R.color.wp_White), 2.0F);
                featuredIcon.setImageDrawable(circularBitmap);
                featuredIcon.setContentDescription(featuredIcon.getResources().getString(R.string.wp_care_team_member_featured_accessibility));
                featuredIcon.setVisibility(View.VISIBLE);
            }

            // The learn-more view may be missing from the layout, in which case findViewById
            // returned null.
            if (learnMoreButton != null) {
                learnMoreButton.setText(R.string.wp_care_team_item_about_me_label);
                learnMoreButton.setContentDescription(learnMoreButton.getResources().getString(R.string.wp_care_team_member_show_bio_accessibility));
            }
        }
        else if (providerItem instanceof CareTeamProvider) {
            CareTeamProvider item2 = (CareTeamProvider) providerItem;

            nameText.setTextColor(nameText.getContext().getResources().getColor(R.color.wp_Black));

            photo.setProviderImage(item2, item2.getName(), patientContext);
            photo.setAlpha(1f);

            // An external provider reuses the featured icon slot for the external data badge, with
            // its own accessibility description.
            if (item2.isExternalOrganization()) {
                featuredIcon.setImageDrawable(featuredIcon.getResources().getDrawable(com.brivitra.patientengagement.core.R.drawable.wp_external_data_badge));
                featuredIcon.setContentDescription(featuredIcon.getResources().getString(R.string.wp_care_team_member_external_accessibility));
                featuredIcon.setVisibility(View.VISIBLE);
            }

            if (learnMoreButton != null) {
                learnMoreButton.setText(R.string.wp_care_team_item_see_more_label);
            }
        }

        // Set for every list item, including subtypes that match neither branch above.
        nameText.setText(providerItem.getName());
        roleText.setText(providerItem.getRolesText(roleText.getContext()));
    }
}
