/*
 * Shows one banner label whose text follows the observable bannerMessage of a VideoVisitBanner.
 * initView builds the banner once and colors its background with a color from SessionStore.
 * setViewModel removes the bindings this view already holds, then binds to the new model's message
 * so the label tracks its changes. Models of any other type are ignored, and the existing binding
 * is kept.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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
import epic.mychart.android.library.appointments.viewmodels.VideoVisitBanner;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * @suppress
 */
public class VideoVisitBannerView extends FrameLayout implements EcheckinDetailContract {
    private TextView bannerLabel;

    @Keep
    public VideoVisitBannerView(@NonNull Context context) {
        super(context);
        initView();
    }

    public VideoVisitBannerView(@NonNull Context context,
                               @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoVisitBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated with a null parent and then added with explicit params, so the banner fills the
        // width and wraps its height whatever the XML root declares.
        View viewShell = inflate(getContext(), R.layout.wp_future_appointment_video_indicator_view, null);
        FrameLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(viewShell, lp);
        bannerLabel = viewShell.findViewById(R.id.wp_video_visit_indicator_label);
        viewShell.setBackgroundColor(SessionStore.getServerColor8());
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel2 viewModel2) {
        if(!(viewModel2 instanceof VideoVisitBanner)) { return; }
        VideoVisitBanner viewModel = (VideoVisitBanner)viewModel2;

        // Drops the bindings made for an earlier model, so an old banner message can no longer
        // write into the label after a rebind.
        PEBindingManager.removeBindingsFromObserver(this);
        viewModel.bannerMessage.bindAndFire(this, new IPEChangeEventListener<VideoVisitBannerView, TextProvider>() {
            @Override
            public void onChange(@NonNull VideoVisitBannerView object, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                updateBanner(object, oldValue, newValue);
            }

            // A null new value sets null text, which clears the label. Without a context, the text
            // provider cannot be resolved, so the update is skipped.
            public void updateBanner(@NonNull VideoVisitBannerView object, @Nullable TextProvider oldValue, @Nullable TextProvider newValue) {
                if (object.getContext() == null) {
                    return;
                }

                String bannerText = null;
                if(newValue != null) {
                    bannerText = newValue.getString(object.getContext());
                }
                object.bannerLabel.setText(bannerText);
            }
        });

    }
}
