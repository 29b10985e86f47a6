/*
 * Runs the runtime-permission flow for a MyChartActivity. It may explain the request first, then
 * hands the request to the activity. The activity reports the raw result to a
 * PermissionRationaleCallback. That callback maps the raw result onto the caller's
 * PermissionCallback, which can mean showing the caller's error dialog. On each path exactly one
 * caller callback fires, either at once or when the user presses a dialog button. The dialogs
 * cannot be cancelled, so they never end without a result.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;

/**
 * Asks the user for runtime permissions through a {@link MyChartActivity} and explains a denial
 * with the caller's error title and message.
 */
public final class PermissionHelper
{
    /**
     * When a denial is explained with the caller's error dialog.
     */
    public enum RationaleMode {
        /** After every denial; the dialog offers to ask again. */
        ALWAYS_SHOW_ERROR,
        /** Only after "don't ask again"; the dialog offers the app's settings. */
        SHOW_IF_NEVER_ASK_AGAIN
    }

    /**
     * The outcome of a permission request, as {@link #requestPermissions} reports it.
     */
    public interface PermissionCallback
    {
        /** Every permission is granted. */
        void onGranted();

        /** The user chose to be asked again from the error dialog; the caller requests again. */
        void onRationaleRequested();

        /** A permission was denied and no dialog was shown. */
        void onDenied();

        /** The error or rationale dialog was closed without asking again. */
        void onDismissed();
    }

    /**
     * The raw result of a request, as {@link MyChartActivity} reports it.
     */
    public interface PermissionRationaleCallback
    {
        /** Every permission is granted. */
        void onGranted();

        /** A permission was denied; it may be asked for again. */
        void onDenied();

        /** A permission was denied with "don't ask again". */
        void onPermanentlyDenied();

        /** The request was interrupted and gave no result. */
        void onNoResult();
    }

    private PermissionHelper() {
    }

    /**
     * @return True if the app holds the permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty array returns true, so requesting no permissions reports onGranted at once.
     */
    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests permissions the app lacks; reports at once when all are held.
     * @param activity The screen that asks.
     * @param permissions The permissions.
     * @param mode When a denial is explained.
     * @param errorTitleId The error dialog's title, or 0 for no dialog.
     * @param errorMessageId The error dialog's message, or 0 for no dialog.
     * @param callback Told the outcome.
     */
    public static void requestPermissions(final MyChartActivity activity, final String[] permissions, final RationaleMode mode,
                                          final int errorTitleId, final int errorMessageId, final PermissionCallback callback) {
        // When every permission is already held, onGranted is reported at once and the activity is
        // not involved.
        if (hasPermissions(activity, permissions)) {
            callback.onGranted();
            return;
        }
        activity.requestPermissions(permissions, new PermissionRationaleCallback() {
            @Override
            public void onGranted() {
                callback.onGranted();
            }

            @Override
            public void onDenied() {
                // A retry dialog is shown only with ALWAYS_SHOW_ERROR and both resource ids
                // nonzero. For example, with SHOW_IF_NEVER_ASK_AGAIN, a single denial reports
                // onDenied and shows no dialog.
                if (mode == RationaleMode.ALWAYS_SHOW_ERROR && errorTitleId != 0 && errorMessageId != 0) {
                    showError(activity, errorTitleId, errorMessageId, false, callback);
                } else {
                    callback.onDenied();
                }
            }

            @Override
            public void onPermanentlyDenied() {
                // A "don't ask again" denial shows the settings dialog in either mode, as long as
                // both ids are set. Without both ids, it is reported as a plain onDenied.
                if (errorTitleId != 0 && errorMessageId != 0) {
                    showError(activity, errorTitleId, errorMessageId, true, callback);
                } else {
                    callback.onDenied();
                }
            }

            @Override
            public void onNoResult() {
                // An interrupted request is reported as onDismissed, the same as closing a dialog.
                callback.onDismissed();
            }
        });
    }

    /**
     * Explains why the permissions are needed before asking, when the system says an
     * explanation is due; then requests them as {@link #requestPermissions} does.
     */
    public static void requestPermissionsWithRationale(final MyChartActivity activity, final String[] permissions,
                                                       int rationaleTitleId, int rationaleMessageId, final RationaleMode mode,
                                                       final int errorTitleId, final int errorMessageId,
                                                       final PermissionCallback callback) {
        // Permissions already held are skipped. One missing permission for which the system wants
        // an explanation is enough to show the rationale first.
        boolean explain = false;
        for (String permission : permissions) {
            if (!hasPermission(activity, permission) && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                explain = true;
                break;
            }
        }
        if (!explain) {
            requestPermissions(activity, permissions, mode, errorTitleId, errorMessageId, callback);
            return;
        }
        // Because the dialog cannot be cancelled, the user must press OK or Cancel, and each
        // button leads to exactly one callback.
        new AlertDialog.Builder(activity)
                .setTitle(rationaleTitleId)
                .setMessage(rationaleMessageId)
                .setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(activity, permissions, mode, errorTitleId, errorMessageId, callback);
                    }
                })
                .setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDismissed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shows the caller's error dialog: "Try again" after a plain denial, "Settings" after
     * "don't ask again".
     */
    private static void showError(final Activity activity, int titleId, int messageId, final boolean permanent,
                                  final PermissionCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(permanent ? R.string.wp_generic_settings : R.string.wp_generic_try_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // onDismissed fires as soon as the settings screen starts. Any
                                // change the user makes there is not reported through this
                                // callback.
                                if (permanent) {
                                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", activity.getPackageName(), null)));
                                    callback.onDismissed();
                                } else {
                                    // "Try again" does not request the permission itself. It only
                                    // tells the caller through onRationaleRequested.
                                    callback.onRationaleRequested();
                                }
                            }
                        })
                .setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDismissed();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
