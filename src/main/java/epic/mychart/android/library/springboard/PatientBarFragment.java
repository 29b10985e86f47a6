/*
 * Builds the patient avatar bar: one inflated item per session account, tagged with its index and
 * bound to that account's avatar and nickname. selectedIndex tracks the highlighted item. A tap or
 * switchToPatientAtIndex switches the session's user context, rebinds the old and the new item,
 * and tells the host. onResume moves the highlight when the current account changed elsewhere.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar of patient avatars on the springboard, one per account the user may access. Tapping a
 * patient makes it the current patient and tells the host, which must implement
 * {@link OnPatientIndexChangedListener}.
 */
public class PatientBarFragment extends Fragment implements View.OnClickListener {

	/**
	 * Told when the user picks another patient.
	 */
	public interface OnPatientIndexChangedListener {
		/**
		 * @param accountsToUpdate The patients whose views change: the one left and the one picked.
		 * @param newIndex         The index of the picked patient.
		 */
		void onPatientIndexChanged(List<PatientAccess> accountsToUpdate, int newIndex);
	}

	private OnPatientIndexChangedListener listener;
	private LinearLayout patientsLayout;
	private final List<View> patientViews = new ArrayList<>();
	private int selectedIndex;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (!(context instanceof OnPatientIndexChangedListener)) {
			throw new ClassCastException(context.toString() + " must implement " + OnPatientIndexChangedListener.class.getName());
		}
		listener = (OnPatientIndexChangedListener) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wp_spr_patient_bar, container, false);
		patientsLayout = (LinearLayout) rootView.findViewById(R.id.wp_patient_bar_patients);
		// indexOfAccount can give a negative value when the current account is not found; Math.max
		// then highlights the first patient instead.
		selectedIndex = Math.max(0, SessionStore.indexOfAccount(SessionStore.getCurrentAccount()));

		patientViews.clear();
		for (int i = 0; i < SessionStore.getAccountCount(); i++) {
			View item = inflater.inflate(R.layout.wp_spr_patient_bar_item, patientsLayout, false);
			// The tag holds the account index, which onClick reads back as an Integer.
			item.setTag(i);
			item.setOnClickListener(this);
			patientsLayout.addView(item);
			patientViews.add(item);
			// The item is added to patientViews before binding, because bindPatient skips indexes
			// past the end of that list.
			bindPatient(i);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host may have switched the patient since the bar was built.
		int current = SessionStore.indexOfAccount(SessionStore.getCurrentAccount());
		// A negative index means the current account is not in the bar, and the highlight stays
		// where it is.
		if (current >= 0 && current != selectedIndex) {
			int oldIndex = selectedIndex;
			selectedIndex = current;
			bindPatient(oldIndex);
			bindPatient(current);
		}
	}

	@Override
	public void onClick(View v) {
		switchToPatientAtIndex((Integer) v.getTag());
	}

	/**
	 * Makes the patient at the index the current patient, as if the user had tapped it.
	 */
	public void switchToPatientAtIndex(int index) {
		// Out-of-range indexes and the patient already picked do nothing; in particular, the
		// listener is not called again.
		if (index < 0 || index >= SessionStore.getAccountCount() || index == selectedIndex) {
			return;
		}
		List<PatientAccess> accountsToUpdate = new ArrayList<>();
		// The old patient is added first and the new one second, matching the listener's
		// description.
		accountsToUpdate.add(SessionStore.getAccount(selectedIndex));
		accountsToUpdate.add(SessionStore.getAccount(index));

		int oldIndex = selectedIndex;
		// selectedIndex changes before the rebinds, so the old item draws dimmed and the new one
		// full.
		selectedIndex = index;
		SessionStore.switchUserContext(getActivity(), index);
		bindPatient(oldIndex);
		bindPatient(index);

		if (listener != null) {
			listener.onPatientIndexChanged(accountsToUpdate, index);
		}
	}

	/**
	 * Shows the patient's new nickname.
	 */
	public void didChangePatientNickname(int index) {
		bindPatient(index);
	}

	/**
	 * Shows the patient's new photo.
	 */
	public void didChangePatientImage(int index) {
		bindPatient(index);
	}

	/**
	 * Shows the patient's new color.
	 */
	public void didChangePatientColor(int index) {
		bindPatient(index);
	}

	private void bindPatient(int index) {
		// Skips indexes without an item, and also runs when the fragment has no context and so
		// cannot build the avatar.
		if (index < 0 || index >= patientViews.size() || getContext() == null) {
			return;
		}
		PatientAccess patient = SessionStore.getAccount(index);
		View item = patientViews.get(index);
		ImageView avatar = (ImageView) item.findViewById(R.id.wp_patient_bar_item_avatar);
		TextView name = (TextView) item.findViewById(R.id.wp_patient_bar_item_name);
		avatar.setImageDrawable(ViewUtil.createPatientAvatar(getContext(), patient));
		name.setText(patient.getNickname());
		item.setSelected(index == selectedIndex);
		// The picked patient is drawn at full strength, the others dimmed.
		item.setAlpha(index == selectedIndex ? 1f : 0.5f);
		item.setContentDescription(patient.getNickname());
	}
}
