package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A view model that follows a general section format:
 *  - A title
 *  - An optional subtitle
 *  - A list of display items
 *
 * @param <RowViewModelType> The type that each row takes.
 */
public abstract class SectionViewModel<RowViewModelType> {
    /**
     * The state of the section.
     */
    @NonNull
    public final PEChangeObservable<SectionState<RowViewModelType>> section = new PEChangeObservable<>(null);

    /**
     * Updates the model with the given appointment {@code appointment}.
     */
    public abstract void update(@NonNull Appointment appointment);

    /**
     * Resets the section to its loading state.
     */
    public void reset() {
        // Reset the section state to a loading state without contents
        SectionState<RowViewModelType> state = section.getValue();
        // If no state has been published yet there is nothing to reset, and the section stays null
        // instead of becoming a loading state.
        if (state == null) {
            return;
        }

        // The title is kept so a loading section still shows its heading. The existing state
        // object is changed in place and then set again.
        state.setLoading(true);
        state.setSubtitle((TextProvider) null);
        // A new list is assigned rather than clearing the old one, so a list already returned by
        // getRows keeps its contents.
        state.setRows(new ArrayList<RowViewModelType>());
        section.setValue(state);
    }

    /**
     * Defines the current state of a section.
     */
    public static final class SectionState<RowViewModelType> {
        @Nullable
        private TextProvider title;
        @Nullable
        private TextProvider subtitle;
        private boolean loading;
        /**
         * Never null; starts empty.
         */
        @NonNull
        private List<RowViewModelType> rows = new ArrayList<>();

        @Nullable
        public String getTitle(@NonNull Context context) {
            return title == null ? null : title.getString(context);
        }

        public void setTitle(@Nullable TextProvider title) {
            this.title = title;
        }

        @Nullable
        public String getSubtitle(@NonNull Context context) {
            return subtitle == null ? null : subtitle.getString(context);
        }

        public void setSubtitle(@Nullable TextProvider subtitle) {
            this.subtitle = subtitle;
        }

        @NonNull
        public List<RowViewModelType> getRows() {
            return rows;
        }

        public void setRows(@NonNull List<RowViewModelType> rows) {
            this.rows = rows;
        }

        public boolean isLoading() {
            return loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }
    }
}
