/*
 * Builds the rows of a sectioned appointment list on top of StickyHeaderSectionAdapter. Row views
 * are created by reflection from the view class that AppointmentItemType maps a view-type int to.
 * Each section reports that int for its items and hands each item's view model to the row view
 * when that view implements CopayDetailContract. AppointmentListSection follows an
 * AppointmentViewModel4: bindSection takes its items and re-notifies the section on each
 * load-state change, and the sticky header shows that load state. CollapsibleSection adds a reload
 * trigger, and FooterSpacerSection holds one spacer item whose height can be changed later.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.stickyheader.StickyHeaderSectionAdapter;
import epic.mychart.android.library.appointments.Views.CopayDetailContract;
import epic.mychart.android.library.appointments.viewmodels.AppointmentItemType;
import epic.mychart.android.library.appointments.viewmodels.AppointmentItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel4;
import epic.mychart.android.library.appointments.viewmodels.EcheckinCounter;
import epic.mychart.android.library.appointments.viewmodels.PastAppointmentsPresenter;
import epic.mychart.android.library.shared.Views.SectionHeaderView;
import epic.mychart.android.library.shared.display.SelectionModel;

import java.util.ArrayList;

public class AppointmentListAdapter extends StickyHeaderSectionAdapter {

    public AppointmentListAdapter(@NonNull Context context) {
        super(context);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // initialize the appointment list item
        AppointmentItemType itemType = AppointmentItemType.get(viewType);

        // If the view type is not a valid AppointmentItemType, log an error and
        // create an empty view as the row's view instead of crashing.
        if (itemType == null) {
            String errorMessage = "AppointmentListAdapter - invalid view type";
            Log.e("MyChartError", errorMessage);
            return new AppointmentViewHolder(new View(parent.getContext()));
        }

        Class<?> viewClass = itemType.getViewClass();
        // The mapped class must have a constructor taking only a Context. Any failure to find or
        // call it, or a result that is not a View and fails the cast, ends in the catch below and
        // gives a blank row.
        try {
            View view = (View) viewClass.getDeclaredConstructor(Context.class).newInstance(parent.getContext());
            // Rows fill the list's width and size their height to their content.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            return new AppointmentViewHolder(view);

        } catch (Exception e) {
            Log.e("MyChartError", "AppointmentListAdapter - classes that implement IAppointmentListItemView must extend from View and they must include the constructor that accepts a single Context parameter. This is needed for abstract instantiation via reflection.");
            return new AppointmentViewHolder(new View(parent.getContext()));
        }
    }

    /**
     * Holds AppointmentViewModel3 items; sectionModel stays null until bindSection runs, and until
     * then no header is shown.
     */
    public static class AppointmentListSection extends ObservableSection<AppointmentViewModel3> {
        @Nullable
        protected AppointmentViewModel4 sectionModel;

        /**
         * Starts with an empty observable list, so the section shows nothing until bindSection
         * swaps in the model's items.
         */
        public AppointmentListSection() {
            this(new PEListObservable<>(new ArrayList<AppointmentViewModel3>()));
        }

        public AppointmentListSection(@NonNull final PEListObservable<AppointmentViewModel3> peListObservable) {
            super(peListObservable);
        }

        /**
         * Binds the given {@link AppointmentViewModel4} to this section and notifies the section
         * whenever its load state changes.
         *
         * @param sectionModel The given {@link AppointmentViewModel4} containing the data you want this section to display.
         */
        public void bindSection(@NonNull AppointmentViewModel4 sectionModel) {
            this.sectionModel = sectionModel;
            setItems(this.sectionModel.items);
            // The listener receives the owning section as an argument instead of capturing it.
            // Every load-state change calls notifyChanged, so the header and rows are redrawn, for
            // example when loading finishes.
            this.sectionModel.loadState.bind(this, new IPEChangeEventListener<AppointmentListSection, SelectionModel>() {
                @Override
                public void onChange(@NonNull AppointmentListSection observerOwner, @Nullable SelectionModel oldState, @Nullable SelectionModel newState) {
                    observerOwner.notifyChanged();
                }
            });
        }

        @Override
        public int getItemViewType(int position, @NonNull AppointmentViewModel3 viewModel) {
            // A view model with no matching item type stops the app with an Error instead of
            // drawing an unknown row.
            AppointmentItemType type = AppointmentItemType.typeForItemViewModel(viewModel);
            if (type == null) {
                throw new Error("Unexpected AppointmentListItemViewModel type in getRowViewType in AppointmentListAdapterSection");
            }

            return type.intValue();
        }

        @Override
        public void bindItem(@NonNull RecyclerView.ViewHolder viewHolder, int position, AppointmentViewModel3 viewModel) {
            // Views that don't implement CopayDetailContract, such as the blank fallback views
            // from onCreateViewHolder, are logged and left unbound.
            if (!(viewHolder.itemView instanceof CopayDetailContract)) {
                String errorMessage = "AppointmentListAdapter - invalid view holder item view";
                Log.e("MyChartError", errorMessage);
                return;
            }

            ((CopayDetailContract) viewHolder.itemView).setViewModel(viewModel);
        }

        @Override
        public boolean hasHeader() {
            // A header needs a bound model that has items and has loaded data. For example, a
            // section that loaded but came back empty shows no header.
            if (sectionModel == null) {
                return false;
            }

            return sectionModel.hasItems() &&
                    sectionModel.hasLoadedData();
        }

        @Override
        public int getHeaderViewType() {
            return AppointmentItemType.SECTION_HEADER.intValue();
        }

        @Override
        public void bindHeaderHolder(@NonNull RecyclerView.ViewHolder headerHolder) {
            if (!(headerHolder.itemView instanceof SectionHeaderView)) {
                return;
            }

            SectionHeaderView headerView = (SectionHeaderView) headerHolder.itemView;
            bindHeader(headerView);
        }

        @Override
        public void bindHeader(View headerView) {
            if (!(headerView instanceof SectionHeaderView)) {
                return;
            }

            SectionHeaderView specificHeaderView = (SectionHeaderView) headerView;
            bindHeader(specificHeaderView);
        }

        /**
         * Helper method to bind the given {@link SectionHeaderView} to the load state of our {@link #sectionModel}.
         *
         * @param headerView The given {@link SectionHeaderView} to bind our {@link #sectionModel} to
         */
        private void bindHeader(SectionHeaderView headerView) {
            // With no model or no load state yet, the header keeps whatever it showed before.
            if (sectionModel == null) {
                return;
            }

            SelectionModel sectionLoadState = sectionModel.loadState.getValue();
            if (sectionLoadState == null) {
                return;
            }

            headerView.setViewModel(sectionLoadState);
        }
    }

    /**
     * Same as AppointmentListSection, except that binding certain rows asks a
     * PastAppointmentsPresenter model to reload.
     */
    public static class CollapsibleSection extends AppointmentListSection {
        /**
         * Called once an item is displayed inside this section.
         *
         * @param viewHolder handle to the view, to use for display
         * @param position   the position in which this item will be displayed in
         * @param viewModel  the item view model currently being displayed
         */
        @Override
        public void bindItem(@NonNull RecyclerView.ViewHolder viewHolder, int position, @NonNull AppointmentViewModel3 viewModel) {
            super.bindItem(viewHolder, position, viewModel);
            // Displaying an AppointmentItemViewModel anywhere but position 0 triggers a reload
            if (viewModel instanceof AppointmentItemViewModel && position != 0) {
                if (sectionModel instanceof PastAppointmentsPresenter) {
                    ((PastAppointmentsPresenter) sectionModel).reload();
                }
            }
        }
    }

    /**
     * Section with exactly one item, the spacer model, and no header. The count value on that
     * model carries the spacer height.
     */
    public static class FooterSpacerSection extends ObservableSection<AppointmentViewModel3> {

        @NonNull
        private final EcheckinCounter spacerModel = new EcheckinCounter(0);

        public FooterSpacerSection(int initialHeight) {
            // The superclass needs a list before field initializers run; spacerModel is created
            // right after super returns, so it exists by the next line.
            super(new PEListObservable<>(new ArrayList<AppointmentViewModel3>()));
            spacerModel.count.setValue(initialHeight);
            setItems(new PEListObservable<AppointmentViewModel3>(new ArrayList<AppointmentViewModel3>(){{
                add(spacerModel);
            }}));
        }

        @Override
        public int getItemViewType(int position, @NonNull AppointmentViewModel3 viewModel) {
            // Each item maps to the footer spacer type, whatever its position or model.
            return AppointmentItemType.FOOTER_SPACER.intValue();
        }

        @Override
        public boolean hasHeader() {
            return false;
        }

        @Override
        public void bindItem(@NonNull RecyclerView.ViewHolder viewHolder, int position, @NonNull AppointmentViewModel3 viewModel) {
            View view = viewHolder.itemView;
            if (view instanceof CopayDetailContract) {
                ((CopayDetailContract) view).setViewModel(viewModel);
            }
        }

        /**
         * Changes the height on the same model instance that sits in the item list, without
         * replacing the items.
         */
        public void setSpacerHeight(int height) {
            spacerModel.count.setValue(height);
        }
    }

    @NonNull
    @Override
    protected View createHeaderView(Context context) {
        // Sticky header view used by the base adapter; each section's header is bound onto it.
        return new SectionHeaderView(context);
    }

    @Override
    protected void onBindHeaderAt(int sectionPosition, @NonNull View headerView) {
        // For each section position, a SectionHeaderView header also shows organization info.
        if (headerView instanceof SectionHeaderView) {
            ((SectionHeaderView) headerView).showOrganizationInfo();
        }
    }

    /**
     * Basic {@link AppointmentViewHolder} for holding onto the rows in our RecyclerView
     */
    public static class AppointmentViewHolder extends RecyclerView.ViewHolder {

        /**
         * Package-private, so holders are only created from this package, as onCreateViewHolder
         * does.
         */
        AppointmentViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
