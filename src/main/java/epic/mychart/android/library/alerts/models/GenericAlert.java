/*
 * A fallback alert with fixed answers: no intent, no icon bitmap, an icon resource id of 0 and an
 * empty display string, reported as enabled and navigable but not persistent.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.api.alerts.IWPAlert;

/**
 * A basic alert implementation used solely to receive a {@link DummyAlert} and do absolutely
 * nothing with it
 */
public class GenericAlert extends BaseAlert implements IWPAlert {

    public GenericAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    @Nullable
    public Intent getIntent(@NonNull Context context) {
        return null;
    }

    @Override
    @Nullable
    public Bitmap getIcon() {
        return null;
    }

    @Override
    public int getIconResId() {
        // Android treats resource id 0 as no resource, so callers should check for it before
        // loading a drawable.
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
    public String getDisplayString(@NonNull Context context) {
        // Returns empty text for any context, and nothing from the options is shown.
        return "";
    }

    @Override
    public boolean isNavigable() {
        return true;
    }
}
