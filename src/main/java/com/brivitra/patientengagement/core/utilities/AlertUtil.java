package com.brivitra.patientengagement.core.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;

/**
 * A simple utility class that creates an {@link AlertDialog}.
 */

public class AlertUtil {

    /**
     * Creates an AlertDialogFragment with the provided title and message and the button colors corresponding to
     * the theme of the organizationContext.
     * @param orgContext an OrganizationContext
     * @param title a title that is appropriate for a String title
     * @param message a message that is appropriate for a String message
     */
    public static AlertDialogFragment makeAlertFragment(@Nullable final OrganizationContext orgContext, @Nullable final String title,
                                                        @NonNull final String message) {
        // A null context and a context without an organization both give a null theme, which keeps
        // the platform's default button colors.
        return makeAlertFragment(orgContext == null || orgContext.getOrganization() == null? null : orgContext.getOrganization().getTheme(), title, message);
    }

    /**
     * Creates an AlertDialogFragment with the provided title and message and the theme color if theme is not null.
     * @param theme an IPETheme that can be null
     * @param title a title that is appropriate for a String title
     * @param message a message that is appropriate for a String message
     */
    public static AlertDialogFragment makeAlertFragment(@Nullable final IPETheme theme, @Nullable final String title,
                                                        @NonNull final String message) {
        return AlertDialogFragment.newInstance(theme, title, message);
    }

    /**
     * Titles, message and colors are kept in the arguments bundle. Listeners are kept only in
     * fields, outside that bundle.
     */
    public static class AlertDialogFragment extends DialogFragment {

        // Arguments that will be set by the static newInstance method.
        private static final String ARG_KEY_TITLE               = "title";
        private static final String ARG_KEY_MESSAGE             = "message";

        /**
         * The generic button from addButton and addOKButton is placed in the positive slot, the
         * same slot as addPositiveButton.
         */
        private static final String ARG_KEY_BUTTON_TITLE                    = "buttonTitle";
        private static final String ARG_KEY_BUTTON_COLOR                    = "buttonColor";

        private static final String ARG_KEY_POSITIVE_BUTTON_TITLE           = "positiveButtonTitle";
        private static final String ARG_KEY_POSITIVE_BUTTON_COLOR           = "positiveButtonColor";

        private static final String ARG_KEY_NEGATIVE_BUTTON_TITLE           = "negativeButtonTitle";
        private static final String ARG_KEY_NEGATIVE_BUTTON_COLOR           = "negativeButtonColor";

        private static final String ARG_KEY_NEUTRAL_BUTTON_TITLE           = "neutralButtonTitle";
        private static final String ARG_KEY_NEUTRAL_BUTTON_COLOR           = "neutralButtonColor";

        /**
         * Any of these may be null. An AlertDialog button with a null listener still dismisses the
         * dialog when clicked.
         */
        private DialogInterface.OnClickListener _buttonListener;
        private DialogInterface.OnClickListener _positiveButtonListener;
        private DialogInterface.OnClickListener _negativeButtonListener;
        private DialogInterface.OnClickListener _neutralButtonListener;

        /**
         * Creates an AlertDialog when onCreateDialog is called by Android.
         * @param savedInstanceState Any instance state that was saved.
         * @return An AlertDialog to be shown.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Without arguments the dialog has no title, message or buttons.
            if (getArguments() == null) {
                return builder.create();
            }

            // Get the title and message from the arguments we were given.
            final String title = getArguments().getString(ARG_KEY_TITLE);
            final String message = getArguments().getString(ARG_KEY_MESSAGE);

            final String buttonTitle = getArguments().getString(ARG_KEY_BUTTON_TITLE);
            final String positiveButtonTitle = getArguments().getString(ARG_KEY_POSITIVE_BUTTON_TITLE);
            final String negativeButtonTitle = getArguments().getString(ARG_KEY_NEGATIVE_BUTTON_TITLE);
            final String neutralButtonTitle = getArguments().getString(ARG_KEY_NEUTRAL_BUTTON_TITLE);
            // Set the title and message
            builder.setTitle(title);
            builder.setMessage(message);

            // A missing or whitespace-only title adds no button, and its listener is ignored.
            if (!StringUtils.isNullOrWhiteSpace(buttonTitle)) {
                builder.setPositiveButton(buttonTitle, _buttonListener);
            }

            // This runs after the generic button, so when both titles are set the positive title
            // and listener replace the generic ones.
            if (!StringUtils.isNullOrWhiteSpace(positiveButtonTitle)) {
                builder.setPositiveButton(positiveButtonTitle, _positiveButtonListener);
            }

            if (!StringUtils.isNullOrWhiteSpace(negativeButtonTitle)) {
                builder.setNegativeButton(negativeButtonTitle, _negativeButtonListener);
            }
            if (!StringUtils.isNullOrWhiteSpace(neutralButtonTitle)) {
                builder.setNeutralButton(neutralButtonTitle, _neutralButtonListener);
            }

            // Create the AlertDialog object and return it
            final AlertDialog alertDialog = builder.create();
            // getButton returns null until the dialog is shown, so coloring waits for onShow.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    setButtonColors(alertDialog);
                }
            });
            return alertDialog;
        }

        /**
         * Creates a new instance whose button colors follow the theme, if one is given
         * @param theme an IPETheme that can be null
         * @param title a title that is appropriate for a String title
         * @param message a message that is appropriate for a String message
         */
        static AlertDialogFragment newInstance(@Nullable final IPETheme theme, @Nullable final String title,
                                               @NonNull final String message) {

            // Create an Arguments bundle to store the Title and the Message.
            // Title can be null, the Message cannot.
            final AlertDialogFragment f = new AlertDialogFragment();
            final Bundle args = new Bundle();
            args.putString(ARG_KEY_TITLE, title);
            args.putString(ARG_KEY_MESSAGE, message);

            // Without a theme no color keys are stored. getInt then returns 0, which
            // setButtonColors treats as "keep the default". A theme color of exactly 0 is also
            // left at the default.
            if(theme != null) {
                args.putInt(ARG_KEY_BUTTON_COLOR, theme.getTintColor());
                args.putInt(ARG_KEY_POSITIVE_BUTTON_COLOR, theme.getTintColor());
                args.putInt(ARG_KEY_NEGATIVE_BUTTON_COLOR, theme.getNegativeButtonColor());
                args.putInt(ARG_KEY_NEUTRAL_BUTTON_COLOR, theme.getTintColor());
            }

            f.setArguments(args);

            return f;
        }
        /**
         * Add a button to the dialog
         * @param buttonTitle Button Text title
         * @param buttonListener Click listener for button
         */
        public void addButton(final String buttonTitle, DialogInterface.OnClickListener buttonListener){
            // The add methods write into the arguments set by newInstance, so call them after
            // newInstance and before the dialog is created. If there are no arguments, only the
            // listener is stored and no button appears.
            if(getArguments() != null) {
                getArguments().putString(ARG_KEY_BUTTON_TITLE, buttonTitle);
            }
            _buttonListener = buttonListener;
        }

        /** Add an OK button to the dialog
         * @param context Context from which to access the OK string resource
         * @param buttonListener Click listener for button
         */
        public void addOKButton(@NonNull final Context context, final DialogInterface.OnClickListener buttonListener) {
            // This uses the generic slot, so a later addPositiveButton call replaces the OK
            // button.
            addButton(context.getString(R.string.wp_generic_ok), buttonListener);
        }

        /**
         * Add a positive button to the dialog
         * @param buttonTitle Button Text title
         * @param buttonListener Click listener for button
         */
        public void addPositiveButton(final String buttonTitle, DialogInterface.OnClickListener buttonListener){
            if(getArguments() != null) {
                getArguments().putString(ARG_KEY_POSITIVE_BUTTON_TITLE, buttonTitle);
            }
            _positiveButtonListener = buttonListener;
        }

        /**
         * Add a negative button to the dialog
         * @param buttonTitle Button Text title
         * @param buttonListener Click listener for button
         */
        public void addNegativeButton(final String buttonTitle, DialogInterface.OnClickListener buttonListener){
            if(getArguments() != null) {
                getArguments().putString(ARG_KEY_NEGATIVE_BUTTON_TITLE, buttonTitle);
            }
            _negativeButtonListener = buttonListener;
        }
        /**
         * Add a neutral button to the dialog
         * @param buttonTitle Button Text title
         * @param buttonListener Click listener for button
         */
        public void addNeutralButton(final String buttonTitle, DialogInterface.OnClickListener buttonListener){
            if(getArguments() != null) {
                getArguments().putString(ARG_KEY_NEUTRAL_BUTTON_TITLE, buttonTitle);
            }
            _neutralButtonListener = buttonListener;
        }

        private void setButtonColors(@NonNull final AlertDialog alertDialog){
            if(getArguments() == null){
                return;
            }
            // Missing keys read as 0, which leaves that button's color unchanged.
            final int buttonColor = getArguments().getInt(ARG_KEY_BUTTON_COLOR);
            final int positiveButtonColor = getArguments().getInt(ARG_KEY_POSITIVE_BUTTON_COLOR);
            final int negativeButtonColor = getArguments().getInt(ARG_KEY_NEGATIVE_BUTTON_COLOR);
            final int neutralButtonColor = getArguments().getInt(ARG_KEY_NEUTRAL_BUTTON_COLOR);
            // This lookup and the next both return the positive button. When both colors are
            // nonzero, the positive color is applied last.
            final Button bth = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(bth != null && buttonColor != 0) {
                bth.setTextColor(buttonColor);
            }
            final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if(positiveButton != null && positiveButtonColor != 0) {
                positiveButton.setTextColor(positiveButtonColor);
            }
            final Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(negativeButton != null && negativeButtonColor != 0) {
                negativeButton.setTextColor(negativeButtonColor);
            }
            final Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if(neutralButton != null && neutralButtonColor != 0) {
                neutralButton.setTextColor(neutralButtonColor);
            }
        }
    }
}
