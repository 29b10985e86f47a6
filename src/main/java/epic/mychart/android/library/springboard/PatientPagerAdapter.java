/*
 * Gives the springboard pager one page per patient: page i is a SpringboardPageFragment for
 * account index i. The count is fixed when the adapter is built.
 */
package epic.mychart.android.library.springboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * The springboard's pages, one per patient: page i shows the tiles of the patient at account
 * index i.
 */
public class PatientPagerAdapter extends FragmentStatePagerAdapter {
	private final int patientCount;

	/**
	 * @param patientCount The number of patients (accounts) of the session.
	 * @param fm           The host's fragment manager.
	 */
	public PatientPagerAdapter(int patientCount, FragmentManager fm) {
		// With this behavior only the page on screen reaches the resumed state; the other pages
		// stay started.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.patientCount = patientCount;
	}

	@Override
	public Fragment getItem(int position) {
		return SpringboardPageFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		// Fixed at construction, so the adapter needs rebuilding when the number of accounts
		// changes.
		return patientCount;
	}
}
