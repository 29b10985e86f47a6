/*
 * Shows a fixed loading card. It inflates a loading layout, gives it a white background and sets
 * its message from a string resource. It takes no data, so setViewModel accepts any model and does
 * nothing.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;

/**
 * Custom view that displays a loading card.
 */
public class LoadingItemView extends FrameLayout implements CopayDetailContract {
    @Keep
    public LoadingItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public LoadingItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LoadingItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated without a root, then added to fill this frame's width while wrapping its
        // height.
        View view = inflate(getContext(), R.layout.wp_loading_dialog, null);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The white background goes on the inflated child, not on this frame.
        view.setBackgroundColor(Color.WHITE);
        TextView loading_msg = view.findViewById(R.id.wp_loading_message);
        // The message is set once here and is never changed afterwards.
        loading_msg.setText(getContext().getString(R.string.wp_generic_loading_message));
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel) {
        // No viewModel for this view
    }
}
