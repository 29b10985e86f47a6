/*
 * Callback that NovantMobileDAO receives after DataManager has fetched the doctor details.
 */
package com.pririza.android.listener;

public interface DetailsOfDoctorsListener {
	public void detailsOfDoctorsFetched();
}
