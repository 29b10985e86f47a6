/*
 * A FutureDetailItemView row for one custom feature link. When its action is tapped, it runs the
 * parent handling and then calls onLinkTapped on the stored FdiLinkViewModel.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.viewmodels.ActionButtonViewModel;
import epic.mychart.android.library.appointments.viewmodels.FdiLinkViewModel;

public class CustomFeatureDetailView extends FutureDetailItemView {
    @Nullable
    private FdiLinkViewModel fdiLinkViewModel;

    @Keep
    public CustomFeatureDetailView(Context context) {
        super(context);
    }

    public CustomFeatureDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFeatureDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onActionClicked() {
        super.onActionClicked();

        if (fdiLinkViewModel != null) {
            fdiLinkViewModel.onLinkTapped();
        }
    }

    @Override
    public void setViewModel(@NonNull ActionButtonViewModel actionButton) {
        // Any ActionButtonViewModel reaches the parent, but only an FdiLinkViewModel is kept for
        // the click.
        super.setViewModel(actionButton);

        if (actionButton instanceof FdiLinkViewModel) {
            fdiLinkViewModel = (FdiLinkViewModel)actionButton;
        }
    }
}
