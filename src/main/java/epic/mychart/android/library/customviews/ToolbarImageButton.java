/*
 * Image button with separate on and off drawables and content descriptions, and a tint that
 * follows clickability: tintColor when clickable, tintColorDisabled when not. A setter for an
 * on-state or off-state value applies at once only if the button is in that state; otherwise it
 * takes effect at the next setOn.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import epic.mychart.android.library.R;

/**
 * Class which extends ImageButton, allowing for on/off states to be set and a tint color.
 */
public class ToolbarImageButton extends ImageButton {

	private int drawableOnRes;
	private int drawableOffRes;
	private boolean isOn = true;
	private int tintColor;
	private int tintColorDisabled;
	private CharSequence contentDescriptionOn;
	private CharSequence contentDescriptionOff;

	public ToolbarImageButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initAttributes(attributeSet);
	}

	public ToolbarImageButton(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initAttributes(attributeSet);
	}

	private void initAttributes(AttributeSet attrs) {
		setColorFilterInternal(tintColor);

		if (attrs != null) {
			// The android:src resource id from XML serves as both the on and off drawable until
			// setDrawableOff is called; without the attribute both stay 0.
			drawableOnRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
			drawableOffRes = drawableOnRes;
		}
		setSelected(true);

		tintColor = getContext().getResources().getColor(R.color.wp_Toolbar_Tint);
		tintColorDisabled = getContext().getResources().getColor(R.color.wp_ToolbarDisabled_Tint);
	}

	public void setDrawableOn(int drawableOnRes) {
		this.drawableOnRes = drawableOnRes;
		if (isOn) {
			setImageResource(drawableOnRes);
		}
	}

	public void setDrawableOff(int drawableOffRes) {
		this.drawableOffRes = drawableOffRes;
		if (!isOn) {
			setImageResource(drawableOffRes);
		}
	}

	/**
	 * Like setTintColorDisabled, this only stores the color; the filter changes at the next
	 * setClickable call.
	 */
	public void setTintColor(int tintColor) {
		this.tintColor = tintColor;
	}

	public void setTintColorDisabled(int tintColorDisabled) {
		this.tintColorDisabled = tintColorDisabled;
	}

	private void setColorFilterInternal(int color) {
		setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		// Every change in clickability reapplies the matching tint as an SRC_ATOP color filter.
		if (clickable) {
			setColorFilterInternal(tintColor);
		} else {
			setColorFilterInternal(tintColorDisabled);
		}
	}

	public void setOn(boolean isOn) {
		this.isOn = isOn;
		if (isOn) {
			setImageResource(drawableOnRes);
			setContentDescription(contentDescriptionOn);
		} else {
			setImageResource(drawableOffRes);
			setContentDescription(contentDescriptionOff);
		}
	}

	public void setContentDescriptionOn(CharSequence contentDescriptionOn) {
		this.contentDescriptionOn = contentDescriptionOn;
		if (isOn) {
			setContentDescription(contentDescriptionOn);
		}
	}

	public void setContentDescriptionOff(CharSequence contentDescriptionOff) {
		this.contentDescriptionOff = contentDescriptionOff;
		if (!isOn) {
			setContentDescription(contentDescriptionOff);
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Because of this, a button made unclickable keeps its disabled tint after a listener is
		// attached.
		boolean clickable = isClickable();
		super.setOnClickListener(listener);
		// super sets clickable to true automatically, so we want to reset it
		setClickable(clickable);
	}
}
