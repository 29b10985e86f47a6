/*
 * Draws a read or unread icon that fills the view, with a 14dp badge pinned to the bottom-end
 * corner and drawn on top of it. The icon pair comes from the indicator style. setReadStatus
 * redraws only when the style is known, so setIndicatorStyle has to be called first. A later style
 * change shows nothing until the next setReadStatus call.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;

/**
 * A custom view for indicating read/unread status.
 */
public class ReadIndicatorView extends RelativeLayout
{
	public enum IndicatorStyle
	{
		UNKNOWN,
		ENVELOPE
	}

	/**
	 * Until the first redraw the indicator image is empty and the badge is visible.
	 */
	private boolean isRead = false;
	private IndicatorStyle indicatorStyle = IndicatorStyle.UNKNOWN;
	private ImageView indicatorImage;
	private ImageView unreadBadge;

	public ReadIndicatorView(Context context)
	{
		super(context);
		initViews();
	}

	public ReadIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	public ReadIndicatorView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public ReadIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	public void setIndicatorStyle(IndicatorStyle indicatorStyle)
	{
		this.indicatorStyle = indicatorStyle;
	}

	public void setReadStatus(boolean isRead)
	{
		this.isRead = isRead;

		// update display
		if (indicatorStyle != IndicatorStyle.UNKNOWN)
		{
			updateIndicator();
		}
	}

	private void initViews()
	{
		// main indicator image layout params -- fill all the available space
		RelativeLayout.LayoutParams indicatorImageLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// indicator image
		indicatorImage = new ImageView(getContext());
		indicatorImage.setLayoutParams(indicatorImageLayoutParams);
		indicatorImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		addView(indicatorImage);

		// unread badge layout params -- 14dp wide x 14dp tall and aligned to bottom-end
		int unreadBadgeDimenInPx = (int)UiUtil.convertDPtoPX(getContext(), 14.0F);
		RelativeLayout.LayoutParams unreadBadgeLayoutParams = new RelativeLayout.LayoutParams(
				unreadBadgeDimenInPx,
				unreadBadgeDimenInPx);

		unreadBadgeLayoutParams.addRule(ALIGN_PARENT_END);
		unreadBadgeLayoutParams.addRule(ALIGN_PARENT_BOTTOM);

		// unread badge
		unreadBadge = new ImageView(getContext());
		unreadBadge.setLayoutParams(unreadBadgeLayoutParams);
		unreadBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
		unreadBadge.setImageResource(R.drawable.wp_icon_notifications_on_indicator);

		// Added after the indicator, so it is drawn over the icon's corner.
		addView(unreadBadge);
	}

	private void updateIndicator()
	{
		Pair<Integer, Integer> indicatorIconResources = getImageResources();
		int indicatorColor = getContext().getResources().getColor(R.color.wp_unread);

		// Read shows the plain read icon and hides the badge while keeping its space; unread shows
		// the unread icon recolored with wp_unread and makes the badge visible.
		if (isRead)
		{
			indicatorImage.setImageResource(indicatorIconResources.first);
			unreadBadge.setVisibility(View.INVISIBLE);
		}
		else
		{
			indicatorImage.setImageResource(indicatorIconResources.second);
			UiUtil.colorifyDrawable(indicatorImage.getDrawable(), indicatorColor);
			unreadBadge.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The read icon comes back as first and the unread icon as second; any style without a case
	 * gets 0 for both.
	 */
	private Pair<Integer, Integer> getImageResources()
	{
		int indicatorRes;
		int unreadIndicatorRes;

		switch (indicatorStyle)
		{
			case ENVELOPE:
				indicatorRes = R.drawable.wp_read_indicator_envelope;
				unreadIndicatorRes = R.drawable.wp_unread_indicator_envelope;
				break;
			default:
				indicatorRes = 0;
				unreadIndicatorRes = 0;
				break;
		}

		return new Pair<>(indicatorRes, unreadIndicatorRes);
	}
}
