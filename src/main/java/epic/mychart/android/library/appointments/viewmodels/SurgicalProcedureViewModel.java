/*
 * Holds the display text and image for one procedure within a surgical case. The constructor
 * always sets the title from the procedure name. The subtitle, surgeon name and surgeon image are
 * filled only when the primary surgeon has a non-blank name, and the image also needs
 * ProviderImageView to allow it. Getters resolve each TextProvider against a Context and return
 * null for anything left unset.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ImageReference;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * View model for the surgical procedure within a surgical case
 */
public class SurgicalProcedureViewModel {
    @Nullable
    private TextProvider surgeonName;
    @Nullable
    private TextProvider title;
    @Nullable
    private TextProvider subtitle;
    @Nullable
    private ImageReference surgeonImage;

    public SurgicalProcedureViewModel(@NonNull SurgicalProcedure surgicalProcedure) {
        setTitle(new TextProvider.PlainTextProvider(surgicalProcedure.getName()));

        Provider provider = surgicalProcedure.getPrimarySurgeon();
        // A missing surgeon is treated like a blank name, leaving subtitle, surgeonName and
        // surgeonImage null.
        String name = provider == null ? null : provider.getName();
        if (!StringUtils.isNullOrWhiteSpace(name)) {
            // Setup a temp TextProvider that uses the surgeon name.
            TextProvider surgeonNameProvider = new TextProvider.ResourceTextProvider(R.string.wp_appointment_primary_surgeon_for_procedure, name);
            setSubtitle(surgeonNameProvider);
            // Fill the surgeonName
            setSurgeonName(new TextProvider.PlainTextProvider(name));
            // Set the surgeon's image if appropriate
            if (ProviderImageView.canShowImage(provider)) {
                // The provider itself is stored as the image reference.
                setSurgeonImage(provider);
            }
        }
    }

    @Nullable
    public String getTitle(Context context) {
        // Returns null when no title provider is set; otherwise the text is resolved with the
        // given context on every call.
        return title == null ? null : title.getString(context);
    }

    public void setTitle(@Nullable TextProvider title) {
        this.title = title;
    }

    @Nullable
    public String getSubtitle(Context context) {
        // For a procedure without a named surgeon this returns null.
        return subtitle == null ? null : subtitle.getString(context);
    }

    public void setSubtitle(@Nullable TextProvider subtitle) {
        this.subtitle = subtitle;
    }

    @Nullable
    public String getSurgeonName(Context context) {
        return surgeonName == null ? null : surgeonName.getString(context);
    }

    public void setSurgeonName(@Nullable TextProvider surgeonName) {
        this.surgeonName = surgeonName;
    }

    @Nullable
    public ImageReference getSurgeonImage() {
        return surgeonImage;
    }

    public void setSurgeonImage(@Nullable ImageReference surgeonImage) {
        this.surgeonImage = surgeonImage;
    }
}
