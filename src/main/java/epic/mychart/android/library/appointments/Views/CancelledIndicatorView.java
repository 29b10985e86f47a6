/*
 * A frame that holds one text label showing the prompt of a CancellationRequestPresenter.
 * initViews inflates the label without a parent and adds it at full width and wrap-content height.
 * setViewModel ignores any other view model type. For a matching presenter it clears earlier
 * bindings on this view, then binds the prompt observable so that each value is turned into a
 * string with this view's context and shown in the label.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel2;
import epic.mychart.android.library.appointments.viewmodels.CancellationRequestPresenter;
import epic.mychart.android.library.customobjects.TextProvider;

public class CancelledIndicatorView extends FrameLayout implements EcheckinDetailContract {
    private TextView cancelledLabel;

    @Keep
    public CancelledIndicatorView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public CancelledIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CancelledIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with a null root returns the layout's root unattached, so the cast requires
        // that root to be a TextView. Its XML layout params are not applied, so explicit ones are
        // given on the next line.
        cancelledLabel = (TextView) inflate(getContext(), R.layout.wp_cancelled_indicator_view, null);
        addView(cancelledLabel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel) {
        if (viewModel instanceof CancellationRequestPresenter) {
            CancellationRequestPresenter cancellationVm = (CancellationRequestPresenter) viewModel;

            //Remove all bindings from a previously bound view model
            PEBindingManager.removeBindingsFromObserver(this);

            cancellationVm.prompt.bindAndFire(this, new IPEChangeEventListener<CancelledIndicatorView, TextProvider>() {
                @Override
                public void onChange(@NonNull CancelledIndicatorView caller, @Nullable TextProvider prevValue, @Nullable TextProvider value) {
                    bindCancelledText(caller, prevValue, value);
                }

                public void bindCancelledText(@NonNull CancelledIndicatorView caller, @Nullable TextProvider prevValue, @Nullable TextProvider value) {
                    // A null TextProvider clears the label's text.
                    caller.cancelledLabel.setText(value == null ? null : value.getString(caller.getContext()));
                }
            });
        }
    }
}
