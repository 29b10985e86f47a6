/*
 * Immutable holder for one specialty name read from the specialty list.
 */
package com.pririza.android.ws;

public class DoctorSpecialtyEntry {

	public final String categoryName;
	
	public DoctorSpecialtyEntry(String categoryName) {
		this.categoryName = categoryName;
		

	}
}
