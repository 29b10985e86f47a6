/*
 * An empty FrameLayout whose height follows the count value of an EcheckinCounter, used as a
 * spacer at the foot of a list. setViewModel accepts the broader AppointmentViewModel3 type
 * through CopayDetailContract and ignores anything that is not an EcheckinCounter. Each count
 * change rewrites the height in the view's layout params.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;

import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.appointments.viewmodels.EcheckinCounter;

public class FooterSpacerItemView extends FrameLayout implements CopayDetailContract {

    @Keep
    public FooterSpacerItemView(@NonNull final Context context) {
        super(context);
        initViews();
    }

    public FooterSpacerItemView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FooterSpacerItemView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
    }

    /**
     * Sets the view model for this spacer view.
     *
     * @param viewModel The view model providing the spacer height
     */
    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel) {
        // Any other view model type is ignored, and the spacer keeps its current height.
        if (!(viewModel instanceof EcheckinCounter)) {
            return;
        }
        EcheckinCounter counterViewModel = (EcheckinCounter) viewModel;
        // Update the height of the spacer
        counterViewModel.count.bindAndFire(this, new IPEChangeEventListener<Object, Integer>() {
            @Override
            public void onChange(@NonNull Object observerObject, @Nullable Integer oldValue, @Nullable Integer newValue) {
                updateHeight((FooterSpacerItemView) observerObject, oldValue, newValue);
            }

            public void updateHeight(@NonNull final FooterSpacerItemView view, @Nullable final Integer oldValue, @Nullable final Integer newValue) {
                // The count is used directly as a height in pixels, and a null count collapses the
                // spacer to 0.
                Integer height = newValue != null ? newValue : 0;
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams == null) {
                    // Before the view has layout params of its own, new params are created with
                    // full width. Otherwise only the height of the existing params is changed, and
                    // the params are set again so the change is applied.
                    view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, height));
                } else {
                    layoutParams.height = height;
                    view.setLayoutParams(layoutParams);
                }
            }
        });

    }
}
