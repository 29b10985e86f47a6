/*
 * Fills the header card of a provider bio from a CareTeamMemberBio: photo, name, role, a featured
 * pin, member-since text, last-in-room time, and a message shown when the bio has no questions.
 * All child views are looked up once in the constructor. bind then sets the text and switches each
 * optional line to VISIBLE or GONE depending on whether its text is null or whitespace. One color
 * from bio.getNameColor tints the photo, name, role, separator, pin drawable and last-in-room
 * icon.
 */
package com.brivitra.patientengagement.careteam.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.provider.CareTeamMemberBio;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class ProviderBioHeaderHolder extends RecyclerView.ViewHolder {
    private final ProviderImageView photo;
    private final TextView nameText;
    private final TextView roleText;
    private final View separator;
    private final View featuredView;
    private final ImageView featuredImage;
    private final TextView memberStatusText;
    private final View lastInRoomView;
    private final TextView lastInRoomText;
    private final ImageView lastInRoomImage;
    private final TextView noBioText;

    /**
     * Views are found once here, so bind, which runs on every rebind, does no lookups.
     */
    public ProviderBioHeaderHolder(View itemView) {
        super(itemView);
        photo = (ProviderImageView) itemView.findViewById(R.id.wp_careteam_providerbio_header_image);
        nameText = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_header_name);
        roleText = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_header_role);
        separator = itemView.findViewById(R.id.wp_careteam_providerbio_header_separator);
        featuredView = itemView.findViewById(R.id.wp_careteam_providerbio_header_featured_view);
        featuredImage = (ImageView) itemView.findViewById(R.id.wp_careteam_providerbio_header_featured_image);
        memberStatusText = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_header_member_status);
        lastInRoomView = itemView.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_view);
        lastInRoomText = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_text);
        lastInRoomImage = (ImageView) itemView.findViewById(R.id.wp_careteam_providerbio_header_last_in_room_time_image);
        noBioText = (TextView) itemView.findViewById(R.id.wp_careteam_providerbio_no_bio_text_view);
    }

    public void bind(@NonNull CareTeamMemberBio bio, boolean showAsFeatured, boolean hasQuestions,
              @NonNull PatientContext patientContext) {

        // Computed once and reused below, so every tinted element matches.
        int color = bio.getNameColor(photo.getContext());
        photo.setProviderImage(bio, bio.getName(), patientContext, color, 3);
        nameText.setText(bio.getName());

        String role = bio.getRolesText(roleText.getContext());
        if (!StringUtils.isNullOrWhiteSpace(role)) {
            roleText.setVisibility(View.VISIBLE);
            roleText.setText(role);
        } else {
            roleText.setVisibility(View.GONE);
        }

        // The pin drawable below is decoded and built on every bind, whether or not the featured
        // view is visible. It takes the provider color and the wp_White resource color.
        featuredView.setVisibility(showAsFeatured ? View.VISIBLE : View.GONE);
        Bitmap bitmap = BitmapFactory.decodeResource(featuredImage.getResources(), R.drawable.wp_careteam_featured_provider_pin);
        CircularBitmapDrawable circularBitmap = new CircularBitmapDrawable(featuredImage.getContext(), bitmap, ' ', color, featuredImage.getResources().getColor(R.color.wp_White), 2.0F);
        featuredImage.setImageDrawable(circularBitmap);

        String memberTimeString = bio.getMemberSinceText(memberStatusText.getContext(), patientContext);
        if (!StringUtils.isNullOrWhiteSpace(memberTimeString)) {
            memberStatusText.setVisibility(View.VISIBLE);
            memberStatusText.setText(memberTimeString);
        } else {
            memberStatusText.setVisibility(View.GONE);
        }

        // When a last-in-room time exists, its row is shown with the icon tinted in the provider
        // color and the member-since line turned grey. No other branch sets that text color.
        String lastInRoomString = bio.getLastInRoomText(lastInRoomText.getContext(), patientContext);
        if (!StringUtils.isNullOrWhiteSpace(lastInRoomString)) {
            lastInRoomView.setVisibility(View.VISIBLE);
            lastInRoomText.setText(lastInRoomString);
            lastInRoomImage.setColorFilter(color);
            memberStatusText.setTextColor(ContextCompat.getColor(memberStatusText.getContext(), R.color.wp_Grey));
        } else {
            lastInRoomView.setVisibility(View.GONE);
        }

        // The no-bio message is the inverse of hasQuestions: it is shown only when the adapter has
        // no question pairs.
        if (hasQuestions) {
            noBioText.setVisibility(View.GONE);
        } else {
            noBioText.setVisibility(View.VISIBLE);
        }

        // These colors are set after the visibility checks, so a hidden role view is still tinted.
        nameText.setTextColor(color);
        separator.setBackgroundColor(color);
        roleText.setTextColor(color);
    }
}
