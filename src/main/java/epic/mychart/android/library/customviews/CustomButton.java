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

    private boolean pseudoEnabled = true;

    public CustomButton(Context context)
    {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the button look enabled or disabled; it keeps taking clicks either way.
     */
    public void setPseudoEnabled(boolean enabled)
    {
        pseudoEnabled = enabled;
        setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    /**
     * Whether the button looks enabled.
     */
    public boolean isPseudoEnabled()
    {
        return pseudoEnabled;
    }
}
