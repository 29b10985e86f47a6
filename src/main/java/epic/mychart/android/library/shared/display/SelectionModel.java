/*
 * Holds a location choice and an organization list for a selection step and turns them into a
 * SelectionResult. Two observables carry state to watchers: one holds a location text provider,
 * the other whether any organizations exist, and the constructor sets both once. createSelection
 * reads the location field and the organization list given to the constructor, not the value held
 * in the location observable.
 */
package epic.mychart.android.library.shared.display;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.viewmodels.AppointmentViewModel3;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

public class SelectionModel implements AppointmentViewModel3 {
  private @Nullable List<OrganizationInfo> organizations;
  private @NonNull final PEChangeObservable<TextProvider> locationObservable = new PEChangeObservable<>(null);
  private @Nullable TextProvider location;
  private @NonNull final PEChangeObservable<Boolean> hasOrganizationsObservable = new PEChangeObservable<>(null);

  public SelectionModel(@NonNull TextProvider textProvider) {
    this(textProvider, null, null);
  }

  /**
   * The location argument feeds createSelection, while textProvider is what watchers of the
   * location observable see; a null or empty list publishes false.
   */
  public SelectionModel(@NonNull TextProvider textProvider, @Nullable List<OrganizationInfo> organizations, @Nullable TextProvider location) {
    this.organizations = organizations;
    this.location = location;
    setLocation(textProvider);
    setHasOrganizations(organizations != null && organizations.size() > 0);
  }

  /**
   * Returns null unless there is a location and at least one organization; for example, an empty
   * list gives null even when a location is set.
   */
  public SelectionResult createSelection() {
    if (organizations == null || organizations.size() == 0 || location == null) {
      return null;
    }

    return new SelectionResult(location, organizations);
  }

  /**
   * Only pushes to the observable; the location field used by createSelection keeps the value
   * given to the constructor.
   */
  public void setLocation(@NonNull TextProvider location) {
    locationObservable.setValue(location);
  }

  public @NonNull PEChangeObservable<TextProvider> getLocationObservable() {
    return locationObservable;
  }

  public void setHasOrganizations(Boolean hasOrganizations) {
    hasOrganizationsObservable.setValue(hasOrganizations);
  }

  public @NonNull PEChangeObservable<Boolean> getHasOrganizationsObservable() {
    return hasOrganizationsObservable;
  }

  public static class SelectionResult {
    private @NonNull TextProvider location;
    private @NonNull List<OrganizationInfo> organizations;

    public SelectionResult(@NonNull TextProvider location, @NonNull List<OrganizationInfo> organizations) {
      this.location = location;
      this.organizations = organizations;
    }

    public @Nullable String getLocationText(Context context) {
      return location.getString(context);
    }

    public @NonNull List<OrganizationInfo> getOrganizations() {
      return organizations;
    }
  }
}
