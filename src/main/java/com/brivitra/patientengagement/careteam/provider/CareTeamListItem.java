/*
 * Declares what a care team list entry must supply beyond Parcelable and provider image data: a
 * display name, a localized roles line and the sort options a list can offer.
 */
package com.brivitra.patientengagement.careteam.provider;

import android.content.Context;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;

import java.util.ArrayList;

public interface CareTeamListItem extends Parcelable, IProviderImageDataSource {
    @NonNull
    String getRolesText(@NonNull Context ctx);
    @NonNull
    String getName();
    @NonNull
    ArrayList<ProviderListFilter.SortOption> getSortOptions(@NonNull final Context ctx);
}
