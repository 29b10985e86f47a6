/*
 * Represents an inpatient lab results alert built from a DummyAlert. The constructor reads the lab
 * name, a lab date, the current encounter CSN and the encounter alert count, and cuts a lab ID
 * from the alert key. getDisplayString needs both a name and a date, and otherwise returns an
 * empty string. getIntent opens a single result directly when the count is 1; otherwise it asks
 * the test results component for an inpatient view tied to the encounter, then for an outpatient
 * view. When no intent can be made, it shows an unavailable dialog itself and returns null.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPInpatientLabsAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.TextViewUtils;

public class InpatientLabsAlert extends BaseAlert implements IWPInpatientLabsAlert {

    private String labName;
    private AlertDate labDate;
    /**
     * Stays null when KEY is empty or splits into no parts.
     */
    private String labId;


    /**
     * Final, and used to build the bedside context in getIntent, so the inpatient results view is
     * tied to this encounter.
     */
    private final String nowEncounterCsn;
    private final int encounterAlertCount;

    public InpatientLabsAlert(@NonNull Context context, @NonNull DummyAlert alert) {
        super(alert);
        labName = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        labDate = AlertDate.fromAlert(context, alert, true);
        nowEncounterCsn = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NOW_ENCOUNTER_CSN);
        // Falls back to 0 when the value is missing or not a number, as the default passed to
        // parseIntOrDefault.
        encounterAlertCount = TextUtil.parseIntOrDefault(alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NUMBER_OF_ENCOUNTER_ALERTS), 0);

        String key = alert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        if (!TextUtil.isEmpty(key)) {
            // The lab ID is the part of KEY before the first "^".
            String[] keyParts = key.split("\\^");
            // String.split drops trailing empty strings, so a key of "^" yields an empty array and
            // this guard keeps labId null. A key of "123^abc" gives "123", and "^abc" gives an
            // empty ID.
            if (keyParts.length > 0) {
                labId = keyParts[0];
            }
        }
    }

    @Override
    public @Nullable
    String getLabName() {
        return labName;
    }

    @Override
    public @Nullable
    IWPFormattedDate getLabDate() {
        return labDate;
    }

    /**
     * Gets the ID of the lab result this alert is related to.
     *
     * @return The ID of the lab result this alert is related to.
     */
    @Override
    public @Nullable
    String getLabId() {
        return labId;
    }

    @Override
    public @NonNull
    String getDisplayString(@NonNull Context context) {
        int count = this.getCount();
        String result = "";

        // Without a lab name and date, return an empty string.
        if (!TextUtil.isEmpty(this.getLabName()) && this.getLabDate() != null) {
            if (TextViewUtils.shouldShowPatientName(this.getPatientAccess())) {
                // The arguments go nickname, lab name, date, count, and the AlertDate object
                // itself is passed as a format argument.
                result = context.getResources().getQuantityString(R.plurals.wp_alert_inpatientlabs_pt, count, this.getPatientAccess().getNickname(), this.getLabName(), this.getLabDate(), count);
            } else {
                result = context.getResources().getQuantityString(R.plurals.wp_alert_inpatientlabs, count, this.getLabName(), this.getLabDate(), count);
            }
        }

        return result;
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        Intent intent = null;

        // Only a count of exactly 1 takes the direct path; a count of 0 or more than 1 goes
        // through the component API.
        if (getCount() == 1) {
            // Returns before the null check below, so the direct path never shows the dialog.
            return TestResultDetailActivity.makeIntent(context, getPatientIndex(), getLabId());
        } else {
            // Get the test results component API
            ITestResultsComponentAPI testResultsComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);

            if (testResultsComponentAPI != null) {
                // Prefer inpatient test results, then fall back to outpatient test results
                BedsideContext bedsideContext = ContextProvider.get().getContext(SessionStore.getOrganization(), SessionStore.getUser(), getPatientAccess(),  nowEncounterCsn);
                PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getOrganization(), SessionStore.getUser(), getPatientAccess());
                if (testResultsComponentAPI.hasAccessForInpatientTestResults(bedsideContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    intent = ComponentActivity.createIntent(context, testResultsComponentAPI.getTestResultsFragment(bedsideContext));
                } else if (testResultsComponentAPI.hasAccessForOutpatientTestResults(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    intent = ComponentActivity.createIntent(context, testResultsComponentAPI.getTestResultsFragment(patientContext));
                }
            }
        }

        // Every call that ends without an intent shows this dialog, so calling getIntent has a
        // visible side effect beyond building the intent.
        if (intent == null) {
            AlertDialogHelper.showAlert(context, context.getString(R.string.wp_messagebody_unavailable_alert_title), context.getString(R.string.wp_deeplink_notsupported));
        }
        return intent;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_testresults;
    }

    @Override
    public @Nullable
    Bitmap getIcon() {
        return SpringboardFeature.TEST_RESULTS_LIST.getBitmap();
    }

    @Override
    public int getEncounterAlertCount() {
        return encounterAlertCount;
    }

    @Override
    public String getEncounterCSN() {
        return nowEncounterCsn;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }

}
