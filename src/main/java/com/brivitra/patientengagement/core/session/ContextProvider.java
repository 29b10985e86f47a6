/*
 * Keeps one process-wide cache of a single organization, the users under it, each user's patients
 * and each patient's encounters, held as three HashMaps keyed by the stored parent objects. Data
 * must be added top down: updateOrganization, then updateUser, updatePatients and
 * updateEncounters. Each update does nothing unless every parent is already stored, and each
 * replaces the whole list for its parent. Reads look each level up again by identifier in the
 * stored tree and return new identifier-only contexts, or null as soon as a level is missing.
 * Context classes call the package-private lookups to turn identifiers back into stored objects.
 */
package com.brivitra.patientengagement.core.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContextProvider {
    /**
     * Created eagerly; every caller of get shares this instance and its maps.
     */
    private static final ContextProvider sContextProvider = new ContextProvider();
    /**
     * Only one organization is held; lookups with any other identifier return null.
     */
    private IPEOrganization _organization;
    /**
     * Keys are always the stored instances returned by getOrganization, getUser and getPatient,
     * never the caller's objects.
     */
    private HashMap<IPEOrganization, List<IPEUser>> _users;
    /**
     * An entry is written only for a user found in the stored organization's user list.
     */
    private HashMap<IPEUser, List<IPEPatient>> _patients;
    /**
     * An entry is written only for a patient found under a stored user.
     */
    private HashMap<IPEPatient, List<IPEEncounter>> _encounters;

    private ContextProvider() {
        _users = new HashMap<>();
        _patients = new HashMap<>();
        _encounters = new HashMap<>();
    }

    public static ContextProvider get() {
        return sContextProvider;
    }

    /**
     * Obtain the stored OrganizationContext and related information
     *
     * @return ({@link OrganizationContext})
     */
    @Nullable
    public OrganizationContext getContext() {
        // A new context holding only the identifier is built on each call.
        return _organization != null ? new OrganizationContext(_organization.getIdentifier()) : null;
    }

    /**
     * Obtain the stored UserContexts related to an organization
     *
     * @return ({@link UserContext}) list
     */
    @Nullable
    public List<UserContext> getContexts(@NonNull IPEOrganization organization) {
        if (organization == null) return null;

        // Resolving by identifier lets a different object with the same identifier find the stored
        // entry.
        IPEOrganization retrieved = getOrganization(organization.getIdentifier());
        // No entry gives null, while a stored empty list gives an empty result.
        if (retrieved == null || !_users.containsKey(retrieved) || _users.get(retrieved) == null) {
            return null;
        }

        List<UserContext> contextList = new ArrayList<>(_users.get(retrieved).size());
        for (IPEUser user : _users.get(retrieved)) {
            // A stored user whose identifier is null fails getUser and is left out of the result.
            UserContext context = getContext(retrieved, user);
            if (context != null) {
                contextList.add(context);
            }
        }
        return contextList;
    }

    /**
     * Obtain the stored UserContext related to a user and organization
     *
     * @return ({@link UserContext})
     */
    @Nullable
    public UserContext getContext(@NonNull IPEOrganization organization, @NonNull IPEUser user) {
        if (organization == null || user == null) return null;
        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        if (retrievedOrg != null) {
            IPEUser retrievedUser = getUser(retrievedOrg.getIdentifier(), user.getIdentifier());
            // Null when the user is not in the organization's stored list.
            if (retrievedUser == null) return null;
            return new UserContext(retrievedOrg.getIdentifier(), retrievedUser.getIdentifier());
        }
        return null;
    }

    /**
     * Obtain the stored PatientContext related to a user and organization
     *
     * @param organization ({@link IPEOrganization})
     * @param user         ({@link IPEUser})
     * @param patient      ({@link IPEPatient})
     * @return ({@link PatientContext})
     */
    @Nullable
    public PatientContext getContext(@Nullable IPEOrganization organization,
                                     @Nullable IPEUser user,
                                     @Nullable IPEPatient patient) {
        // Each level is matched by identifier under the one above, so a patient stored only under
        // another user gives null.
        if (organization == null || user == null || patient == null) return null;

        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        if (retrievedOrg == null) return null;

        IPEUser retrievedUser = getUser(retrievedOrg.getIdentifier(), user.getIdentifier());
        if (retrievedUser == null) return null;

        IPEPatient retrievedPatient = getPatient(retrievedOrg.getIdentifier(),
                retrievedUser.getIdentifier(), patient.getIdentifier());
        if (retrievedPatient == null) return null;

        return new PatientContext(retrievedOrg.getIdentifier(), retrievedUser.getIdentifier(),
                retrievedPatient.getIdentifier());
    }

    /**
     * Obtain the stored PatientContexts related to a user and organization
     *
     * @param organization ({@link IPEOrganization})
     * @param user         ({@link IPEUser})
     * @return ({@link PatientContext}) list
     */
    @Nullable
    public List<PatientContext> getContexts(IPEOrganization organization,
                                            IPEUser user) {
        if (organization == null || user == null) return null;

        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        if (retrievedOrg == null) return null;
        IPEUser retrievedUser = getUser(retrievedOrg.getIdentifier(), user.getIdentifier());
        if (retrievedUser == null) return null;
        // Same rule as for users: no entry gives null, a stored empty list gives an empty result.
        if (!_patients.containsKey(retrievedUser) || _patients.get(retrievedUser) == null) {
            return null;
        }

        List<PatientContext> contextList = new ArrayList<>(_patients.get(retrievedUser).size());
        for (IPEPatient patient : _patients.get(retrievedUser)) {
            PatientContext context = getContext(retrievedOrg, retrievedUser, patient);
            if (context != null) {
                contextList.add(context);
            }
        }
        return contextList;
    }

    /**
     * Obtain the stored BedsideContext related to a user and organization
     *
     * @param organization ({@link IPEOrganization})
     * @param user         ({@link IPEUser})
     * @param patient      ({@link IPEPatient})
     * @param encounter    ({@link IPEEncounter})
     * @return ({@link BedsideContext})
     */
    public BedsideContext getContext(IPEOrganization organization,
                                     IPEUser user,
                                     IPEPatient patient,
                                     IPEEncounter encounter) {
        // Unlike the overload that takes an encounter identifier, this one checks every argument
        // for null first.
        if (organization == null || user == null || patient == null || encounter == null) {
            return null;
        }
        return getContext(organization, user, patient, encounter.getIdentifier());
    }

    /**
     * Expects non-null organization, user and patient, since their identifiers are read without a
     * check; the encounter is matched by identifier among the patient's stored encounters.
     */
    public BedsideContext getContext(IPEOrganization organization,
                                     IPEUser user,
                                     IPEPatient patient,
                                     String encounterIdentifier) {
        // Each step finds the next level by identifier under the previous one and returns null at
        // the first miss, for example a known user with an unknown patient.
        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        if (retrievedOrg == null) return null;
        IPEUser retrievedUser = getUser(retrievedOrg.getIdentifier(), user.getIdentifier());
        if (retrievedUser == null) return null;
        IPEPatient retrievedPatient = getPatient(retrievedOrg.getIdentifier(),
                retrievedUser.getIdentifier(), patient.getIdentifier());
        if (retrievedPatient == null) return null;
        IPEEncounter retrievedEncounter = getEncounter(retrievedOrg.getIdentifier(),
                retrievedUser.getIdentifier(), retrievedPatient.getIdentifier(), encounterIdentifier);
        if (retrievedEncounter == null) return null;

        return new BedsideContext(retrievedOrg.getIdentifier(), retrievedUser.getIdentifier(),
                retrievedPatient.getIdentifier(), retrievedEncounter.getIdentifier());
    }

    /**
     * Obtain the stored BedsideContexts related to a user and organization
     *
     * @param organization ({@link IPEOrganization})
     * @param user         ({@link IPEUser})
     * @param patient      ({@link IPEPatient})
     * @return ({@link BedsideContext}) list.
     */
    public List<BedsideContext> getContexts(IPEOrganization organization,
                                            IPEUser user,
                                            IPEPatient patient) {
        if (organization == null || user == null || patient == null) {
            return null;
        }

        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        if (retrievedOrg == null) return null;
        IPEUser retrievedUser = getUser(retrievedOrg.getIdentifier(), user.getIdentifier());
        if (retrievedUser == null) return null;
        IPEPatient retrievedPatient = getPatient(retrievedOrg.getIdentifier(),
                retrievedUser.getIdentifier(), patient.getIdentifier());
        if (retrievedPatient == null) return null;

        // No entry gives null; a stored empty list gives an empty list.
        if (!_encounters.containsKey(retrievedPatient) || _encounters.get(retrievedPatient) == null) {
            return null;
        }
        List<BedsideContext> contextList = new ArrayList<>(_encounters.get(retrievedPatient).size());
        for (IPEEncounter encounter : _encounters.get(retrievedPatient)) {
            BedsideContext context = getContext(retrievedOrg, retrievedUser, retrievedPatient, encounter);
            if (context != null) {
                contextList.add(context);
            }
        }
        return contextList;
    }

    /**
     * Store the Organization provided
     *
     * @param organization ({@link IPEOrganization})
     */
    public void updateOrganization(IPEOrganization organization) {
        // Replacing or nulling the organization leaves the three maps untouched; with null, every
        // lookup returns null until a new organization is stored.
        this._organization = organization;
    }

    /**
     * Store the Users provided, under their Organization
     *
     * @param organization ({@link IPEOrganization})
     * @param users        {@link IPEUser} list
     */
    public void updateUser(@NonNull IPEOrganization organization, @Nullable List<IPEUser> users) {
        if (organization == null) return;
        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        // Users for an organization other than the stored one are dropped without notice.
        if (retrievedOrg == null) return;

        // Clear users map for the specified organization.
        if (_users.containsKey(retrievedOrg)) {
            // The old list is removed first so that passing null leaves no entry, which
            // getContexts then reports as null rather than empty.
            _users.remove(retrievedOrg);
        }
        // Add users only if non-null.
        if (users != null) {
            // The caller's list is stored as is, so later changes to it are seen by every lookup.
            _users.put(retrievedOrg, users);
        }
    }

    /**
     * Store the Patients provided, under their User and Organization
     *
     * @param organization ({@link IPEOrganization})
     * @param user         ({@link IPEUser})
     * @param patients     {@link IPEPatient} list
     */
    public void updatePatients(IPEOrganization organization, IPEUser user, List<IPEPatient> patients) {
        if (organization == null || user == null) return;
        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        if (retrievedOrg == null) return;
        // The caller's organization identifier equals the stored one here, because getOrganization
        // has just matched it.
        IPEUser retrievedUser = getUser(organization.getIdentifier(), user.getIdentifier());
        if (retrievedUser == null) return;

        // Clear patients map for specified user.
        if (_patients.containsKey(retrievedUser)) {
            _patients.remove(retrievedUser);
        }
        // Add patients only if non-null.
        if (patients != null) {
            _patients.put(retrievedUser, patients);
        }
    }

    /**
     * Store the Encounters provided, under their Patient, User and Organization
     *
     * @param organization ({@link IPEOrganization})
     * @param user         ({@link IPEUser})
     * @param patient      ({@link IPEPatient})
     * @param encounters   {@link IPEEncounter} list
     */
    public void updateEncounters(IPEOrganization organization, IPEUser user,
                                 IPEPatient patient, List<IPEEncounter> encounters) {
        if (organization == null || user == null || patient == null) return;
        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        if (retrievedOrg == null) return;
        IPEUser retrievedUser = getUser(organization.getIdentifier(), user.getIdentifier());
        if (retrievedUser == null) return;
        // The patient must already be in the user's list from updatePatients.
        IPEPatient retrievedPatient = getPatient(organization.getIdentifier(),
                user.getIdentifier(), patient.getIdentifier());
        if (retrievedPatient == null) return;

        // Clear encounters map for specified patient.
        if (_encounters.containsKey(retrievedPatient)) {
            _encounters.remove(retrievedPatient);
        }
        // Add encounters only if non-null.
        if (encounters != null) {
            _encounters.put(retrievedPatient, encounters);
        }
    }

    /**
     * Clears all objects relevant to organization, users, patients and encounters
     */
    public void clearContext() {
        // The singleton stays; later updates must start again with updateOrganization.
        _organization = null;
        _users.clear();
        _patients.clear();
        _encounters.clear();
    }

    @Nullable
    IPEOrganization getOrganization(@Nullable String orgId) {
        // The sole organization check: the identifier must match the stored one's.
        if (_organization != null && StringUtils.isEqual(orgId, _organization.getIdentifier())) {
            return _organization;
        }
        return null;
    }

    @Nullable
    IPEUser getUser(@Nullable String orgId,
                    @Nullable String userId) {
        IPEOrganization retrievedOrg = getOrganization(orgId);
        // A null user identifier, or an organization without a stored list, gives null.
        if (retrievedOrg == null ||
                userId == null ||
                !_users.containsKey(retrievedOrg) ||
                _users.get(retrievedOrg) == null) {
            return null;
        }

        // Linear scan returning the first user whose identifier matches, so a later duplicate is
        // never returned.
        for (IPEUser user : _users.get(retrievedOrg)) {
            if (StringUtils.isEqual(user.getIdentifier(), userId)) {
                return user;
            }
        }
        return null;
    }

    @Nullable
    List<IPEUser> getUsers(@Nullable IPEOrganization organization) {
        if (organization == null) return null;
        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        // Returns the stored list itself, not a copy.
        return retrievedOrg != null ? _users.get(retrievedOrg) : null;
    }

    @Nullable
    List<IPEPatient> getPatients(@Nullable IPEOrganization organization,
                                 @Nullable IPEUser user) {
        if (organization == null || user == null) {
            return null;
        }
        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        if (retrievedOrg == null) return null;
        IPEUser retrievedUser = getUser(retrievedOrg.getIdentifier(), user.getIdentifier());
        // Null when the user has no stored patient entry.
        return retrievedUser != null ? _patients.get(retrievedUser) : null;
    }

    @Nullable
    IPEPatient getPatient(@Nullable String orgId,
                          @Nullable String userId,
                          @Nullable String patientId) {
        // Each level is resolved here, and getPatients returns null when given any null, so a miss
        // at the organization or user level gives null; for orgId "o1" and userId "u1" the scan
        // covers u1's stored patients.
        List<IPEPatient> patients = getPatients(getOrganization(orgId), getUser(orgId, userId));
        if (patients != null) {
            for (IPEPatient patient : patients) {
                if (StringUtils.isEqual(patient.getIdentifier(), patientId)) {
                    return patient;
                }
            }
        }
        return null;
    }

    @Nullable
    List<IPEEncounter> getEncounters(@Nullable IPEOrganization organization,
                                     @Nullable IPEUser user,
                                     @Nullable IPEPatient patient) {
        if (organization == null || user == null || patient == null) {
            return null;
        }
        IPEOrganization retrievedOrg = getOrganization(organization.getIdentifier());
        IPEUser retrievedUser = retrievedOrg != null ? getUser(retrievedOrg.getIdentifier(), user.getIdentifier()) : null;
        // Uses the caller's user identifier, which equals retrievedUser's because getUser matched
        // it.
        IPEPatient retrievedPatient = retrievedUser != null ? getPatient(retrievedOrg.getIdentifier(), user.getIdentifier(), patient.getIdentifier()) : null;
        // Null when the patient has no stored encounter entry.
        return retrievedPatient != null ? _encounters.get(retrievedPatient) : null;
    }

    @Nullable
    IPEEncounter getEncounter(@Nullable String orgId,
                              @Nullable String userId,
                              @Nullable String patientId,
                              @Nullable String encounterId) {
        // Organization, user and patient are resolved here and again inside getEncounters before
        // the patient's list is read; the first encounter with a matching identifier is returned.
        List<IPEEncounter> encounters = getEncounters(
                getOrganization(orgId), getUser(orgId, userId), getPatient(orgId, userId, patientId));
        if (encounters != null) {
            for (IPEEncounter encounter : encounters) {
                if (StringUtils.isEqual(encounter.getIdentifier(), encounterId)) {
                    return encounter;
                }
            }
        }
        return null;
    }
}
