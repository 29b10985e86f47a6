/*
 * Maps each appointment list section to the view-model class that renders it, and the order in
 * which the constants are declared is also the display order. index() finds a section's position
 * by looking it up in orderedSections(), so moving a constant changes both where it shows and its
 * index.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

public enum AppointmentSection {
    PVG() {
        @Override @NonNull
        public Class<? extends AppointmentViewModel4> getViewModelClass() {
            return VisitGuidePresenter.class;
        }
    },

    OFFERS() {
        @Override @NonNull
        public Class<? extends AppointmentViewModel4> getViewModelClass() {
            return OffersSectionViewModel.class;
        }
    },

    INPROGRESS() {
        @Override @NonNull
        public Class<? extends AppointmentViewModel4> getViewModelClass() {
            return InProgressSectionViewModel.class;
        }
    },

    UPCOMING() {
        @Override @NonNull
        public Class<? extends AppointmentViewModel4> getViewModelClass() {
            return UpcomingAppointmentsPresenter.class;
        }
    },
    FUTURE() {
        @Override @NonNull
        public Class<? extends AppointmentViewModel4> getViewModelClass() {
            return FutureSectionViewModel.class;
        }
    },
    PAST() {
        @Override @NonNull
        public Class<? extends AppointmentViewModel4> getViewModelClass() {
            return PastAppointmentsPresenter.class;
        }
    };

    /**
     * Linear lookup in the declared order, for example FUTURE gives 4 because PVG, OFFERS,
     * INPROGRESS and UPCOMING come before it; the result is never -1 since values() holds every
     * constant.
     */
    public final int index() {
        return orderedSections().indexOf(this);
    }

    /**
     * Builds a new fixed-size list over a fresh values() array on each call, so add or remove on
     * it throws UnsupportedOperationException.
     */
    public static List<AppointmentSection> orderedSections() {
        return Arrays.asList(AppointmentSection.values());
    }

    /**
     * Each constant overrides this, and the result must be non-null.
     */
    @NonNull
    public abstract Class<? extends AppointmentViewModel4> getViewModelClass();
}
