/*
 * Builds one alert row: it inflates the item layout, binds the color bar, the two icons and the
 * title, fills them from the alert, and tags the root view with the alert under tagKey so the
 * click handler can recover it. For an alert tied to a patient, when more than one account is
 * loaded, the patient avatar is the main icon and the alert icon becomes a badge; otherwise only
 * the alert icon is shown. The click listener is attached only for alert types that isClickable
 * allows.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.customobjects.AvatarDrawable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.telemedicine.TelemedicineHelper;
import epic.mychart.android.library.utilities.CompatUtils;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ViewUtil;

class AlertItemView {
	private View view;
	private ImageView colorBar;
	private ImageView icon;
	private ImageView secondaryIcon;
	private TextView title;

	/**
	 * Shared with AlertDialogFragment.onClick, which reads the alert back from the clicked view
	 * with this key.
	 */
	static int tagKey = R.id.wp_key_tag_alert;

	AlertItemView(Context context, LayoutInflater inflater, ViewGroup parent, BaseAlert alert, View.OnClickListener listener) {
		View fragment = inflater.inflate(R.layout.wp_spr_main_alert_item_fragment, parent, false);

		bindViews(fragment);
		populate(context, alert);

		// Rows that are not clickable get no listener, so taps on them do nothing, but they are
		// still tagged.
		if (isClickable(alert)) {
			fragment.setOnClickListener(listener);
		}

		fragment.setTag(tagKey, alert);
	}

	public View getView() {
		return view;
	}

	private void bindViews(View fragment) {
		// bind the views
		colorBar = (ImageView) fragment.findViewById(R.id.wp_fragment_main_alert_item_colorbar);
		icon = (ImageView) fragment.findViewById(R.id.wp_fragment_main_alert_item_icon);
		secondaryIcon = (ImageView) fragment.findViewById(R.id.wp_fragment_main_alert_item_secondaryicon);
		title = (TextView) fragment.findViewById(R.id.wp_fragment_main_alert_item_title);
		view = fragment;
	}

	private void populate(Context context, BaseAlert alert) {
		// set the content
		int patientIndex = alert.getPatientIndex();

		Drawable primaryIcon = null;
		Drawable secondaryIcon = null;
		int backgroundColor;
		// A negative index, such as the -1 of the combined multi-patient alert, takes the server
		// color branch.
		if (patientIndex >= 0) {
			// this alert is tied to a patient. Set up the background color and avatar accordingly.
			backgroundColor = ViewUtil.resolveColor(context, SessionStore.getAccountId(patientIndex));
			if (SessionStore.getAccountCount() > 1) {
				// If we're holding multiple accounts at the same time, create the avatar.
				primaryIcon = ViewUtil.createPatientAvatar(context, SessionStore.getAccount(patientIndex));
				// And show the alert's icon as the secondary icon.
				secondaryIcon = createBadgeDrawable(context, alert);
			} else {
				primaryIcon = createIconDrawable(context, alert);
			}
		} else {
			// Otherwise, use the default color and icon.
			backgroundColor = SessionStore.getServerColor8();
			primaryIcon = createIconDrawable(context, alert);
		}

		setIcon(primaryIcon);
		setSecondaryIcon(secondaryIcon);

		setColorBar(backgroundColor);

		title.setText(alert.getDisplayString(context));

		// On API levels below 21 with right-to-left resources, the title is forced to right
		// gravity, and TEXT_ALIGNMENT_GRAVITY makes its alignment follow that gravity.
		if (context.getResources().getBoolean(R.bool.wp_is_right_to_left) && Build.VERSION.SDK_INT < 21) {
			title.setGravity(Gravity.RIGHT);
			title.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		}
	}

	/**
	 * Prefers the alert's bitmap and falls back to decoding its resource id. If there is neither,
	 * it returns null, and the secondary icon is hidden. The badge is drawn with the server color
	 * against the theme's window background.
	 */
	private Drawable createBadgeDrawable(Context context, BaseAlert alert) {
		Bitmap alertIcon = alert.getIcon();
		if (alertIcon == null) {
			int iconResId = alert.getIconResId();
			if (iconResId != 0) {
				alertIcon = BitmapFactory.decodeResource(context.getResources(), iconResId);
			}
		}

		AvatarDrawable iconDrawable = null;

		if (alertIcon != null) {
			int accountColor = SessionStore.getServerColor8();
			int uiColor = ViewUtil.getThemeColor(context, android.R.attr.windowBackground);

			iconDrawable = new AvatarDrawable(context, accountColor, uiColor);
			iconDrawable.setBitmap(alertIcon);
		}

		return iconDrawable;
	}

	/**
	 * The bitmap wins over the resource id; an id of 0 means no icon, so null is returned and the
	 * icon is made INVISIBLE.
	 */
	private Drawable createIconDrawable(Context context, BaseAlert alert) {
		Bitmap alertIcon = alert.getIcon();
		Drawable iconDrawable;

		if (alertIcon != null) {
			iconDrawable = new BitmapDrawable(context.getResources(), alertIcon);
		} else {
			int iconResId = alert.getIconResId();
			if (iconResId != 0) {
				iconDrawable = CompatUtils.getDrawableCompat(context, iconResId);
			} else {
				iconDrawable = null;
			}
		}
		return iconDrawable;
	}

	private void setIcon(Drawable iconDrawable) {
		if (iconDrawable != null) {
			icon.setImageDrawable(iconDrawable);
			icon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space in the layout, so titles stay
			// aligned across rows.
			icon.setVisibility(View.INVISIBLE);
		}
	}

	private void setSecondaryIcon(Drawable iconDrawable) {
		if (iconDrawable != null) {
			secondaryIcon.setImageDrawable(iconDrawable);
			secondaryIcon.setVisibility(View.VISIBLE);
		} else {
			secondaryIcon.setVisibility(View.INVISIBLE);
		}
	}

	private void setColorBar(@ColorInt int backgroundColor) {
		// A color of 0 is treated as no color and hides the bar.
		if (backgroundColor != 0) {
			Drawable colorBarDrawable = new ColorDrawable(backgroundColor);
			colorBar.setImageDrawable(colorBarDrawable);
		} else {
			colorBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * PROXY_ACCESS_EXPIRATION is never clickable. Cross-organization TELEMEDICINE is clickable
	 * only when telehealth is enabled, and WEB_ONLY depends on a user feature. All other types are
	 * clickable.
	 */
	private boolean isClickable(BaseAlert alert) {
		switch (alert.getAlertType()) {
			case PROXY_ACCESS_EXPIRATION:
				return false;
			case TELEMEDICINE:
				// Enable the alert if it was in-org, or if telehealth is enabled.
				if (((TelemedicineAlert) alert).isCrossOrg()) {
					return TelemedicineHelper.isTelehealthEnabled();
				}
				return true;
			case WEB_ONLY:
				return SessionStore.hasUserFeature(AuthenticateResponse.UserFeature.WEB_ONLY_ALERT_JUMP);
			default:
				return true;
		}
	}
}
