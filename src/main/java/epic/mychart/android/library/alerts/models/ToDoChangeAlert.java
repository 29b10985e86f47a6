/*
 * Represents to-do changes, using the inherited count as the task change count. That count drives
 * plural text, which names the proxied patient when needed. Tapping builds a patient context from
 * the session's server, its user and the account at this alert's patient index. It then asks the
 * registered to-do component for a fragment, which is wrapped in a component activity.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPToDoChangeTaskAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.ProxyUtil;
import epic.mychart.android.library.utilities.SessionStore;

public class ToDoChangeAlert extends BaseAlert implements IWPToDoChangeTaskAlert {

    public ToDoChangeAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_todo_changes;
    }

    @Override
    public Bitmap getIcon() {
        return null;
    }

    @Override
    @Nullable
    public String getDisplayString(@NonNull Context context) {
        // The count selects the plural form and also fills in the number in the text; the proxy
        // string adds the nickname before it.
        int count = getTaskChangeCount();
        if (ProxyUtil.isProxy(getPatientAccess())) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_proxy,
                    count, getPatientAccess().getNickname(), count);
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_todo_change_pt,
                    count, count);
        }
    }

    @Nullable
    @Override
    public Intent getIntent(@NonNull Context context) {
        PatientContext pc;
        // The context is resolved before the component lookup, even when no to-do component is
        // registered.
        pc = ContextProvider.get().getContext(SessionStore.getServer(), SessionStore.getUser(),
                SessionStore.getAccount(getPatientIndex()));
        IToDoComponentAPI toDoComponentAPI = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        // When no to-do component API is registered, no intent is built and null is returned.
        if (toDoComponentAPI != null) {
            return ComponentActivity.createIntent(context, toDoComponentAPI.getToDoFragment(pc, true));
        }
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

    @Nullable
    @Override
    public int getTaskChangeCount() {
        // Delegates to the inherited count, so the two values always agree.
        return getCount();
    }

    @Override
    public boolean isNavigable() {
        return true;
    }
}
