/*
 * Binds one provider row with a name, a photo and a tinted chevron; a tap on the row reports the
 * provider to a ProviderSelectionListener. A null provider hides the entire item view, so the same
 * layout serves rows with and without a provider.
 */
package com.brivitra.patientengagement.happeningsoon.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.listener.ProviderSelectionListener;
import com.brivitra.patientengagement.happeningsoon.model.EventProvider;

public class ProviderViewHolder extends RecyclerView.ViewHolder{

    private View itemView;
    private TextView nameView;
    private ProviderImageView providerImage;
    private ImageView chevron;

    public ProviderViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        findViews();
    }

    private void findViews() {
        nameView = itemView.findViewById(R.id.event_details_appointment_provider_name);
        providerImage = itemView.findViewById(R.id.event_details_appointment_provider_image);
        chevron = itemView.findViewById(R.id.event_details_appointment_provider_chevron);
    }

    public void bindProvider(final EventProvider provider, final PatientContext patientContext, final ProviderSelectionListener listener) {
        // Hiding returns before any text or listener is set, so a hidden row keeps content from an
        // earlier bind that simply isn't visible.
        if (provider == null) {
            itemView.setVisibility(View.GONE);
            return;
        }
        // Visibility has to be restored here because a recycled holder may have been hidden by an
        // earlier null provider.
        itemView.setVisibility(View.VISIBLE);

        nameView.setText(provider.getName());
        providerImage.setProviderImage(provider, provider.getName(), patientContext);

        // The provider is captured as final, so each tap reports the provider from the latest
        // bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProviderSelected(provider);
            }
        });

        // patientContext is dereferenced without a check, so it must be non-null. The chevron gets
        // the organization theme's subtitle color, and is left untinted when the organization or
        // theme is null.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            TaskStatusViewHolder.setTintColor(chevron, patientContext.getOrganization().getTheme().getSubtitleColor());
        }

    }
}
