/*
 * A get-ready item row for the appointment copay. Its action tap first runs the parent
 * FutureDetailItemView handling and then calls notifyListener on the stored
 * AppointmentCopayViewModel. The model can arrive through the generic setViewModel or through
 * setCopayDetailViewModel.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.viewmodels.AppointmentCopayViewModel;
import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;

public class CopayDetailView extends FutureDetailItemView {
    @Nullable
    private AppointmentCopayViewModel copayViewModel;

    @Keep
    @SuppressWarnings("unused")
    public CopayDetailView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public CopayDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public CopayDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();

        if (copayViewModel != null) {
            copayViewModel.notifyListener();
        }
    }

    @Override
    public void setViewModel(@NonNull GetReadyItemViewModel getReadyItem) {
        super.setViewModel(getReadyItem);

        // Other view model types still go to the parent but leave the stored copay model
        // unchanged.
        if (getReadyItem instanceof AppointmentCopayViewModel) {
            copayViewModel = (AppointmentCopayViewModel)getReadyItem;
        }
    }

    @SuppressWarnings("unused")
    public void setCopayDetailViewModel(@NonNull AppointmentCopayViewModel viewModel) {
        // Calling super skips this class's override, so the copay field has to be assigned
        // explicitly on the next line.
        super.setViewModel((GetReadyItemViewModel) viewModel);
        this.copayViewModel = viewModel;
    }
}
