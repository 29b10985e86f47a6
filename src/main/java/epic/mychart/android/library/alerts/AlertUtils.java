/*
 * Supports a single web-only alert that names several patients: one method finds which accounts
 * still need covering, and the other builds the combined alert from their names.
 */
package epic.mychart.android.library.alerts;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.WebOnlyAlert;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for the alert that covers several patients.
 */
public final class AlertUtils {
    private AlertUtils() {
    }

    /**
     * Finds the patients who have alerts that can only be read on the website and that the given
     * list does not already cover with a web-only alert of their own.
     *
     * @param alerts The alerts about to be shown.
     * @return The account indices, in ascending order.
     */
    @NonNull
    public static Set<Integer> getMultiPatientAlertIndices(@NonNull List<BaseAlert> alerts) {
        // Copied into a TreeSet so the result comes out in ascending order. For example, web-only
        // accounts {3, 0, 2} with a list holding a web-only alert for 2 give [0, 3].
        Set<Integer> indices = new TreeSet<>(AlertManager.getInstance().getWebOnlyPatientIndices());
        for (BaseAlert alert : alerts) {
            if (alert.getAlertType() == AlertType.WEB_ONLY) {
                indices.remove(alert.getPatientIndex());
            }
        }
        return indices;
    }

    /**
     * Creates the web-only alert that names several patients.
     *
     * @param names        The patients' display names.
     * @param patientIndex The index the alert is tied to; negative for none.
     * @return The alert.
     */
    @NonNull
    public static BaseAlert createMultiPatientAlert(@NonNull Context context, @NonNull List<String> names, int patientIndex) {
        String label = TextUtils.join(context.getString(R.string.wp_alert_multipatient_separator), names);
        // The count is the number of names, not of web-only items: two names give a count of 2 and
        // a label of both names joined by the separator string.
        return new WebOnlyAlert(label, names.size(), patientIndex);
    }
}
