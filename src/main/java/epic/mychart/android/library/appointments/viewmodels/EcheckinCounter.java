package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

/**
 * A simple view model holding an observable count of eCheckin tasks.
 */

public class EcheckinCounter implements AppointmentViewModel3 {
    public PEChangeObservable<Integer> count;

    /**
     * count starts at 0 and is then set to nEcheckinTasks; no observer can attach before the
     * constructor returns.
     */
    public EcheckinCounter(int nEcheckinTasks) {
        count = new PEChangeObservable<>(0);
        count.setValue(nEcheckinTasks);
    }
}
