/*
 * Shows the dialog fragment for organizations that failed to link, then checks its title, one row
 * per organization in list order, and the message chosen for each row. The fragment is shown
 * through the activity's support fragment manager. The main looper is then idled so the show
 * transaction runs and the dialog exists before any view is read.
 */
package com.brivitra.patientengagement.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The linked-organization status dialog lists each organization whose data failed, with the reason.
 */
@RunWith(RobolectricTestRunner.class)
public class H2GDataSourceFragmentTest {

    @Test
    public void failedOrganizationsAreListedWithTheirReason() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The two organizations differ in id, name and the fourth argument, and their rows get
        // different messages, so that argument picks the message: 1000 gives the inactive-account
        // error for Clinic A and 7 the generic connection error for Clinic B.
        ArrayList<PEOrganizationInfo> failed = new ArrayList<>(Arrays.asList(
                new PEOrganizationInfo("A1", "Clinic A", null, 1000, true),
                new PEOrganizationInfo("B2", "Clinic B", null, 7, true)));

        H2GDataSourceFragment fragment = H2GDataSourceFragment.newInstance(failed, "Other organizations");
        fragment.show(activity.getSupportFragmentManager(), H2GDataSourceFragment.ORG_INFO_POPUP);
        // show() only commits a transaction, so without idling getDialog() could still be null
        // here.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = fragment.getDialog();
        assertNotNull(dialog);
        // Expected strings are formatted from the same resources with the organization name, so
        // the check does not depend on the wording of the message.
        Context context = activity;
        assertEquals("Other organizations", ((TextView) dialog.findViewById(R.id.wp_community_datasource_title)).getText().toString());
        LinearLayout rows = dialog.findViewById(R.id.wp_community_datasource_listroot);
        assertEquals(2, rows.getChildCount());
        assertEquals(context.getString(R.string.wp_community_inactive_account_error, "Clinic A"),
                ((TextView) rows.getChildAt(0).findViewById(R.id.wp_community_datasource_name)).getText().toString());
        assertEquals(context.getString(R.string.wp_community_generic_connection_error, "Clinic B"),
                ((TextView) rows.getChildAt(1).findViewById(R.id.wp_community_datasource_name)).getText().toString());
        // Only the second row's error indicator is checked; it must be visible.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.wp_community_datasource_error_indicator).getVisibility());
    }
}
