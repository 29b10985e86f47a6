/*
 * Keeps the keyboard's enter key acting as an editor action key. After the platform builds the
 * input connection, it removes the flag that would suppress that action.
 */
package com.pririza.android.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class ActionEditText extends EditText {

    public ActionEditText(Context context) {
        super(context);
    }

    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Do not attach IME_FLAG_NO_ENTER_ACTION flag to editorInfo which
        // edit text box uses to create the InputConnection

        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        // The AND above isolates just that flag bit, which is 0 when it is unset. XOR with that
        // value clears the bit only if it was set and leaves every other option bit unchanged.
        outAttrs.imeOptions ^= imeActions;

        return inputConnection;
    }
}
