package com.brivitra.patientengagement.mychartnow;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowFragment;
import com.brivitra.patientengagement.mychartnow.fragments.SwitcherFragment;
import com.brivitra.patientengagement.mychartnow.models.NowActivity;
import com.brivitra.patientengagement.mychartnow.models.NowContextType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowFeature;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MyChartNowComponentAPI implements IMyChartNowComponentAPI {
    /**
     * Holds one loaded NowInfo and the time it was stored. An entry older than one minute is
     * treated as absent.
     */
    private class CacheEntry {
        @Nullable
        private NowInfo response;
        @Nullable
        private Long timestamp;

        CacheEntry(@Nullable NowInfo response) {
            this.response = response;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isExpired() {
            // The limit is 60000 ms, or one minute, and the test is strict. A response stored at
            // t=0 is still served at t=60000 and expires at t=60001.
            return System.currentTimeMillis() - timestamp > 60000;
        }

        @Nullable
        NowInfo getResponse() {
            return response;
        }
    }

    /**
     * Lookups use PatientContext's equals and hashCode. An expired entry stays here until it is
     * looked up.
     */
    private HashMap<PatientContext, CacheEntry> cache = new HashMap<>();

    /**
     * Loads MyChart Now context information, using a cached response while it has not expired.
     * @param patientContext The stateful objects describing this patient.
     * @param listener Called with the loaded context information.
     * @param errorListener Called if the service call fails.
     */
    public void loadNowContext(@Nullable final PatientContext patientContext, @NonNull final OnWebServiceCompleteListener<NowInfo> listener, @Nullable OnWebServiceErrorListener errorListener) {
        // A cached response that has not expired is delivered synchronously, before this method
        // returns. Otherwise the listener runs later, when the service call completes.
        NowInfo cachedResponse = getCachedResponse(patientContext);
        if (cachedResponse != null) {
            listener.onWebServiceComplete(cachedResponse);
        } else {
            NowContextServiceProvider.getInstance().createNowContextService(patientContext)
                    .setCompleteListener(new OnWebServiceCompleteListener<NowInfo>() {
                        @Override
                        public void onWebServiceComplete(NowInfo response) {
                            // The response is cached before the listener is told, so a reload made
                            // from inside the listener gets the cached copy. Failures are never
                            // cached, so the next load after an error calls the service again.
                            cacheResponse(patientContext, response);
                            listener.onWebServiceComplete(response);
                        }
                    })
                    .setErrorListener(errorListener)
                    .run();
        }
    }

    /**
     * If the current patient has any available Now Context activities, calls the given listener with a list of descriptors
     * for those available now activities. Otherwise, the list will be null or empty.
     * @param patientContext The stateful objects describing this patient.
     * @param listener The listener that will be called on completion of loading.
     */
    @Override
    public void getMyChartNowActivities(@Nullable final PatientContext patientContext, @NonNull final OnMyChartNowActivitiesLoaded listener) {
        // A patient and a user are both required. Without them no service call is made and the
        // listener gets null rather than an empty list.
        if (patientContext != null && patientContext.getPatient() != null && patientContext.getUser() != null) {
            loadNowContext(patientContext, new OnWebServiceCompleteListener<NowInfo>() {
                @Override
                public void onWebServiceComplete(NowInfo response) {
                    listener.myChartNowActivitiesLoaded(buildActivityDescriptors(response, patientContext));
                }
            }, new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException wsfe) {
                    // 0 is sent when the patient has no now context id or the id maps to no
                    // NowContextType.
                    int errorMsgId = 0;
                    NowContextType nowContextType = null;
                    String nowContextId = patientContext.getPatient().getNowContextId();
                    if (!StringUtils.isNullOrWhiteSpace(nowContextId)) {
                        nowContextType = NowContextType.getValueFromString(nowContextId);
                    }
                    if (nowContextType != null) {
                        errorMsgId = nowContextType.getGenericErrorMessage();
                    }
                    listener.myChartNowActivitiesError(errorMsgId);
                }
            });
        } else {
            listener.myChartNowActivitiesLoaded(null);
        }
    }

    /**
     * Gets the MyChart Now fragment for this implementation
     * @param patientContext The stateful objects describing this patient.
     * @return The Now fragment for this patient, or null if there is no patient.
     */
    @Override
    public Fragment getMyChartNowFragment(PatientContext patientContext) {
        // Returns null when there is no patient, so callers must handle a missing fragment.
        Fragment nowFragment = null;
        if (patientContext != null && patientContext.getPatient() != null) {
            nowFragment = MyChartNowFragment.newInstance(patientContext);
        }
        return nowFragment;
    }

    /**
     * Gets a particular MyChart Now icon based on the given now context id string.
     * @param nowContextId A string representation of the now context id.
     * @return The icon for the associated input.
     */
    @Override
    public @DrawableRes int getMyChartNowIcon(@Nullable String nowContextId) {
        NowContextType ctxType = NowContextType.getValueFromString(nowContextId);
        // Returns 0, which is not a valid drawable resource, when the id is not recognised.
        return ctxType == null ? 0 : ctxType.getIcon();
    }

    /**
     * Gets a particular MyChart Now Other Activity List Title based on the given now context id string.
     * @param context Used to format localized strings.
     * @param nowContextId A string representation of the now context id.
     * @return The description for the associated input.
     */
    @Override
    public CharSequence getMyChartNowOtherActivityListTitle(Context context, String nowContextId) {
        NowContextType ctxType = NowContextType.getValueFromString(nowContextId);
        return ctxType == null ? null : ctxType.getOtherActivityListTitle(context);
    }

    /**
     * Get the component API fragment which switches fragments between the normal MyChart Now Fragment and a single given activity.
     * @param encounterContext The encounter context to apply to all created fragments.
     * @param startScreen The screen name of the activity that will be launched by default.
     * @return The switcher fragment wrapped by an IMyChartNowSwitcher interface.
     */
    @Override
    public IMyChartNowSwitcher getMyChartNowSwitcherFragment(EncounterContext encounterContext, String startScreen) {
        return SwitcherFragment.newInstance(encounterContext, NowActivity.enumFromActivity(startScreen));
    }

    /**
     * Any earlier entry for this context is replaced, so the one-minute window restarts from this
     * response. An entry stored under a null context is never read back, because getCachedResponse
     * returns null for it.
     */
    private void cacheResponse(@Nullable PatientContext patientContext, @NonNull NowInfo response) {
        CacheEntry entry = cache.get(patientContext);
        if (entry != null) {
            cache.remove(patientContext);
        }
        entry = new CacheEntry(response);
        cache.put(patientContext, entry);
    }
    @Nullable
    private NowInfo getCachedResponse(@Nullable PatientContext patientContext) {
        if (patientContext == null) {
            return null;
        }
        CacheEntry entry = cache.get(patientContext);
        if (entry == null) {
            return null;
        }
        // An expired entry is removed on lookup, so the caller goes back to the service.
        if (entry.isExpired()) {
            cache.remove(patientContext);
            return null;
        }
        return entry.getResponse();
    }

    /**
     * Builds a list of now activity descriptors for a given response and patient context.
     * @param response The response to build the activity descriptors from.
     * @param patientContext Used to retrieve the bedside context and check access.
     * @return The list of resulting activity descriptor strings.
     */
    @NonNull
    private ArrayList<String> buildActivityDescriptors(@Nullable NowInfo response, @Nullable PatientContext patientContext) {
        // Never returns null. The list is empty when there is no encounter, no bedside context, or
        // no permitted feature.
        ArrayList<String> responses = new ArrayList<>();
        NowEncounter encounter = null;
        if (response != null) {
            encounter = response.getEncounter();
        }
        if (encounter != null) {
            // The encounter is first passed to ContextProvider, and the bedside context is then
            // requested for that same encounter. This happens even if no feature ends up
            // permitted.
            ContextProvider.get().updateEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(encounter));
            BedsideContext bedsideContext = ContextProvider.get().getContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), encounter);

            if (bedsideContext != null) {
                ArrayList<NowFeature> features = encounter.getFeatures();
                if (features != null) {
                    for (NowFeature feature : features) {
                        if (feature == null) {
                            continue;
                        }
                        NowActivity activity = feature.getActivity();
                        // Only features whose activity passes the security check for this bedside
                        // context are kept. Features with no activity or no descriptor are
                        // dropped, and the result keeps the order of the features list.
                        if (activity != null && activity.hasSecurityForEncounter(bedsideContext)) {
                            String singleDescriptor = NowActivity.getFeatureActivityDescriptor(feature.getActivity());

                            if (singleDescriptor != null) {
                                responses.add(singleDescriptor);
                            }
                        }
                    }
                }
            }
        }
        return responses;
    }
}
