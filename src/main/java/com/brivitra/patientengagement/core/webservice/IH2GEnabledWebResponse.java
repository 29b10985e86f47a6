package com.brivitra.patientengagement.core.webservice;

import java.util.List;

/**
 * A response that also reports the linked (Happy Together) organizations whose data could not be
 * loaded, as read from the community headers of the web service.
 *
 * @param <T> Type describing an organization.
 */
public interface IH2GEnabledWebResponse<T> {

    /**
     * @return The organizations whose link failed.
     */
    List<T> getFailedOrgs();

    /**
     * Sets the organizations whose link failed.
     *
     * @param failedOrgs Organizations whose link failed.
     */
    void setFailedOrgs(List<T> failedOrgs);

    /**
     * @return True if an organization link can be refreshed.
     */
    boolean hasRefreshableOrganizationLink();

    /**
     * Sets whether an organization link can be refreshed.
     *
     * @param hasRefreshableOrganizationLink True if an organization link can be refreshed.
     */
    void setHasRefreshableOrganizationLink(boolean hasRefreshableOrganizationLink);
}
