/*
 * Shows a single centered message on a white background, using a TextView built in code rather
 * than inflated. setViewModel fills the text only from an ExternalBannerText. Any other
 * AppointmentViewModel3 is ignored, and the previous text stays.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.appointments.viewmodels.ExternalBannerText;

public class GenericMessageItemView extends FrameLayout implements CopayDetailContract{
    private TextView messageView;

    @Keep
    public GenericMessageItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public GenericMessageItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GenericMessageItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        messageView = new TextView(getContext());
        // These params are replaced by the FrameLayout params passed to addView below.
        messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        messageView.setBackgroundColor(Color.WHITE);
        messageView.setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
        // Padding is the general padding dimension rounded to whole pixels, applied on all four
        // sides.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        messageView.setPadding(padding, padding, padding, padding);

        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel) {
        if (!(viewModel instanceof ExternalBannerText)) {
            return;
        }
        ExternalBannerText bannerViewModel = (ExternalBannerText) viewModel;
        // The text is resolved by the banner model against this view's context.
        messageView.setText(bannerViewModel.getBannerText(getContext()));
    }
}
