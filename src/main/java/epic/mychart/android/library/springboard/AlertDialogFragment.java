/*
 * Shows the alerts held by the alert manager in a dialog anchored just below the action bar, with
 * one row per alert built by AlertItemView and this fragment as each row's click handler. The host
 * activity must implement OnAlertSelectedListener: onAttach enforces this, and a click asks the
 * host to switch patient before the alert's intent is launched. Before the rows are built, a
 * combined multi-patient alert may be appended, and alerts with blank display text are removed
 * from the list returned by getAlerts. onResume sizes the window by measuring the content against
 * the display, and onDismiss starts push registration when a registration row was shown.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertConfig;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.AlertUtils;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientAccessNames;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.UrlUtils;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.WebRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Implemented by the host activity; receives the patient index to switch to, or 0 when the
	 * alert has a negative index.
	 */
	public interface OnAlertSelectedListener {
		void onAlertSelected(int patientIndex);
	}

	/**
	 * Container that the loading view, the alert rows or the empty view are inflated into; it is
	 * set in onCreateView before populateAlerts runs.
	 */
	ViewGroup alertsLayout;
	/**
	 * Set while rows are added when any alert is PUSH_NOTIFICATION_REGISTRATION, and read in
	 * onDismiss.
	 */
	boolean needsPushRegistration;

	private OnAlertSelectedListener listener;

	public static AlertDialogFragment newInstance() {
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
		return alertDialogFragment;
	}

	/**
	 * Adds to the given list in place: a combined alert is appended only when AlertUtils reports
	 * at least one index and multi-patient alerts are enabled.
	 */
	public static void addPatientAlerts(Context context, List<BaseAlert> alerts) {
		addMultiPatientAlert(context, alerts, AlertUtils.getMultiPatientAlertIndices(alerts));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Failing at attach time lets onClick call the listener without a type check.
		if (!(context instanceof OnAlertSelectedListener)) {
			throw new ClassCastException(context.toString() + " must implement " + OnAlertSelectedListener.class
					.getName());
		}
		listener = (OnAlertSelectedListener) context;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WP_Compat_Dialog_Light_Notification);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wp_spr_main_alert_fragment, container, false);

		alertsLayout = (LinearLayout) rootView.findViewById(R.id.wp_fragment_main_alert_root);

		populateAlerts();

		return rootView;
	}

	private void populateAlerts() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		// The loading view is added alongside the rows or the empty view, not instead of them, so
		// both can appear while alerts are loading.
		if (AlertManager.getInstance().isLoading()) {
			inflater.inflate(R.layout.wp_loading_dialog, alertsLayout);
		}

		if (!getAlerts().isEmpty()) {
			addAlertViews(inflater, alertsLayout, getAlerts());
		} else {
			inflater.inflate(R.layout.wp_spr_main_alert_empty_fragment, alertsLayout);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on each resume from the current display size and the content built in
		// onCreateView.
		resizeWindow();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Registration starts only after the dialog has closed, and only if a registration row was
		// shown in it.
		if (needsPushRegistration) {
			AlertManager.getInstance().handleAlert(getActivity(), SessionStore.getCurrentAccount(),
					AlertType.PUSH_NOTIFICATION_REGISTRATION);
		}
	}

	@Override
	public void onClick(View v) {
		// AlertItemView stores the alert under tagKey, and only rows it finds clickable get this
		// listener.
		BaseAlert alert = (BaseAlert) v.getTag(AlertItemView.tagKey);
		// WEB_ONLY alerts bypass the intent path; the page opens asynchronously, and the dialog is
		// dismissed in the success callback.
		if(alert.getAlertType() == AlertType.WEB_ONLY){
			openWebPage();
			return;
		}

		int patientIndex = alert.getPatientIndex();
		Intent intent = alert.getIntent(getContext());

		// An alert with no intent does nothing and the dialog stays open.
		if (intent != null) {
			// A negative index means the alert is not tied to a patient, so switch
			// to the first patient. Otherwise, switch to the alert's patient.
			if (patientIndex < 0) {
				listener.onAlertSelected(0);
			} else if (SessionStore.getLocalUserIndex() != patientIndex) {
				listener.onAlertSelected(alert.getPatientIndex());
			}

			// The patient switch is requested before the activity starts, and the dialog closes
			// afterwards.
			startActivity(intent);
			dismiss();
		}
	}

	private void addAlertViews(LayoutInflater inflater, ViewGroup container, List<BaseAlert> alerts) {
		// The combined alert is appended before filtering, so it goes through the same blank-text
		// check.
		addPatientAlerts(getContext(), alerts);

		// Iterating backwards keeps remove(i) from shifting elements not yet checked. For example,
		// with three alerts, removing index 1 still leaves index 0 to be visited.
		for (int i = alerts.size() - 1; i >= 0; --i) {
			if (StringUtils.isNullOrWhiteSpace(alerts.get(i).getDisplayString(getContext()))) {
				alerts.remove(i);
			}
		}

		if(alerts.isEmpty()){
		    return;
        }

        for(BaseAlert alert : alerts) {
			AlertItemView alertView = new AlertItemView(getContext(), inflater, container, alert, this);
			container.addView(alertView.getView());

			if (alert.getAlertType() == AlertType.PUSH_NOTIFICATION_REGISTRATION) {
				needsPushRegistration = true;
			}
		}
	}

	/**
	 * For each index in needsRefusal, it uses the refusal name when the account has allowed
	 * service areas and the nickname otherwise. The combined alert gets patient index -1, so its
	 * row uses the server color and a click switches to patient 0.
	 */
	private static void addMultiPatientAlert(Context context, List<BaseAlert> alerts, Set<Integer> needsRefusal) {
		if (!needsRefusal.isEmpty() && AlertConfig.isMultiPatientEnabled()) {
			List<String> names = new ArrayList<>();
			for (int index : needsRefusal) {
				PatientAccess patientAccess = SessionStore.getAccount(index);
				String name = patientAccess.hasAllowedServiceAreas()
					?
					PatientAccessNames.getRefusalName(context, patientAccess, true)
					:
					patientAccess.getNickname();
				names.add(name);
			}
			alerts.add(AlertUtils.createMultiPatientAlert(context, names, -1));
		}
	}

	private List<BaseAlert> getAlerts() {
		return AlertManager.getInstance().getAlerts();
	}

	/**
	 * The bounds passed in are maximums: width is the display width minus one touch target, and
	 * height also subtracts the action bar and the status bar. For a 1080×1920 display with a 168
	 * action bar, 144 touch target and 72 status bar, the caps are 936 and 1536, and a short list
	 * yields a smaller window.
	 */
	private void resizeWindow() {
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		Point displaySize = getDisplaySize();

		float actionBarSize = ViewUtil.getThemeDimension(getContext(), android.R.attr.actionBarSize);
		float minTouchTargetSize = getResources().getDimension(R.dimen.wp_general_mintouchable);

		Point measuredSize = measureDecorView(computeWidth(displaySize, minTouchTargetSize), computeHeight(displaySize, actionBarSize, minTouchTargetSize));
		params.width = measuredSize.x;
		params.height = measuredSize.y;

		// Anchor the window to the top corner, just below the action bar.
		if (!getResources().getBoolean(R.bool.wp_is_right_to_left)) {
			params.gravity = Gravity.TOP | Gravity.LEFT;
		} else {
			params.gravity = Gravity.TOP | Gravity.RIGHT;
		}

		// Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
		params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// With TOP gravity, y is the offset from the top, so the window starts one action-bar
		// height down.
		params.y = Math.round(actionBarSize);

		getDialog().getWindow().setAttributes(params);
	}

	private int computeWidth(Point displaySize, float minTouchTargetSize) {
		int width = Math.round(displaySize.x - minTouchTargetSize);
		return width;
	}

	private int computeHeight(Point displaySize, float actionBarSize, float minTouchTargetSize) {
		int statusBarHeight = getStatusBarHeight();
		int height = Math.round(displaySize.y - actionBarSize - minTouchTargetSize - statusBarHeight);
		return height;
	}

	@NonNull
	private Point getDisplaySize() {
		//noinspection ConstantConditions
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		return displaySize;
	}

	/**
	 * AT_MOST lets the decor view size itself to its content, up to the given width and height.
	 */
	private Point measureDecorView(int width, int height) {
		View decorView = getDialog().getWindow().getDecorView();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
		decorView.measure(widthSpec, heightSpec);

		Point displaySize = new Point();
		displaySize.y = decorView.getMeasuredHeight();
		displaySize.x = decorView.getMeasuredWidth();
		return displaySize;
	}

	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		// Looks up the framework's status bar dimension by name; if none is found the id is 0, and
		// the height counts as 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId != 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	/**
	 * Requests the locale-aware main page URL and opens it.
	 */
	private void openWebPage() {
		// On success it opens the redirect URL, flags home alerts for refresh and closes the
		// dialog. On failure it shows a toast and the dialog stays open.
		WebRequestHelper.requestUrlWithMode("localeawaremainpage", "",
				Collections.emptyMap(),
				0, new WebRequestHelper.UrlCreationListener() {
					@Override
					public void onUrlCreated(WebRequestHelper.LoginTokenResult result) {
						UrlUtils.openUrl(getActivity(), result.getRedirectUrl());
						SessionStore.setRefreshAllHomeAlerts(true);
						dismiss();
					}

					@Override
					public void onUrlCreationFailed(ServiceResponse response) {
						Toast.makeText(getContext(), R.string.wp_error_cannot_launch_web, Toast.LENGTH_LONG).show();
					}
				});
	}
}
