/*
 * Builds the research studies alert, whose text is a plural string keyed on the inherited count.
 * It supplies no intent, no icon bitmap and an icon resource ID of 0, and it is enabled and
 * navigable but not persistent.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPJoinResearchStudiesAlert;

public class ResearchStudiesAlert extends BaseAlert implements IWPJoinResearchStudiesAlert {

    public ResearchStudiesAlert(@NonNull DummyAlert alert) {
        super(alert);
    }

    @Override
    public @NonNull
    String getDisplayString(@NonNull Context context) {
        int count = getCount();
        // The count both picks the plural form and fills the string's only format argument.
        return context.getResources().getQuantityString(R.plurals.wp_alerts_researchstudy, count, count);
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        return null;
    }

    @Override
    public @Nullable
    Bitmap getIcon() {
        return null;
    }

    @Override
    public int getIconResId() {
        return 0;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isNavigable() {
        return true;
    }
}
