/*
 * One-method callback interface that passes no data, so results are read elsewhere.
 */
package com.pririza.android.listener;

public interface DoctorDetailListener {
	public void doctorDetailFetched();
}
