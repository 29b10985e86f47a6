/*
 * Maps each kind of row in an appointment list to an integer view type, the view class that draws
 * it and the view model class that feeds it. Callers can go from a view model to its type with
 * typeForItemViewModel, store the integer from intValue, and later turn that integer back into the
 * type with get to choose the view class. Both lookups scan values() in declaration order and
 * return the first match, so the order of the constants matters when listed view model classes are
 * related by inheritance.
 */
package epic.mychart.android.library.appointments.viewmodels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.Views.CopayDetailContract;
import epic.mychart.android.library.appointments.Views.FooterSpacerItemView;
import epic.mychart.android.library.appointments.Views.FutureAppointmentItemView;
import epic.mychart.android.library.appointments.Views.GenericMessageItemView;
import epic.mychart.android.library.appointments.Views.InactiveOfferView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.LoadMoreItemView;
import epic.mychart.android.library.appointments.Views.LoadingItemView;
import epic.mychart.android.library.appointments.Views.PastAppointmentItemView;
import epic.mychart.android.library.appointments.Views.StandAloneOfferView;
import epic.mychart.android.library.appointments.Views.UpcomingAppointmentItemView;
import epic.mychart.android.library.appointments.Views.VisitGuideItemView;
import epic.mychart.android.library.shared.Views.SectionHeaderView;
import epic.mychart.android.library.shared.display.SelectionModel;

/**
 * An enum listing all the types of items that can be displayed in an appointment list.  To add a new type of view:
 * <ol>
 * <li> create a new enum item in the AppointmentItem</li>
 * <li> implement the {@link #getViewClass()} and {@link #getViewModelClass()} methods
 * </ol>
 */
public enum AppointmentItemType {
    /**
     * The integer passed to each constant is what intValue returns; the constants use 0 through 11
     * in declaration order, each exactly once, so get finds a single match for any of those
     * values.
     */
    VISIT_GUIDE(0) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return VisitGuideItemView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return VisitGuideListItem.class;
        }
    },
    UPCOMING_APPOINTMENT(1) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return UpcomingAppointmentItemView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return AppointmentDetails.class;
        }
    },
    FUTURE_APPOINTMENT(2) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return FutureAppointmentItemView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return AppointmentCardViewModel.class;
        }
    },
    PAST_APPOINTMENT(3) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return PastAppointmentItemView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return AppointmentActionsViewModel.class;
        }
    },
    STANDALONE_OFFER(4) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return StandAloneOfferView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return WaitListOfferViewModel.class;
        }
    },
    LINKED_OFFER(5) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return LinkedOfferView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return WaitListOfferPresenter.class;
        }
    },
    INACTIVE_OFFER(6) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return InactiveOfferView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return WaitListEntryItem.class;
        }
    },
    LOADING(7) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return LoadingItemView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return AppointmentItemViewModel.class;
        }
    },
    LOAD_MORE(8) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return LoadMoreItemView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return WaitListOfferTrigger.class;
        }
    },
    GENERIC_MESSAGE(9) {
        @Override
        @NonNull
        public Class<? extends CopayDetailContract> getViewClass() {
            return GenericMessageItemView.class;
        }

        @Override
        @NonNull
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return ExternalBannerText.class;
        }
    },
    /**
     * Unlike the other constants, its view and view model classes come from shared packages rather
     * than the appointments ones.
     */
    SECTION_HEADER(10) {
        @NonNull
        @Override
        public Class<? extends CopayDetailContract> getViewClass() {
            return SectionHeaderView.class;
        }

        @NonNull
        @Override
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return SelectionModel.class;
        }
    },
    /**
     * Last constant; a new type needs an integer not yet used, such as 12, or get would return
     * whichever duplicate is declared first.
     */
    FOOTER_SPACER(11) {
        @NonNull
        @Override
        public Class<? extends CopayDetailContract> getViewClass() {
            return FooterSpacerItemView.class;
        }

        @NonNull
        @Override
        public Class<? extends AppointmentViewModel3> getViewModelClass() {
            return EcheckinCounter.class;
        }
    };

    /**
     * Backs intValue; it is set once in the constructor and never reassigned, although it is not
     * declared final.
     */
    private int _viewType;
    AppointmentItemType(int viewType) {
        _viewType = viewType;
    }

    /**
     * Being final, this cannot be overridden by the constant bodies, which are anonymous
     * subclasses, so every constant reports the number given to its constructor.
     */
    public final int intValue() {
        return _viewType;
    }

    /**
     * Linear search over all twelve constants. It returns null for any integer not assigned, for
     * example get(12) or get(-1), so callers must handle null.
     */
    @Nullable
    public static AppointmentItemType get(int viewType) {
        for (AppointmentItemType itemType : AppointmentItemType.values()) {
            if (itemType.intValue() == viewType) {
                return itemType;
            }
        }

        return null;
    }

    @Nullable
    public static AppointmentItemType typeForItemViewModel(AppointmentViewModel3 viewModel) {
        for (AppointmentItemType itemType : AppointmentItemType.values()) {
            if (itemType.getViewModelClass().isInstance(viewModel)) {
                return itemType;
            }
        }

        return null;
    }

    /**
     * Returns the view class for this item type, where the view class must extend {@link CopayDetailContract}
     */
    @NonNull
    public abstract Class<? extends CopayDetailContract> getViewClass();

    /**
     * Returns the view model class for this item type, where the view model class must extend {@link AppointmentViewModel3}
     */
    @NonNull
    public abstract Class<? extends AppointmentViewModel3> getViewModelClass();
}
