/*
 * Lets a button look disabled while it still takes clicks, by changing only its alpha. The screen
 * can then react to the click, for example by saying what is missing.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that can look disabled while still taking clicks, so the screen can tell the user
 * what is missing.
 */
public class CustomButton extends AppCompatButton
{
    /**
     * The opacity of a button that looks disabled.
     */
    private static final float DISABLED_ALPHA = 0.5f;

    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Makes the button look enabled or disabled; it keeps taking clicks either way.
     */
    public void setPseudoEnabled(boolean enabled)
    {
        // Changes only the alpha and not the enabled state: setPseudoEnabled(false) draws the
        // button at 0.5 alpha, and clicks still reach its listener.
        setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }
}
