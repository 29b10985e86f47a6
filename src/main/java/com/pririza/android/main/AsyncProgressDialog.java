/*
 * A dialog themed with R.style.AsyncProgressDialog whose content is a wrap-sized ProgressBar. The
 * show overloads all lead to one builder that sets title and cancelability, adds the bar and shows
 * the dialog. showDialog instead ties the dialog to an activity, so that pressing back dismisses
 * it and finishes that activity. onCancel also finishes the owner activity when one is set.
 */
package com.pririza.android.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pririza.android.R;

public class AsyncProgressDialog extends Dialog implements DialogInterface.OnCancelListener 
{
    public static AsyncProgressDialog show(Context context, CharSequence title, CharSequence message)
    {
        // Defaults to non-cancelable, so back and outside taps leave the dialog open.
        return show(context, title, message, false);
    }
    
    private static AsyncProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate)
    {
        return show(context, title, message, indeterminate, false, null);
    }

    public static AsyncProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
    {
        return show(context, title, message, indeterminate, cancelable, null);
    }
    
    private static AsyncProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        AsyncProgressDialog dialog = new AsyncProgressDialog(context);
        
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dialog is already on screen when the caller receives it.
        dialog.show();
        
        return dialog;
    }
    
    public static AsyncProgressDialog showDialog(Activity activity, CharSequence title, CharSequence message, boolean cancelable)
    {
        // Pressing back dismisses the dialog and finishes the owning activity
        AsyncProgressDialog dialog = new AsyncProgressDialog(activity) {
            @Override
            public void onBackPressed() {
                dismiss();
                // The owner is set right after construction from the Activity parameter.
                getOwnerActivity().finish();
            }
        };
        // Both onBackPressed above and onCancel read this owner.
        dialog.setOwnerActivity(activity);
        
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        // Outside taps never close this dialog, even when it is cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.addContentView(new ProgressBar(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        
        return dialog;
    }
    
    public AsyncProgressDialog(Context context) {
        // Every instance uses the AsyncProgressDialog theme style.
        super(context, R.style.AsyncProgressDialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog != null) {
            // With no owner set, cancelling only closes the dialog.
            if (getOwnerActivity() != null) {
                Activity activity = getOwnerActivity();
                
                activity.finish();
            }
        }
    }
}
