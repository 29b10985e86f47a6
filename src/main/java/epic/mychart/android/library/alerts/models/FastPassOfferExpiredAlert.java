/*
 * Shows a waitlist-expired message, naming the proxied patient by nickname when the patient access
 * is a proxy and using a fixed string otherwise. It reads no option values and yields no intent.
 * It reports itself as navigable but neither enabled nor persistent.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferExpiredAlert;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.ProxyUtil;

public class FastPassOfferExpiredAlert extends BaseAlert implements IWPFastPassOfferExpiredAlert {
    public FastPassOfferExpiredAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    @NonNull
    public String getDisplayString(@NonNull Context context) {
        // Only the proxy string needs the nickname as a format argument; the other string takes no
        // arguments.
        if (ProxyUtil.isProxy(getPatientAccess())) {
            return context.getString(R.string.wp_alert_expiredwaitlist_pt, getPatientAccess().getNickname());
        } else {
            return context.getString(R.string.wp_alert_expiredwaitlist);
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    @Nullable
    public Bitmap getIcon() {
        return SpringboardFeature.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public Intent getIntent(@NonNull Context context) {
        // No destination is offered, so callers receive null for every instance.
        return null;
    }

    @Override
    protected boolean isEnabled() {
        return false;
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
