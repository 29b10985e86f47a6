/*
 * Sets up the springboard as usual, then on a first start opens the pending push link. It shows an
 * alert only when the launch fails and a failure message exists.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.DeepLinkLauncher;
import epic.mychart.android.library.utilities.TextUtil;

/**
 * The springboard started after login while a push notification's deep link is pending: once the
 * springboard is set up it opens the screen the link names, as the link's patient.
 */
public class DeepLinkMainActivity extends MainActivity {

	@Override
	public void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);

		// Only on the first start: a recreated screen has already launched (and consumed) the link.
		if (savedInstanceState == null) {
			DeepLinkLauncher.LaunchResult result = DeepLinkLauncher.launchPushDeepLink(this, true);
			// Any result other than success leads to the failure message lookup.
			if (result != DeepLinkLauncher.LaunchResult.LaunchSuccess) {
				String message = DeepLinkLauncher.getLaunchFailureMessage(this, result);
				// An empty message means the failure needs no alert, so none is shown.
				if (!TextUtil.isEmpty(message)) {
					AlertDialogHelper.showAlert(this, getString(R.string.wp_messagebody_unavailable_alert_title), message);
				}
			}
		}
	}
}
