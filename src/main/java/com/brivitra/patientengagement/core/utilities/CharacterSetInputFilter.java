package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.R;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * An InputFilter implementation that disallows the input of characters not found in ISO-8859-15 character encoding
 */
public class CharacterSetInputFilter implements InputFilter {
    private Context _context;
    private boolean _shouldDisplayErrorAlerts;
    private AlertDialog _errorAlertDialog;

    /**
     * This encoder is shared by every instance. CharsetEncoder is not thread-safe, so filtering
     * must stay on a single thread.
     */
    private final static CharsetEncoder ENCODER = Charset.forName("ISO-8859-15").newEncoder();

    public CharacterSetInputFilter(Context context){
        // Error alerts are shown by default.
        this(context, true);
    }

    public CharacterSetInputFilter(Context context, boolean shouldDisplayErrorAlerts){
        _shouldDisplayErrorAlerts = shouldDisplayErrorAlerts;
        _context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Check to see if any characters are not allowed
        boolean isProhibited = false;
        // One disallowed character rejects the whole inserted text, not just that character.
        for(int i = 0; i<end; i++){
            if(!isAllowedStringInput(source.charAt(i))){
                isProhibited = true;
                break;
            }
        }

        if(isProhibited){
            // A disallowed character was found, let user know via alert dialog if requested
            if(_shouldDisplayErrorAlerts) {
                showErrorAlertDialog(_context);
            }

            // If the input would replace existing text, keep that text while rejecting the input,
            // otherwise reject all input
            if (dend - dstart > 0) {
                return dest.subSequence(dstart, dend);
            } else {
                return "";
            }
        } else {
            return null;
        }
    }

    /**
     * Checks whether a character can be encoded with the Latin-based ISO-8859-15 character set or not
     * @param c the character to check
     * @return whether or not the character is in the ISO-8859-15 character set
     */
    private boolean isAllowedStringInput(final char c) {
        return ENCODER.canEncode(c);
    }

    private void showErrorAlertDialog(Context context) {
        // The dialog is built once per filter and reused. While it is showing, more rejected input
        // does not open another one.
        if(_errorAlertDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.wp_generic_invalidinputtitle);
            builder.setMessage(context.getString(R.string.wp_generic_invalidinputmessage));
            builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            _errorAlertDialog = builder.create();
            // The user must tap OK to dismiss it.
            _errorAlertDialog.setCanceledOnTouchOutside(false);
        }
        if(!_errorAlertDialog.isShowing()) {
            _errorAlertDialog.show();
        }
    }
}
