package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.shared.display.IconData;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A label/button displaying text and an icon arranged vertically
 */
public class VerticalIconTextButton extends LinearLayout
{
    private ImageView icon;
    private TextView label;

    public VerticalIconTextButton(Context context)
    {
        super(context);
        initViews();
    }

    public VerticalIconTextButton(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public VerticalIconTextButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Starts with no text and no icon, so nothing shows until setViewModel or a setter is called.
     */
    private void initViews()
    {
        View v = inflate(getContext(), R.layout.wp_vertical_icon_text_button, this);
        icon = v.findViewById(R.id.wp_icon_text_button_image_view);
        label = v.findViewById(R.id.wp_icon_text_button_text_view);

        label.setTextColor(SessionStore.getServerColor8());

        setText(null);
        setImageDrawable(null);
    }

    /**
     * Updates the displayed text and icon
     * @param viewModel The new data model
     */
    public void setViewModel(@Nullable IconData viewModel)
    {
        // A null model clears both the text and the icon.
        if (viewModel == null)
        {
            setText(null);
            setImageDrawable(null);
            return;
        }

        setText(viewModel.getText(getContext()));
        Drawable drawable = viewModel.getDrawable(getContext());
        // A drawable takes precedence. The bitmap is used only when getDrawable returns null, and
        // a null bitmap leaves the icon empty.
        if (drawable != null)
        {
            setImageDrawable(drawable);
        }
        else
        {
            setImageBitmap(viewModel.getBitmap());
        }
    }

    /**
     * Sets the displayed text
     * @param text The new text to display
     */
    public void setText(@Nullable String text)
    {
        label.setText(text);
    }

    /**
     * Sets the size of the label text
     * @param unit The unit of the size
     * @param size The new text size
     */
    public void setLabelTextSize(int unit, float size)
    {
        // The unit is one of the TypedValue complex units, as accepted by TextView.setTextSize.
        label.setTextSize(unit, size);
    }

    /**
     * Sets the displayed icon to match the given drawable
     * @param icon The new drawable icon to display
     */
    public void setImageDrawable(@Nullable Drawable icon)
    {
        // The drawable is tinted before it is shown. An animated drawable is started here, so
        // callers need not start it.
        ViewUtil.tintDrawable(icon);
        this.icon.setImageDrawable(icon);

        if (icon instanceof Animatable)
        {
            ((Animatable) icon).start();
        }
    }

    /**
     * Sets the displayed icon to match the given bitmap
     * @param icon The new bitmap icon to display
     */
    public void setImageBitmap(@Nullable Bitmap icon)
    {
        // Bitmaps are shown without the tint that drawables receive.
        this.icon.setImageBitmap(icon);
    }
}
