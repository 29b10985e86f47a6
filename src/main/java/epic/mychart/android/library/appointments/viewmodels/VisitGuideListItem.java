/*
 * A single list row that opens the visit guide. It carries a title that defaults to a resource
 * label and can be replaced, and it sends clicks on to an optional listener.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.TextProvider;

public class VisitGuideListItem implements AppointmentViewModel3 {
    @Nullable
    private VisitGuideItemListener listener;
    @Nullable
    private TextProvider title;

    /**
     * The default title is set here, so getTitle has text to resolve unless a caller replaces it.
     */
    public VisitGuideListItem(@Nullable VisitGuideItemListener listener) {
        this.listener = listener;
        this.setTitle(new TextProvider.ResourceTextProvider(R.string.wp_appointments_list_view_visit_guide_label));
    }

    /**
     * Clicks are ignored when no listener was supplied.
     */
    public void onItemClicked() {
        if (listener == null) return;
        listener.onGuideClicked();
    }

    public void setTitle(@NonNull TextProvider title) {
        this.title = title;
    }

    /**
     * Resolves the provider against the given Context on each call.
     */
    public String getTitle(Context context) {
        return this.title == null ? null : this.title.getString(context);
    }

    public interface VisitGuideItemListener {
        void onGuideClicked();
    }
}
