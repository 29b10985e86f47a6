package com.brivitra.patientengagement.core.model;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * This is the read-only view of an organization linked to the user. PEOrganizationInfo implements
 * it and carries the data between components as a Parcelable.
 */
public interface IOrganizationInfo {

    /**
     * @return The URL that points to the organization's logo image
     */
    String getLogoUrl();

    /**
     * @return The status of the link between the organization and the user.
     */
    int getLinkStatus();

    /**
     * @return The name of the organization.
     */
    String getOrganizationName();

    /**
     * @return The ID of the organization.
     */
    @NonNull
    String getOrganizationID();

    /**
     * @return True if the organization is external; False if the organization is native
     */
    boolean isExternal();

    /**
     * @return The link type of the organization. Use the codes defined in {@link PEOrganizationInfo.OrganizationLinkType}
     */
    int getOrganizationLinkType();

    /**
     * @return Date organization was last refreshed. May be null if the organization has never been refreshed.
     */
    Date getLastRefreshDate();
}
