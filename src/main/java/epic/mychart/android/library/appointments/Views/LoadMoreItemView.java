/*
 * Builds a centered, upper-cased load-more text row in code and calls trigger on a
 * WaitListOfferTrigger view model when tapped. The click listener is on the whole frame, so a tap
 * anywhere in the row counts. Other view model types are ignored.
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

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.appointments.viewmodels.WaitListOfferTrigger;
import epic.mychart.android.library.utilities.SessionStore;

public class LoadMoreItemView extends FrameLayout implements CopayDetailContract {

    @Nullable private WaitListOfferTrigger viewModel;

    @Keep
    public LoadMoreItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public LoadMoreItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LoadMoreItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        TextView textView = new TextView(getContext());
        // toUpperCase without an explicit locale converts using the device's default locale.
        textView.setText(getContext().getString(R.string.wp_generic_load_more_message).toUpperCase());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        // The color is read from SessionStore once, at construction. A later change is not picked
        // up by an existing view.
        textView.setTextColor(SessionStore.getServerColor8());
        // The dimension resource is rounded to the nearest whole pixel and used on all four sides.
        // For example, 15.5 becomes 16.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        textView.setPadding(padding, padding, padding, padding);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no matching model, taps are swallowed without effect.
                if (viewModel == null) return; // Do nothing until a matching viewModel is set
                viewModel.trigger();
            }
        });
    }

    @Override
    public void setViewModel(@NonNull AppointmentViewModel3 viewModel) {
        // A non-matching model leaves any previously stored trigger in place.
        if (viewModel instanceof WaitListOfferTrigger) {
            this.viewModel = (WaitListOfferTrigger) viewModel;
        }
    }

}
