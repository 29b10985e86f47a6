/*
 * A FutureDetailItemView row for appointment eCheck-in. The action tap runs the parent handling
 * and then calls notifyListener on the stored AppointmentEcheckinItem. A typed overload of
 * setViewModel forwards into the generic one, so the item is stored in one place.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.viewmodels.AppointmentEcheckinItem;
import epic.mychart.android.library.appointments.viewmodels.GetReadyItemViewModel;

public class EcheckinDetailView extends FutureDetailItemView {
    @Nullable
    private AppointmentEcheckinItem echeckinViewModel;

    @Keep
    @SuppressWarnings("unused")
    public EcheckinDetailView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public EcheckinDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public EcheckinDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();

        if (echeckinViewModel != null) {
            echeckinViewModel.notifyListener();
        }
    }

    @Override
    public void setViewModel(@NonNull GetReadyItemViewModel getReadyItem) {
        super.setViewModel(getReadyItem);

        // Other view model types reach the parent but leave the stored eCheck-in item unchanged.
        if (getReadyItem instanceof AppointmentEcheckinItem) {
            echeckinViewModel = (AppointmentEcheckinItem)getReadyItem;
        }
    }

    @SuppressWarnings("unused")
    public void setViewModel(@NonNull AppointmentEcheckinItem viewModel) {
        // The cast selects the GetReadyItemViewModel overload. Because this is not a super call,
        // it dispatches to this class's override, which both passes the item to the parent and
        // stores it.
        setViewModel((GetReadyItemViewModel)viewModel);
    }
}
