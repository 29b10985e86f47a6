package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.telemedicine.TelemedicineHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens the web "custommode" page. The mode, title, organization and extra parameters come from
 * the intent extras.
 */
public class CustomWebModeJumpActivity extends JavaScriptWebViewActivity {

    private String mode;

    /***
     * Reads the title, organization and parameters, then loads the page for the desired mode
     *
     * Overrides JavaScriptWebViewActivity
     *
     * @param extras Contains the page info, which indicates which module mode to load
     */
    @Override
    protected void handleIntent(Intent extras) {
        super.handleIntent(extras);
        this.buttonType = 1;

        loadingContainer = findViewById(R.id.Loading_Container);

        // Extras are read from getIntent(), not from the argument.
        Bundle newExtras = getIntent().getExtras();
        HashMap<String, String> finalInfo = new HashMap<>();
        // Without extras the method returns before organization is set and before any page is
        // loaded.
        if (newExtras == null) {
            return;
        }

        // This local mode hides the field. The field is only set below when the mode is not blank.
        String mode = newExtras.getString("extraMode");
        pageTitle = newExtras.getString("extraActivity");
        HashMap<String, String> activityParams = (HashMap<String, String>) newExtras.getSerializable("extraParameters");
        String orgID = newExtras.getString("extraOrgID");
        String orgName = newExtras.getString("extraOrgName");
        // createIntent omits the organization extras, so orgID and orgName are null and isExternal
        // is false for that path.
        boolean isExternal = newExtras.getBoolean("extraIsExternal");
        organization = new OrganizationInfo(orgID, orgName, isExternal);

        // If parameter data was not supplied a new hashmap should be created.
        if(activityParams == null){
            activityParams = new HashMap<>();
        }

        // If the mode is present, add it to the parameter data. Otherwise just use the provided data.
        if (!StringUtils.isNullOrWhiteSpace(mode)) {
            // The explicit mode replaces any "mode" key supplied in extraParameters.
            activityParams.put("mode", mode);
            this.mode = mode;

            // When the symptom checker is loaded, pass along whether the telemedicine feature is available.
            if (mode.equals("symptomchecker")) {
                boolean telehealthEnabled = TelemedicineHelper.isTelehealthEnabled();
                activityParams.put("isXorgFeatureAvailable", Boolean.toString(telehealthEnabled));
            }
        }
        final List<Parameter> moduleParameters = new ArrayList<>();
        if (activityParams != null && !activityParams.isEmpty()) {
            for (Map.Entry<String, String> entry : activityParams.entrySet()) {
                moduleParameters.add(new Parameter(entry.getKey(), entry.getValue()));
            }
        }

        // The page loads even with an empty parameter list.
        loadWorkflow("custommode", moduleParameters, true, organization.getExternal(), organization.getId());
    }

    public static Intent createIntent(Context context, String pageName, String modeName) {
        Intent intent = new Intent(context, CustomWebModeJumpActivity.class);
        intent.putExtra("extraActivity", pageName);
        intent.putExtra("extraMode", modeName);
        return intent;
    }

    public static Intent createIntentWithParams(Context context, String pageName, String modeName,
            HashMap<String, String> activityParams, boolean isExt, String orgID, String orgName) {
        Intent intent = new Intent(context, CustomWebModeJumpActivity.class);
        intent.putExtra("extraActivity", pageName);
        intent.putExtra("extraMode", modeName);
        intent.putExtra("extraParameters", activityParams);
        intent.putExtra("extraIsExternal", isExt);
        intent.putExtra("extraOrgID", orgID);
        intent.putExtra("extraOrgName", orgName);
        return intent;
    }

    /**
     * Determines and applies the proper title for the page being loaded
     * <p>
     * Overrides JavaScriptWebViewActivity.
     */
    @Override
    protected void updateTitle() {
        setTitle(pageTitle);
    }

    @Override
    protected void onCloseRequested() {
        // Send a broadcast if the medication list was being loaded.
        if ("medslist".equals(mode)) {
            // The broadcast is sent before super.onCloseRequested, while the activity is still
            // closing.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE"));
        }
        super.onCloseRequested();
    }

    @Override
    protected boolean usesDefaultLayout() {
        return false;
    }
}
