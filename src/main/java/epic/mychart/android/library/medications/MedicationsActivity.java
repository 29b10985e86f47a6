package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;

/**
 * The Medications feature: the medication list and refill requests. With mobile-optimized
 * medications it shows the medications web page ({@link MedicationsWebViewFragment}), otherwise
 * the list read from the server ({@link DefaultMedicationsFragment}). An intent may name the part
 * of the web page to open first, such as "medrefill".
 */
public class MedicationsActivity extends TitledMyChartActivity
{
    private static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.medications.MedicationsActivity#patientIndex";
    private static final String EXTRA_ACTION = "epic.mychart.android.library.medications.MedicationsActivity#action";

    /**
     * Opens the medication list of the patient the alert belongs to.
     */
    public static Intent makeIntent(Context context, BaseAlert alert)
    {
        return makeIntent(context, alert, null);
    }

    /**
     * Opens a part of the medications for the patient the alert belongs to.
     *
     * @param action The part to open, such as "medrefill"; null opens the list.
     */
    public static Intent makeIntent(Context context, BaseAlert alert, String action)
    {
        Intent intent = new Intent(context, MedicationsActivity.class);
        intent.putExtra(EXTRA_PATIENT_INDEX, alert.getPatientIndex());
        intent.putExtra(EXTRA_ACTION, action);
        return intent;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void setupViews()
    {
        setTitle(SpringboardFeature.MEDICATIONS_LIST.getName(this));

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.wp_general_fragment_container) == null)
        {
            fragmentManager.beginTransaction().add(R.id.wp_general_fragment_container, createFragment()).commit();
        }
    }

    private Fragment createFragment()
    {
        Intent intent = getIntent();
        int patientIndex = intent.getIntExtra(EXTRA_PATIENT_INDEX, SessionStore.getLocalUserIndex());
        if (!SessionStore.hasMoMedications() || !SessionStore.isWebAppEnabled())
        {
            return DefaultMedicationsFragment.newInstance(patientIndex);
        }

        UserContext userContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser());
        PatientContext patientContext = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(),
                SessionStore.getAccount(patientIndex));

        ArrayList<Parameter> parameters = new ArrayList<>();
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (!TextUtil.isEmpty(action))
        {
            parameters.add(new Parameter("action", action));
        }
        return MedicationsWebViewFragment.newInstance(patientContext, userContext, parameters);
    }

    @Override
    public void onBackPressed()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.wp_general_fragment_container);
        if (fragment instanceof MedicationsWebViewFragment && ((MedicationsWebViewFragment) fragment).getWebViewFragment() != null)
        {
            // The web page goes back through its own history first.
            ((MedicationsWebViewFragment) fragment).getWebViewFragment().handleBackNavigation();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
