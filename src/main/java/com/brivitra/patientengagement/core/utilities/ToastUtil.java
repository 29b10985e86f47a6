/*
 * Builds plain and error toasts without showing them; callers call show on what is returned. The
 * overloads that take string resources resolve the text and pass it to the CharSequence overloads.
 * The generic server error is a fixed error toast built the same way.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.R;

/**
 * Utility class to make the toasts that components show.
 */
public class ToastUtil {

    private ToastUtil() {
    }

    /**
     * Makes a plain toast.
     *
     * @param context  Context to show it in.
     * @param resId    Text of the toast.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     * @return The toast, not yet shown.
     */
    public static Toast makeText(Context context, @StringRes int resId, int duration) {
        // getText keeps any styling in the string resource, which getString would drop.
        return makeText(context, context.getText(resId), duration);
    }

    /**
     * Makes a plain toast.
     *
     * @param context  Context to show it in.
     * @param text     Text of the toast.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     * @return The toast, not yet shown.
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * Makes a toast that reports an error, shown on the error background.
     *
     * @param context  Context to show it in.
     * @param resId    Text of the toast.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     * @return The toast, not yet shown.
     */
    public static Toast makeErrorText(Context context, @StringRes int resId, int duration) {
        return makeErrorText(context, context.getText(resId), duration);
    }

    /**
     * Makes a toast that reports an error, shown on the error background.
     *
     * @param context  Context to show it in.
     * @param text     Text of the toast.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     * @return The toast, not yet shown.
     */
    public static Toast makeErrorText(Context context, CharSequence text, int duration) {
        // With a null parent, the layout parameters on the layout's root aren't applied.
        View view = LayoutInflater.from(context).inflate(R.layout.core_toast_error, null);
        ((TextView) view.findViewById(R.id.core_toast_error_text)).setText(text);
        // The toast uses the application context, while its view is inflated from the given
        // context and so takes that context's theme.
        Toast toast = new Toast(context.getApplicationContext());
        // A custom view is set here because Toast.makeText builds its own plain view, which would
        // have no error background.
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }

    /**
     * Makes the error toast that says the server could not be reached or failed.
     *
     * @param context  Context to show it in.
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     * @return The toast, not yet shown.
     */
    public static Toast makeGenericServerErrorText(Context context, int duration) {
        // Uses the same error style as the other error toasts, with the shared generic server
        // error string.
        return makeErrorText(context, R.string.wp_generic_servererror, duration);
    }
}
