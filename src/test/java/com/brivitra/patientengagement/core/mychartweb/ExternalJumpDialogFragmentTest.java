/*
 * Checks the yes/no dialog shown before the app leaves for an external site. The dialog's message
 * must name the target URI, and each button must pass that same URI to the matching listener
 * method. show() hosts the dialog fragment in a fresh activity and idles the main looper so the
 * dialog exists before it is read.
 */
package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Before the app is left for an external site, the user confirms the target in a yes/no dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalJumpDialogFragmentTest {

    private Uri _yes;
    private Uri _no;

    /**
     * Listener calls are recorded in _yes and _no, so the test can tell which button fired.
     */
    private AlertDialog show(Uri target) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ExternalJumpDialogFragment dialog = ExternalJumpDialogFragment.newInstance(target);
        dialog.setListener(new ExternalJumpDialogFragment.Listener() {
            @Override
            public void onYesClicked(Uri targetURI) {
                _yes = targetURI;
            }

            @Override
            public void onNoClicked(Uri targetURI) {
                _no = targetURI;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "jump");
        // Idling the main looper runs the fragment transaction that creates the dialog; before
        // that, getDialog returns nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void dialogNamesTheTargetAndReportsTheChoice() {
        Uri target = Uri.parse("https://external.example/page");
        AlertDialog dialog = show(target);

        CharSequence message = ((TextView) dialog.findViewById(android.R.id.message)).getText();
        // The full URI string must appear in the message, not just its host.
        assertTrue(message.toString(), message.toString().contains("https://external.example/page"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(target, _yes);
        // The positive button must not also trigger the no callback.
        assertNull(_no);

        // The same dialog is used again to show that the negative button passes the same URI to
        // onNoClicked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(target, _no);
    }
}
