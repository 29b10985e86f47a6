/*
 * Displays a medication handed over in the starting intent. makeIntent parcels the medication and
 * a patient index into extras. onInitialize reads the medication back, and loadState may replace
 * it from saved state. prepareData then either fills the name and instructions views or closes the
 * screen when there is no medication.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Shows one medication of a patient: its name and how to take it.
 */
public class MedicationBodyActivity extends TitledMyChartActivity
{
    /**
     * The same key serves both the intent extra and the saved-state entry, so saveState and
     * loadState use it as well.
     */
    private static final String EXTRA_MEDICATION = "epic.mychart.android.library.medications.MedicationBodyActivity#medication";
    private static final String EXTRA_PATIENT_INDEX = "epic.mychart.android.library.medications.MedicationBodyActivity#patientIndex";

    private Medication mMedication;

    /**
     * Creates the intent that shows a medication.
     *
     * @param medication   The medication. May be null.
     * @param patientIndex The index of the patient whose medication it is.
     * @return The intent, or null when there is no medication to show.
     */
    public static Intent makeIntent(Context context, Medication medication, int patientIndex)
    {
        if (medication == null)
        {
            return null;
        }
        Intent intent = new Intent(context, MedicationBodyActivity.class);
        // Medication is Parcelable, so it travels in the intent by value through writeToParcel and
        // its CREATOR.
        intent.putExtra(EXTRA_MEDICATION, medication);
        intent.putExtra(EXTRA_PATIENT_INDEX, patientIndex);
        return intent;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_medication_body;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState)
    {
        super.onInitialize(savedInstanceState);
        // After this read, hasData reports whether the intent supplied a medication.
        mMedication = getIntent().getParcelableExtra(EXTRA_MEDICATION);
    }

    @Override
    protected void setupViews()
    {
        setTitle(SpringboardFeature.MEDICATIONS_LIST.getName(this));
    }

    @Override
    protected void onDataLoaded()
    {
        ((TextView) findViewById(R.id.wp_medication_name)).setText(mMedication.getName());
        ((TextView) findViewById(R.id.wp_medication_instructions)).setText(mMedication.getInstructions());
    }

    @Override
    protected boolean accepts(Object data)
    {
        // Only a Medication is taken back, which matches the object returned by getRetainedData.
        return data instanceof Medication;
    }

    @Override
    protected void prepareData()
    {
        // The medication comes with the intent; there is nothing to load.
        if (hasData())
        {
            onDataLoaded();
        }
        else
        {
            // Without a medication there is nothing to show, so the screen closes at once.
            finish();
        }
    }

    @Override
    protected boolean hasData()
    {
        return mMedication != null;
    }

    @Override
    protected Object getRetainedData()
    {
        return mMedication;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        outState.putParcelable(EXTRA_MEDICATION, mMedication);
    }

    @Override
    protected void loadState(Bundle savedInstanceState)
    {
        Medication medication = savedInstanceState.getParcelable(EXTRA_MEDICATION);
        // A null saved value keeps whatever the intent supplied rather than clearing it.
        if (medication != null)
        {
            mMedication = medication;
        }
    }
}
