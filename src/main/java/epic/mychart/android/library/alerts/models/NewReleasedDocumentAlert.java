/*
 * Models a newly released document alert that adds nothing to the base alert. It is enabled and
 * navigable but not persistent. It supplies a null intent, a null bitmap, an icon resource id of 0
 * and an empty display string, so code that shows or opens it must cope with those values.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.api.alerts.IWPNewReleasedDocumentAlert;

/**
 * An IAlert implementation for newly released documents.
 */
public class NewReleasedDocumentAlert extends BaseAlert implements IWPNewReleasedDocumentAlert{
    /**
     * Constructs a new NewReleasedDocumentAlert from a DummyAlert.
     */
    public NewReleasedDocumentAlert(@NonNull DummyAlert dA) {
        super(dA);
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        return null;
    }

    @Nullable
    @Override
    public Bitmap getIcon() {
        return null;
    }

    @Override
    public int getIconResId() {
        // Android treats 0 as no resource, so there is no drawable to load from this id.
        return 0;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        return "";
    }

    @Override
    public boolean isNavigable() {
        return true;
    }
}
