/*
 * A static view that only inflates the video-connecting layout into itself; it has no state and no
 * binding, and each of its three constructors ends in initView.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;

/**
 * @suppress
 */
public class VideoConnectingView extends FrameLayout {
    @Keep
    public VideoConnectingView(@NonNull Context context) {
        super(context);
        initView();
    }

    public VideoConnectingView(@NonNull Context context,
                               @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoConnectingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Passing this as the parent attaches the inflated layout straight to the FrameLayout, with
     * the XML root's layout params applied.
     */
    private void initView() {
        inflate(getContext(), R.layout.wp_apt_future_appointment_video_connecting_view, this);
    }
}
