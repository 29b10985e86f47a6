/*
 * Acts as a button whose label text and background follow a video button view model through
 * observable bindings. setViewModel first drops any bindings held with this view as observer, then
 * binds the model's text and availability properties with bindAndFire. As the name suggests, each
 * listener is expected to run for the current value at once and again on later changes. The
 * availability value picks between a green background and a disabled background. Touch events are
 * intercepted at this layout, so the child label never handles them.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.VideoButtonViewModel;
import epic.mychart.android.library.customobjects.TextProvider;

/**
 * View for an option to start a video for a telehealth appointment.
 */

public class StartVideoButton extends LinearLayout {
    /**
     * Found in the inflated layout. It shows the string resolved from the model's TextProvider.
     */
    private TextView label;

    @Keep
    public StartVideoButton(Context context) {
        super(context);
        initViews();
    }

    public StartVideoButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StartVideoButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflates straight into this layout as root, so the label becomes a direct descendant
        // that findViewById can reach.
        inflate(getContext(), R.layout.wp_start_video_button, this);

        label = (TextView) findViewById(R.id.wp_start_video_label);
    }

    /**
     * Bind the given view model to this view.
     * @param viewModel The view model for this view.
     */
    public void setViewModel(@NonNull VideoButtonViewModel viewModel) {
        // Clears bindings registered for this view so that, after rebinding to another model,
        // listeners from the earlier model no longer update it.
        PEBindingManager.removeBindingsFromObserver(this);

        // Each listener works through the target passed to onChange, cast back to this view,
        // rather than through the enclosing instance.
        viewModel.getButtonText().bindAndFire(this, new IPEChangeEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onChange(@NonNull Object target, @Nullable Object oldValue, @Nullable Object newValue) {
                StartVideoButton startVideoButton = (StartVideoButton) target;
                TextProvider oldText = (TextProvider) oldValue;
                TextProvider newText = (TextProvider) newValue;
                onTextChanged(startVideoButton, oldText, newText);
            }

            public void onTextChanged(@NonNull StartVideoButton startVideoButton, @Nullable TextProvider oldText, @Nullable TextProvider newText) {
                String buttonLabel = null;

                // If the new text or the context is null, buttonLabel stays null and the label is
                // cleared.
                if (newText != null && startVideoButton.getContext() != null) {
                    buttonLabel = newText.getString(startVideoButton.getContext());
                }

                startVideoButton.label.setText(buttonLabel);
            }
        });

        viewModel.getButtonAvailability().bindAndFire(this, new IPEChangeEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onChange(@NonNull Object target, @Nullable Object oldValue, @Nullable Object newValue) {
                StartVideoButton startVideoButton = (StartVideoButton) target;
                VideoButtonViewModel.VideoAvailability prevAvailability = (VideoButtonViewModel.VideoAvailability) oldValue;
                VideoButtonViewModel.VideoAvailability newAvailability = (VideoButtonViewModel.VideoAvailability) newValue;

                onAvailabilityChanged(startVideoButton, prevAvailability, newAvailability);
            }

            public void onAvailabilityChanged(@NonNull StartVideoButton startVideoButton, @Nullable VideoButtonViewModel.VideoAvailability prevAvailability, @Nullable VideoButtonViewModel.VideoAvailability newAvailability) {
                // A null availability leaves the current background in place.
                if (newAvailability == null) {
                    return;
                }

                // Only AVAILABLE and UNAVAILABLE change the background; any other value leaves it
                // unchanged.
                switch (newAvailability) {
                    case AVAILABLE:
                        startVideoButton.setBackground(getContext().getDrawable(R.drawable.wp_button_flat_green_selector));
                        break;
                    case UNAVAILABLE:
                        startVideoButton.setBackground(getContext().getDrawable(R.drawable.wp_button_flat_disabled));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returning true claims every touch for this layout before its children see it. The label
     * therefore cannot take taps, and touches reach this view's own handling instead.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
}
