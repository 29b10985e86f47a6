package epic.mychart.android.library.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ChartEventListener;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TextViewUtils;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * Fragment that contains a shared code between MyChart fragments.
 * This common class will contain code to be shared to help with things like showing a dialog.
 */
public class MyChartFragment extends Fragment {

    /**
     * An optional host. Every helper below does nothing while this is null.
     */
    private ChartEventListener _myChartFragmentHost; //Host of fragment


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Unlike the other fragments, a context that is not a ChartEventListener is accepted, and
        // the host simply stays unset.
        if (context instanceof ChartEventListener) { //checks if the context provided on attach is a ChartEventListener, having the host set will provide methods for showing loading dialogs etc...
            _myChartFragmentHost = (ChartEventListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so helper calls after detach have no effect instead of reaching a departed
        // activity.
        _myChartFragmentHost = null; //unassign host of fragment
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
         super.onActivityResult(requestCode, resultCode, data);
        // Subclasses receive results only while logged in. Any other result is dropped after
        // super.
        if(TextViewUtils.isLoggedIn()){
            onPostLoginActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Called from onActivityResult when TextViewUtils.isLoggedIn() holds.
     *
     * @param requestCode The requestCode passed into the startActivityForResult method.
     * @param resultCode The result code of the activity.
     * @param data the intent that the activity returns.
     */
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * Ends the current fragment instance.
     */
    protected void finishFragment() {
        //requests to host to close fragment
        if(_myChartFragmentHost != null) _myChartFragmentHost.onFinishRequested(this);
    }

    /**
     * A fragment can make a webservice call where they can call this method to let the host
     * determine what to do if the call fails.
     *
     * @param error The web service error that was returned.
     * @param showToast Whether a toast should appear on failure.
     */
    protected final void onWebServiceTaskFailed(@Nullable ServiceResponse error, boolean showToast) {
        //requests to host to react to a failed web service call
        if(_myChartFragmentHost != null) _myChartFragmentHost.handleServiceError(error, showToast);
    }


    /**
     * Shows loading dialog for fragment
     * @param message The loading message that should be shown in the progress dialog...also can be null
     */
    protected final void showLoadingDialog(@Nullable String message) {
        //requests the host to display a loading dialog
        if(_myChartFragmentHost != null) _myChartFragmentHost.showProgress(message);
    }


    /**
     * Hides the loading dialog that is being shown for the fragment
     */
    protected final void hideLoadingDialog() {
        //requests the host to hide the loading dialog
        if(_myChartFragmentHost != null) _myChartFragmentHost.hideProgress2();
    }

    /**
     * Displays an alert from a host of the fragment
     * @param messageResId The string resource of the message
     * @param titleResId The string resource of the title
     * @param allowDismiss Whether the alert may be dismissed
     * @param messageArgs The format arguments of the message
     */
    protected final void displayOkAlertForFragment(int messageResId, int titleResId, boolean allowDismiss, Object... messageArgs) {
        //requests the host to display an alert dialog
        if(_myChartFragmentHost != null) _myChartFragmentHost.showResourceAlert(messageResId, titleResId, allowDismiss, messageArgs);
    }


    /**
     * Displays an alert from a host of the fragment, passing strings to which will be displayed.
     * @param title The title of the alert
     * @param message The message of the alert
     */
    protected final void displayOkAlertForFragment(@Nullable String title, @Nullable String message, boolean allowDismiss) {
        //requests the host to display an alert dialog
        if(_myChartFragmentHost != null) _myChartFragmentHost.showAlert(message, title, allowDismiss);
    }

    /**
     * Gets the drawable to be used to as the background for the toolbar
     * @return The toolbar background drawable
     */
    protected Drawable getToolbarBackgroundDrawable() {
        int color = SessionStore.getToolbarColor(); //retrieves the toolbar color
        // Keeps only the alpha byte. For example, 0x80FF0000 gives 0x80000000, which is not fully
        // opaque, so the theme's colorPrimary is used, while 0xFF336699 is used as it is.
        int alpha = color & 0xFF000000;

        if (alpha != 0xFF000000) { //if the color isn't fully opaque, use the theme's primary color instead
            color = ViewUtil.getColorFromAttribute(getContext(), R.attr.colorPrimary); //fetches primary color from the style
        }

        return new ColorDrawable(color); //creates new drawable instance to be used
    }
}
