/*
 * Represents pending to-do tasks, with plural text driven by the inherited count and naming the
 * proxied patient by nickname when the access is a proxy. The intent comes from the to-do
 * springboard feature. It is given a patient context built from the session's server, its user and
 * the account at this alert's patient index.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPTodoTasksAlert;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.ProxyUtil;
import epic.mychart.android.library.utilities.SessionStore;

public class ToDoTasksAlert extends BaseAlert implements IWPTodoTasksAlert {

    public ToDoTasksAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_todo;
    }

    @Override
    @Nullable
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();
        // The count both picks the plural form and fills in the number in the text; for a count of
        // 1 the singular form is used.
        if (ProxyUtil.isProxy(getPatientAccess())) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_proxy,
                    count, getPatientAccess().getNickname(), count);
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_pt,
                    count, count);
        }
    }

    @Nullable
    @Override
    public Intent getIntent(@NonNull Context context) {
        // Whether this returns null is left to the springboard feature, and this method adds no
        // check of its own.
        return SpringboardFeature.TODO.getComponentIntent(context,
                ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(),
                        SessionStore.getAccount(getPatientIndex())));
    }

    @Override
    public Bitmap getIcon() {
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
