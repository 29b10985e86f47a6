/*
 * Lists the sections an appointment detail screen can contain, one enum constant per section, in
 * the declaration order that values() returns. Each constant overrides the same three abstract
 * methods: the view model class that fills the section, the view class that shows it, and a
 * predicate over SectionData deciding whether the section applies. Each predicate delegates to a
 * static check on that constant's own view model class, so the rules for visibility live beside
 * the code that fills the section. Classes are returned rather than instances, so callers decide
 * how and when to create them.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Views.BarcodeView;
import epic.mychart.android.library.appointments.Views.CancelledIndicatorView;
import epic.mychart.android.library.appointments.Views.CaseSectionView;
import epic.mychart.android.library.appointments.Views.ComponentVisitSectionView;
import epic.mychart.android.library.appointments.Views.EcheckinDetailContract;
import epic.mychart.android.library.appointments.Views.FutureDetailsHeaderView;
import epic.mychart.android.library.appointments.Views.GetReadySectionView;
import epic.mychart.android.library.appointments.Views.InpatientDetailsView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.ProviderDepartmentView;
import epic.mychart.android.library.appointments.Views.TimeAndWaitListView;
import epic.mychart.android.library.appointments.Views.VideoVisitBannerView;

/**
 * Holds all the section types, each with their own {@link AppointmentViewModel2}, {@link epic.mychart.android.library.appointments.Views.EcheckinDetailContract} and what should determine if they should be
 * displayed at all.
 */
public enum SectionType {
    /**
     * Both the view model and the predicate come from CancellationRequestPresenter, and the
     * indicator appears only when isCancellationRequested holds for the appointment.
     */
    CANCELLED_INDICATOR {
        @NonNull
        @Override
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return CancellationRequestPresenter.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return CancelledIndicatorView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return CancellationRequestPresenter.isCancellationRequested(sectionData);
        }
    },
    /**
     * Pairs HeaderViewModel with FutureDetailsHeaderView, the same view named in the documentation
     * of HeaderViewModel.canDisplay.
     */
    HEADER {
        @Override
        @NonNull
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return HeaderViewModel.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return FutureDetailsHeaderView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            // HeaderViewModel.canDisplay ignores its argument and returns true, so this section is
            // offered for every appointment.
            return HeaderViewModel.canDisplay(sectionData);
        }
    },
    /**
     * Banner section for video visits; VideoVisitBanner.canShowBanner decides whether it appears.
     */
    VIDEO_VISIT {
        @NonNull
        @Override
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return VideoVisitBanner.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return VideoVisitBannerView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return VideoVisitBanner.canShowBanner(sectionData);
        }
    },
    /**
     * Wait list offer section, shown through LinkedOfferView only while WaitListOfferPresenter
     * reports an active offer.
     */
    WAIT_LIST_OFFER {
        @NonNull
        @Override
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return WaitListOfferPresenter.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return LinkedOfferView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return WaitListOfferPresenter.isActiveOffer(sectionData);
        }
    },
    /**
     * Barcode section, present only when AppointmentBarcodePresenter reports that a barcode is
     * available for the appointment.
     */
    BARCODE {
        @Override
        @NonNull
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return AppointmentBarcodePresenter.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return BarcodeView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return AppointmentBarcodePresenter.isBarcodeAvailable(sectionData);
        }
    },
    /**
     * The time and wait list section is backed by AppointmentActionsViewModel2 and gated by that
     * class's canShowDetails check.
     */
    TIME_AND_WAIT_LIST {
        @Override
        @NonNull
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return AppointmentActionsViewModel2.class;
        }

        @Override
        @NonNull
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return TimeAndWaitListView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return AppointmentActionsViewModel2.canShowDetails(sectionData);
        }
    },
    /**
     * Inpatient details use LocationDetailsViewModel and appear when its isVisible check passes.
     */
    INPATIENT {
        @NonNull
        @Override
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return LocationDetailsViewModel.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return InpatientDetailsView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return LocationDetailsViewModel.isVisible(sectionData);
        }
    },
    /**
     * Provider and department details, gated by AppointmentDetailsViewModel.isVisibleFor.
     */
    PROVIDER_DEPARTMENT {
        @Override
        @NonNull
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return AppointmentDetailsViewModel.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return ProviderDepartmentView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return AppointmentDetailsViewModel.isVisibleFor(sectionData);
        }
    },
    /**
     * Surgical cases section, present only when SurgicalCasesPresenter finds cases in the
     * SectionData.
     */
    CASES {
        @NonNull
        @Override
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return SurgicalCasesPresenter.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return CaseSectionView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return SurgicalCasesPresenter.hasSurgicalCases(sectionData);
        }
    },
    /**
     * Preparation section, shown only when GetReadyPresenter has items to display for the
     * appointment.
     */
    GET_READY {
        @NonNull
        @Override
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return GetReadyPresenter.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return GetReadySectionView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return GetReadyPresenter.hasDisplayItems(sectionData);
        }
    },
    /**
     * Component visits section, shown through ComponentVisitSectionView when
     * AppointmentLocationsPresenter reports locations.
     */
    COMPONENT_APPOINTMENTS {
        @Override
        @NonNull
        public Class<? extends AppointmentViewModel2> getSectionViewModelClass() {
            return AppointmentLocationsPresenter.class;
        }

        @NonNull
        @Override
        public Class<? extends EcheckinDetailContract> getSectionViewClass() {
            return ComponentVisitSectionView.class;
        }

        @Override
        public boolean shouldDisplaySection(@NonNull SectionData sectionData) {
            return AppointmentLocationsPresenter.hasLocations(sectionData);
        }
    };

    /**
     * A new constant must override all three methods, returning non-null classes that are subtypes
     * of AppointmentViewModel2 and EcheckinDetailContract, so every section needs both a view
     * model and a view of those kinds.
     */
    @NonNull
    public abstract Class<? extends AppointmentViewModel2> getSectionViewModelClass();
    @NonNull
    public abstract Class<? extends EcheckinDetailContract> getSectionViewClass();
    /**
     * Takes SectionData, the same type that HeaderViewModel.updateAppointment receives, so both
     * whether a section shows and what it shows come from the one wrapped appointment.
     */
    public abstract boolean shouldDisplaySection(@NonNull SectionData sectionData);
}
