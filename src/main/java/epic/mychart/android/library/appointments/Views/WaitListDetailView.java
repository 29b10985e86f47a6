/*
 * A detail row for a wait-list section built on FutureDetailItemView. setViewModel passes any
 * model to the parent and keeps it only when it is a WaitListSection. An action click runs the
 * parent's handling first and then forwards the click to that section.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.viewmodels.ActionButtonViewModel;
import epic.mychart.android.library.appointments.viewmodels.WaitListSection;

/**
 * @suppress
 */
public class WaitListDetailView extends FutureDetailItemView {
    @Keep
    public WaitListDetailView(Context context) {
        super(context);
    }

    public WaitListDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaitListDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    private WaitListSection viewModel2;
    @Override
    protected void onActionClicked() {
        // The parent's handling always runs, even when no WaitListSection has been bound.
        super.onActionClicked();
        if (viewModel2 != null) {
            viewModel2.onActionClicked();
        }
    }

    @Override
    public void setViewModel(ActionButtonViewModel viewModel) {
        super.setViewModel(viewModel);
        if(viewModel instanceof WaitListSection) {
            viewModel2 = (WaitListSection) viewModel;
        }
    }
}
