package epic.mychart.android.library.appointments;

import android.os.Bundle;

import epic.mychart.android.library.customactivities.TitledMyChartActivity;

/**
 * A TitledMyChartActivity that sets up its content once it has been created.
 */
public abstract class AppointmentPagerActivity extends TitledMyChartActivity {

////////////////////////////////////////////////////////////////////////////////////
/// region Lifecycle
///////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the base activity is fully set up before subclass content
        // is built.
        initContent();
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void initContent();
/// endregion
////////////////////////////////////////////////////////////////////////////////////
}
