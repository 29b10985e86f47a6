/*
 * Base class for an appointment list section: it holds an observable load state and an observable
 * list of row items that views watch. Subclasses get their data in one of two ways:
 * FullAppointmentListViewModel takes every list in a single onLoaded call, and
 * SimpleAppointmentListViewModel takes appointments and offers through separate callbacks.
 * hasItems and hasLoadedData read the shared observables and respect isEnabled where it applies.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.shared.display.SelectionModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class AppointmentViewModel4 {
    /**
     * Starts as null, which hasLoadedData treats as nothing loaded yet.
     */
    @NonNull
    public final PEChangeObservable<SelectionModel> loadState = new PEChangeObservable<>(null);
    @NonNull
    public final PEListObservable<AppointmentViewModel3> items = new PEListObservable<>(new ArrayList<AppointmentViewModel3>());

    public AppointmentViewModel4() {}

    /**
     * Subclasses may override this to hide the section; hasItems then reports no items.
     */
    public boolean isEnabled() { return true; }

    /**
     * Default is a no-op; only sections that take a delegate override it.
     */
    public <DelegateType extends SectionDelegate> void setDelegate(DelegateType x) {}

    public void clearItems() {
        items.removeAll();
    }

    /**
     * Does the same as clearItems here; subclasses may override it to drop more state.
     */
    public void reset() {
        items.removeAll();
    }

    /**
     * A disabled section reports false even when its list holds rows.
     */
    public boolean hasItems() {
        return isEnabled() && items.size() > 0;
    }

    /**
     * True only when a selection model is set and its location observable holds a non-null value.
     */
    public boolean hasLoadedData() {
        SelectionModel model = loadState.getValue();
        if (model == null) return false;

        return model.getLocationObservable().getValue() != null;
    }

    public static abstract class FullAppointmentListViewModel extends AppointmentViewModel4 {
        public abstract void onLoaded(@NonNull List<Appointment> appointments, @NonNull List<Appointment> previousAppointments,
                                      @NonNull List<WaitListEntry> waitLists, @NonNull List<OrganizationInfo> orgInfos,
                                      @NonNull List<Appointment> futureAppointments);
    }

    public static abstract class SimpleAppointmentListViewModel extends AppointmentViewModel4 {
        public abstract void onAppointmentsLoaded(List<Appointment> appointments, boolean isPastAppointments, @NonNull List<OrganizationInfo> orgInfos);
        public abstract void onOffersLoaded(List<Appointment> offers, boolean isPastAppointments, @NonNull List<OrganizationInfo> orgInfos);
    }
}
