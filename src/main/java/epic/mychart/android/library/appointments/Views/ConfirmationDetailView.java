/*
 * A get-ready item row that confirms the appointment when its action is tapped. The parent
 * FutureDetailItemView renders the row and handles its own click work first, then this class calls
 * confirm on the stored AppointmentConfirmViewModel if there is one.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.viewmodels.AppointmentConfirmViewModel;
import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;

public class ConfirmationDetailView extends FutureDetailItemView {
    @Nullable
    private AppointmentConfirmViewModel confirmViewModel;

    @Keep
    @SuppressWarnings("unused")
    public ConfirmationDetailView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public ConfirmationDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public ConfirmationDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClicked() {
        // The parent's click handling runs before the confirm call.
        super.onActionClicked();

        if (confirmViewModel != null) {
            confirmViewModel.confirm();
        }
    }

    @Override
    public void setViewModel(@NonNull GetReadyItemViewModel getReadyItem) {
        super.setViewModel(getReadyItem);

        // A view model of another type is still passed to the parent but does not replace the
        // stored confirm model, so an earlier one stays in place.
        if (getReadyItem instanceof AppointmentConfirmViewModel) {
            confirmViewModel = (AppointmentConfirmViewModel)getReadyItem;
        }
    }
}
