/*
 * Inflates a provider card and fills its five text fields from a Provider, hiding each field that
 * has no text. Name, specialty and department show whenever they are present; address and phone
 * also depend on the flags given to the constructor. Each call to build inflates and returns a new
 * view.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * Builds the card that shows a provider: name and specialty, and the department, address and
 * phone when known and asked for.
 */
public class SpringboardViewBuilder {
	private final Context context;
	private final Provider provider;
	private final boolean showAddress;
	private final boolean showPhone;

	/**
	 * @param context     An android context.
	 * @param provider    The provider to show.
	 * @param showAddress True to show the provider's address.
	 * @param showPhone   True to show the provider's phone number.
	 */
	public SpringboardViewBuilder(Context context, Provider provider, boolean showAddress, boolean showPhone) {
		this.context = context;
		this.provider = provider;
		this.showAddress = showAddress;
		this.showPhone = showPhone;
	}

	/**
	 * @return The provider's card.
	 */
	public View build() {
		// Inflated with no parent, so the caller must attach the returned view itself.
		View view = LayoutInflater.from(context).inflate(R.layout.wp_spr_provider_view, null, false);
		setText(view, R.id.wp_spr_provider_name, provider.getName(), true);
		setText(view, R.id.wp_spr_provider_specialty, provider.getSpecialty(), true);
		setText(view, R.id.wp_spr_provider_department, provider.getDepartmentName(), true);
		setText(view, R.id.wp_spr_provider_address, provider.getAddress(), showAddress);
		setText(view, R.id.wp_spr_provider_phone, provider.getPhone(), showPhone);
		view.setContentDescription(provider.getName());
		return view;
	}

	private static void setText(View view, int id, String text, boolean show) {
		TextView textView = (TextView) view.findViewById(id);
		// Empty text hides a field even when it was asked for; GONE removes the field from the
		// layout instead of leaving a blank gap.
		if (show && !TextUtil.isEmpty(text)) {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}
}
