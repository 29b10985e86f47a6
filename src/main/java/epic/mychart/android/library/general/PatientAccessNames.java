package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.TextViewUtils;

/**
 * Utility for getting patient access names.
 */
public final class PatientAccessNames {
    /**
     * @return The "display" name of the patient. This method shall prefer the legal name if present,
     * otherwise it uses the regular name.
     */
    public static String getDisplayName(PatientAccess patientAccess) {
        // A blank legal name counts as absent. The fallback name is returned as is, even if empty.
        String legalName = patientAccess.getLegalName();
        if (!StringUtils.isNullOrWhiteSpace(legalName)) {
            return legalName;
        }
        return patientAccess.getName();
    }

    /**
     * @return The display name of the Refusal
     */
    public static String getRefusalName(Context context, PatientAccess patientAccess, boolean isPush) {
        // Returns an empty string when the account has no allowed service areas.
        if (!patientAccess.hasAllowedServiceAreas()) {
            return "";
        }

        String name;
        // Push text uses the nickname. Elsewhere, the legal name wins when it is not blank, as in
        // getDisplayName.
        if (isPush) {
            name = patientAccess.getNickname();
        } else {
            name = StringUtils.isNullOrWhiteSpace(patientAccess.getLegalName()) ? patientAccess.getName() : patientAccess.getLegalName();
        }

        return context.getString(
                R.string.wp_patient_refusal_name,
                name,
                TextViewUtils.getDisplayText(context, patientAccess));
    }
}
