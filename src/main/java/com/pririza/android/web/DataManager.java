/*
 * Fetches clinic, urgent-care, search and doctor data from the feed service through one lazily
 * built Retrofit client, parses the XML replies, and hands the results to screens through a
 * set-listener, fetch, notify, get cycle. A caller registers a listener and starts a fetch. The
 * asynchronous callback parses the body into a field and calls the listener, which then reads the
 * result through the matching getter. Wait-times and find-a-location results live in paired maps
 * keyed by a sort or filter string, while each other kind uses one field and one listener slot.
 * Facility replies may have their raw text rewritten by formatString or formatCallNovantString
 * before parsing.
 */
package com.pririza.android.web;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pririza.android.R;

import com.pririza.android.listener.DetailsOfDoctorsListener;
import com.pririza.android.listener.DoctorDetailListener;
import com.pririza.android.listener.DoctorSearchResultsListener;
import com.pririza.android.listener.FindALocationListener;
import com.pririza.android.listener.NearestUrgentCareListener;
import com.pririza.android.listener.PostAppFeedBackListener;
import com.pririza.android.listener.SearchResultsListener;
import com.pririza.android.listener.WaitTimesListener;
import com.pririza.android.main.Constants;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Facility;
import com.pririza.android.ws.NovantDoctorXmlParser;
import com.pririza.android.ws.NovantFacilityXmlParser;
import com.pririza.android.ws.NovantSearchResultsXmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class DataManager {

    /**
     * Retrofit requires a base URL that ends in "/", and the relative "ExampleMobileSvc.aspx"
     * paths resolve under this folder of the feed host.
     */
    private static final String BASE_PATH = "DesktopModules/Example_EH_PPF/";
    /**
     * The feed host that DataManager and NovantMobileService share, ending in "/". get() reads it
     * from the FEED_BASE_URL preference, else the pririza_feed_base_url string.
     */
    static String sFeedBaseUrl = "https://feeds.examplehealth.example/";
    /**
     * Default-preferences key whose value, when set, replaces the pririza_feed_base_url string.
     */
    public static final String PREF_FEED_BASE_URL = "com.pririza.android.FEED_BASE_URL";
    /**
     * The one instance that get() builds on its first call; it stays null until then, and get()
     * never replaces it once it is set.
     */
    protected static DataManager sDataManager;
    /**
     * Sent as the mid query parameter of every GET request made here; postAppFeedback does not
     * send it.
     */
    private static final String MID = "36082";

    private static final String TAG = "DATAMANAGER";

    /**
     * Built once in get() with the shared OkHttp client; each fetch creates a fresh
     * NovantFeedInterface proxy from it rather than caching one.
     */
    private Retrofit mRetrofit;
    private int x = 0;
    /**
     * Listeners and result lists share keys: setWaitTimesListener fills both maps,
     * resetWaitTimesListener clears both, and a reply is stored only under a key that still has a
     * listener.
     */
    private HashMap<String, WaitTimesListener> mWaitTimesListenerHashMap;
    private HashMap<String, ArrayList<Facility>> mWaitTimesArrayListHashMap;

    private SearchResultsListener mSearchResultsListener;
    private ArrayList<Object> mSearchResults;

    /**
     * Same pairing as the wait-times maps, keyed by the sortType or filterType passed to the
     * find-a-location fetches.
     */
    private HashMap<String, FindALocationListener> mFindALocationListenerHashMap;
    private HashMap<String, ArrayList<Facility>> mFindALocationArrayListHashMap;

    private NearestUrgentCareListener mNearestUrgentCareListener;

    /**
     * Null until the first nearest-urgent-care reply or failure; a failure stores an empty list,
     * while a read or parse error leaves the previous value.
     */
    private ArrayList<Facility> mUrgentCareFacilities;

    /**
     * Grows with every fetchDetailsOfDoctors reply that holds a doctor; no method in this class
     * clears it, and getDetailsOfDoctors returns this same list.
     */
    private ArrayList<Doctor> mDoctorList = new ArrayList<>();
    private DoctorSearchResultsListener mDoctorSearchResultsListener;
    
    private DoctorDetailListener mDoctorDetailListener;
    /**
     * Set by fetchDoctorDetail to the first parsed doctor, and reset to null by its failures and
     * by any failed request in fetchDetailsOfDoctors.
     */
    private Doctor mDoctor;

    private PostAppFeedBackListener mPostAppFeedBackListener;
    private String mPostAppFeedBackResponse;

    private DetailsOfDoctorsListener mDetailsOfDoctorsListener;

    /**
     * Doctor search results from fetchDoctorSearchResults; a failed request stores null here
     * before the listener is notified.
     */
    private ArrayList<Doctor> mDoctors;

    /**
     * Holds only the most recent search call so that cancelFetchSearchResults can stop it;
     * starting a new search overwrites it.
     */
    private Call<ResponseBody> mSearhResultsCall = null;

    /**
     * Every call to this constructor throws, so instances come only from get() through the private
     * Retrofit constructor.
     */
    DataManager() {
        throw new InstantiationError("Default constructor called for singleton");
    }

    /**
     * The keyed maps are created here because the set, reset and notify methods use them without
     * null checks; the other result fields stay null until their first fetch completes.
     */
    private DataManager(Retrofit retrofit) {
        mRetrofit = retrofit;
        mFindALocationListenerHashMap = new HashMap<>();
        mFindALocationArrayListHashMap = new HashMap<>();
        mWaitTimesListenerHashMap = new HashMap<>();
        mWaitTimesArrayListHashMap = new HashMap<>();
    }

    /**
     * Added to the OkHttp client in get(), so it runs for every request; it sends the request on
     * through the chain and returns the server response as it is.
     */
    private static Interceptor mRequestInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            //Original request url
            HttpUrl originalHttpUrl = chain.request().url();

            //Rebuilds the url without changes
            HttpUrl url = originalHttpUrl.newBuilder()
                    .build();

            return chain.proceed(chain.request().newBuilder().url(url).build());
        }
    };

    /**
     * The first call builds the client with 10 second connect and read timeouts, and every later
     * call returns that same instance. The context is only read for the feed base URL.
     */
    public static DataManager get(Context context) {
        if (sDataManager == null) {
            // The preference is read only while the instance is being built, so changing it
            // afterwards does not move an existing instance to a new host.
            sFeedBaseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREF_FEED_BASE_URL, context.getString(R.string.pririza_feed_base_url));

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(mRequestInterceptor)
                    .connectTimeout(Constants.HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(10000, TimeUnit.MILLISECONDS).build();

            // Retrofit requires a base URL ending in "/", so the host value must keep its trailing
            // slash; without it the host and BASE_PATH would run together into one segment.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(sFeedBaseUrl + BASE_PATH)
                    .client(client)
                    .build();
            sDataManager = new DataManager(retrofit);
        }
        return sDataManager;
    }

    /**
     * Runs on the raw XML text before parsing, so each pattern matches entities as they are
     * escaped in the body; for example "&amp;#x2F;" turns into a backslash. The final regex strips
     * EH only as a whole word. "EH Express Care" has already become "Express Care" by then, and
     * the "EHSHS" produced by earlier steps survives because the S after EH leaves no word
     * boundary.
     */
    private String formatString(String inputString) {
        String formattedString;
        // Order matters: long phrases must go before their shorter prefixes. "Example Health
        // Sample Health System Urgent Care &amp;amp; Occupational Medicine" becomes "EHSHS Urgent
        // Care"; with the shorter system-name rule first it would become "EHSHS Urgent Care
        // &amp;amp; Occupational Medicine".
        formattedString = inputString
                .replace("EH Urgent Care &amp;amp; Occ Med -", "Urgent Care")
                .replace("&amp;#x2F;", "\\")
                .replace("Example Health Sample Health System Urgent Care &amp;amp; Occupational Medicine", "EHSHS Urgent Care")
                .replace("Example Health Sample Health System Express Care", "EHSHS Express Care")
                .replace("Example Health Sample Health System", "EHSHS")
                .replace("Example Health ", "")
                .replace("EH Express Care", "Express Care")
                .replaceAll("\\bEH\\b", "");
        return formattedString;
    }

    /**
     * Used for find-a-location replies fetched with findALocation false. Unlike formatString, it
     * expands a standalone EH to Example Health, after first shortening the full system name to
     * EHSHS, which the EH rule leaves alone. The Occ rule needs a word character right before the
     * ampersand for its leading word boundary to match.
     */
    private String formatCallNovantString(String string) {
        String FormatintString = string
                .replaceAll("\\b&amp;amp; Occ\\b", " ")
                .replaceAll("Example Health Sample Health System", "EHSHS")
                .replaceAll("\\bEH\\b", "Example Health");
        Log.v("Here", " callexampleformat");
        return FormatintString;
    }

    /**
     * sortType is sent as a query parameter and also keys the stored result, so the listener must
     * be registered with setWaitTimesListener under the same string before the reply arrives.
     */
    public void fetchWaitTimesFacilities(String postType, String latitude, String longitude, final String sortType) {
        NovantFeedInterface structureFeedInterface = mRetrofit.create(NovantFeedInterface.class);
        Call<ResponseBody> fetchResponse = structureFeedInterface.fetchWaitTimesFacilities(MID, postType, latitude, longitude, sortType);
        fetchResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Retrofit returns a null body for non-2xx replies; routing those to onFailure
                // with the status code gives callers the same null result as a network error.
                if (response.body() == null) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                try {
                    NovantFacilityXmlParser parser = new NovantFacilityXmlParser();
                    // The body is read whole into a string, rewritten by formatString and
                    // re-encoded with the platform default charset, which is UTF-8 on Android,
                    // before the pull parser reads it.
                    ArrayList<Facility> fac = parser.parse(new ByteArrayInputStream(formatString(response.body().string()).getBytes()));
                    Log.v("Retrofit fac size ", " " + fac.size());
                    notifyWaitTimesListener(sortType, fac);
                } catch (IOException e) {
                    // Read and parse errors are only printed: no listener is called, and the
                    // stored list keeps its earlier value.
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failure stores null under sortType, so getWaitTimesFacilities returns null
                // rather than an empty list.
                notifyWaitTimesListener(sortType, null);
            }

        });
    }

    /**
     * Uses the single nearest-urgent-care listener slot, so only one listener receives these
     * results at a time.
     */
    public void fetchNearestUrgentCareFacilities(String postType, String latitude, String longitude) {
        NovantFeedInterface structureFeedInterface = mRetrofit.create(NovantFeedInterface.class);
        Call<ResponseBody> fetchResponse = structureFeedInterface.fetchNearestUrgentCares(MID, postType, latitude, longitude);
        fetchResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.body() == null) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                try {
                    NovantFacilityXmlParser parser = new NovantFacilityXmlParser();
                    mUrgentCareFacilities = parser.parse(new ByteArrayInputStream(formatString(response.body().string()).getBytes()));
                    Log.v("Retrofit fac size ", " " + mUrgentCareFacilities.size());
                    notifyNearestUrgentCareListener();
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Unlike the wait-times and find-a-location fetches, failure stores an empty list,
                // so the getter does not return null after a failure.
                mUrgentCareFacilities = new ArrayList<>();
                notifyNearestUrgentCareListener();
            }

        });
    }

    /**
     * This overload does not send sortType to the server; it only keys the stored result and the
     * listener that receives it.
     */
    public void fetchFindALocationFacilities(String postType, String latitude, String longitude, final String sortType) {
        NovantFeedInterface structureFeedInterface = mRetrofit.create(NovantFeedInterface.class);
        Call<ResponseBody> fetchResponse = structureFeedInterface.fetchFindALocationFacilities(MID, postType, latitude, longitude);
        fetchResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.body() == null) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                try {
                    NovantFacilityXmlParser parser = new NovantFacilityXmlParser();
                    ArrayList<Facility> fac = parser.parse(new ByteArrayInputStream(formatString(response.body().string()).getBytes()));
                    Log.v("Retrofit fac size ", " " + fac.size());
                    notifyFindALocationListener(sortType, fac);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                notifyFindALocationListener(sortType, null);
            }

        });
    }

    /**
     * filterType is both sent as the filterType query and used as the result key, so the listener
     * must be registered under it. start and count go out as the start and cnt query parameters.
     */
    public void fetchFindALocationFacilities(String postType, final String filterType, String start, String count, String latitude, String longitude, final boolean findALocation) {
        NovantFeedInterface structureFeedInterface = mRetrofit.create(NovantFeedInterface.class);
        Call<ResponseBody> fetchResponse = structureFeedInterface.fetchFindALocationFacilities(MID, postType, filterType, start, count, latitude, longitude);
        fetchResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.body() == null) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                try {
                    NovantFacilityXmlParser parser = new NovantFacilityXmlParser();
                    ArrayList<Facility> fac;
                    // Chooses the text rewrite. With findALocation true, only the hospital and
                    // urgentcare filters go through formatString, and other filters parse the raw
                    // text. With it false, formatCallNovantString is applied whatever the filter;
                    // for example, filterType "urgentcare" with findALocation false uses
                    // formatCallNovantString.
                    if (findALocation == true)
                        if (filterType.equals("hospital") || filterType.equals("urgentcare"))
                            fac = parser.parse(new ByteArrayInputStream(formatString(response.body().string()).getBytes()));
                        else
                            fac = parser.parse(new ByteArrayInputStream(response.body().string().getBytes()));
                    else
                        fac = parser.parse(new ByteArrayInputStream(formatCallNovantString(response.body().string()).getBytes()));
                    Log.v("Retrofit fac size ", " " + fac.size());
                    notifyFindALocationListener(filterType, fac);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                notifyFindALocationListener(filterType, null);
            }

        });
    }

    /**
     * The count, strStyle and strLinktype arguments fill the version, radius and srch query
     * parameters, in that order, as NovantFeedInterface declares them.
     */
    public void fetchSearchResults(String postType, String filterLatitude, String filterLongitude, String count, String strStyle, String strLinktype) {
        NovantFeedInterface structureFeedInterface = mRetrofit.create(NovantFeedInterface.class);
        mSearhResultsCall = structureFeedInterface.fetchSearchResults(MID, postType, filterLatitude, filterLongitude, count, strStyle, strLinktype);
        mSearhResultsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.body() == null) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                try {
                    NovantSearchResultsXmlParser parser = new NovantSearchResultsXmlParser();
                    // Search replies are parsed without any text rewrite, into a list of mixed
                    // result objects.
                    mSearchResults = parser.parse(new ByteArrayInputStream(response.body().string().getBytes()));
                    Log.v("Retrofit fac size ", " " + mSearchResults.size());
                    notifySearchResultListener();
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
            }

            // Failures, including a call stopped by cancelFetchSearchResults, leave mSearchResults
            // as it was and notify no one.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }

        });
    }

    /**
     * Does nothing before the first search; otherwise it cancels only the latest search call, and
     * Retrofit then routes that call to onFailure.
     */
    public void cancelFetchSearchResults() {
        if(mSearhResultsCall != null)
            mSearhResultsCall.cancel();
    }

    /**
     * startIndex and endIndex go out as the start and cnt query parameters.
     */
    public void fetchDoctorSearchResults(String postType, String latitude, String longitude, String lastname, String category, String practice, String startIndex, String endIndex) {
        NovantFeedInterface structureFeedInterface = mRetrofit.create(NovantFeedInterface.class);
        Call<ResponseBody> fetchResponse = structureFeedInterface.fetchDoctors(MID, postType, latitude, longitude, lastname, category, practice, startIndex, endIndex);
        fetchResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.body() == null) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                try {
                    NovantDoctorXmlParser parser = new NovantDoctorXmlParser();
                    mDoctors = parser.parse(new ByteArrayInputStream(response.body().string().getBytes()));
                    Log.v("Retrofit fac size ", " " + mDoctors.size());
                    // setDoctorSearchResultsListener must have been called before the reply
                    // arrives, since notifyDoctorSearchResultsListener calls the listener without
                    // a null check; the same holds on the failure path.
                    notifyDoctorSearchResultsListener();
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mDoctors = null;
                notifyDoctorSearchResultsListener();
            }

        });
    }

    /**
     * Only the first parsed doctor is kept; a reply with none stores null. The catch covers
     * IO and parse errors only.
     */
    public void fetchDoctorDetail(String postType, String phyIds, String locationId) {
        NovantFeedInterface structureFeedInterface = mRetrofit.create(NovantFeedInterface.class);
        Call<ResponseBody> fetchResponse = structureFeedInterface.fetchDoctorDetail(MID, postType, phyIds, locationId);
        fetchResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.body() == null) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                try {
                    NovantDoctorXmlParser parser = new NovantDoctorXmlParser();
                    ArrayList<Doctor> parsed = parser.parse(new ByteArrayInputStream(response.body().string().getBytes()));
                    mDoctor = parsed.isEmpty() ? null : parsed.get(0);
                    notifyDoctorDetailListener();
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mDoctor = null;
                notifyDoctorDetailListener();
            }

        });
    }

    /**
     * Sends one physicianDetail request per doctor, all in flight together, and calls the
     * details-of-doctors listener once, after the last of them has finished either way. An empty
     * list returns before any request is made, so no listener is called.
     */
    public void fetchDetailsOfDoctors(ArrayList<Doctor> doctors) {
        final NovantFeedInterface structureFeedInterface = mRetrofit.create(NovantFeedInterface.class);
        if (doctors.size() == 0) {
            return;
        }
        // A one-element array lets the anonymous callbacks share and decrement one count; with
        // three doctors it falls 3, 2, 1, 0, and whichever reply finishes third notifies. A
        // bodiless reply counts down in onFailure and returns early, so it is not counted twice.
        // Retrofit on Android delivers callbacks on the main thread, so the decrements do not
        // interleave.
        final int[] pending = {doctors.size()};
        for (int i = 0; i < doctors.size(); i++) {
            // Only the doctor id is sent; the null locationId is left out of the query, as
            // Retrofit skips null @Query values.
            Call<ResponseBody> fetchResponse = structureFeedInterface.fetchDoctorDetail(MID, "physicianDetail", doctors.get(i).getDoctorId(), null);
            fetchResponse.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    if (response.body() == null) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                    try {
                        NovantDoctorXmlParser parser = new NovantDoctorXmlParser();
                        ArrayList<Doctor> parsed = parser.parse(new ByteArrayInputStream(response.body().string().getBytes()));
                        // Doctors are appended in arrival order, which need not match the input
                        // order. Nothing here clears mDoctorList, so doctors from earlier calls
                        // stay. The last reply or failure notifies the details-of-doctors listener, if set.
                        if (!parsed.isEmpty()) mDoctorList.add(parsed.get(0));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    // The listener is checked here because notifyDetailsOfDoctorListener calls it
                    // without a null check.
                    if (--pending[0] == 0 && mDetailsOfDoctorsListener != null) notifyDetailsOfDoctorListener();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A failed request also clears mDoctor and fires the single-doctor detail
                    // listener, if one is set, before counting down.
                    mDoctor = null;
                    notifyDoctorDetailListener();
                    if (--pending[0] == 0 && mDetailsOfDoctorsListener != null) notifyDetailsOfDoctorListener();
                }

            });
        }
    }


    public void setSearchResultsListener(SearchResultsListener mListener) {
        this.mSearchResultsListener = mListener;
    }

    public void resetSearchResultsListener() {
        this.mSearchResultsListener = null;
    }

    private void notifySearchResultListener() {
        if (mSearchResultsListener != null) {
            mSearchResultsListener.SearchResultsFetched();
        }
    }

    public ArrayList<Object> getSearchResults() {
        return mSearchResults;
    }

    /**
     * Registering also resets the key's list to an empty one, so getWaitTimesFacilities returns an
     * empty list rather than older results until the next reply.
     */
    public void setWaitTimesListener(String sortType,WaitTimesListener listener) {
        mWaitTimesListenerHashMap.put(sortType, listener);
        mWaitTimesArrayListHashMap.put(sortType, new ArrayList<Facility>());
    }

    /**
     * After removal, replies for this key are dropped and getWaitTimesFacilities returns null.
     */
    public void resetWaitTimesListener(String sortType) {
        mWaitTimesListenerHashMap.remove(sortType);
        mWaitTimesArrayListHashMap.remove(sortType);
    }

    /**
     * A reply whose key has no listener is discarded rather than stored.
     */
    private void notifyWaitTimesListener(String sortType, ArrayList<Facility> facilities) {
        if (mWaitTimesListenerHashMap.get(sortType) != null) {
            mWaitTimesArrayListHashMap.put(sortType, facilities);
            mWaitTimesListenerHashMap.get(sortType).WaitTimesFacilitiesFetched();
        }
    }

    public ArrayList<Facility> getWaitTimesFacilities(String sortType) {
        return mWaitTimesArrayListHashMap.get(sortType);
    }

    /**
     * Works like setWaitTimesListener for the find-a-location maps; the key must match the
     * sortType or filterType of the fetch.
     */
    public void setFindALocationListener(String sortType,FindALocationListener listener) {
        mFindALocationListenerHashMap.put(sortType, listener);
        mFindALocationArrayListHashMap.put(sortType, new ArrayList<Facility>());
    }

    public void resetFindALocationListener(String sortType) {
        mFindALocationListenerHashMap.remove(sortType);
        mFindALocationArrayListHashMap.remove(sortType);
    }

    /**
     * Replies for a key with no registered listener are discarded.
     */
    private void notifyFindALocationListener(String sortType, ArrayList<Facility> facilities) {
        if (mFindALocationListenerHashMap.get(sortType) != null) {
            mFindALocationArrayListHashMap.put(sortType, facilities);
            mFindALocationListenerHashMap.get(sortType).FindALocationFacilitiesFetched();
        }
    }

    public ArrayList<Facility> getFindALocationFacilities(String sortType) {
        return mFindALocationArrayListHashMap.get(sortType);

    }

    public void setNearestUrgentCareListener(NearestUrgentCareListener listener) {
        this.mNearestUrgentCareListener = listener;
    }

    public void resetNearestUrgentCareListener() {
        mNearestUrgentCareListener = null;
    }

    private void notifyNearestUrgentCareListener() {
        if (mNearestUrgentCareListener != null) {
            mNearestUrgentCareListener.NearestUrgentCaresFetched();
        }
    }

    /**
     * Returns the stored list itself, so changes a caller makes are seen by later callers until
     * the next fetch replaces it.
     */
    public ArrayList<Facility> getNearestUrgentCareFacilities() {
        return mUrgentCareFacilities;
    }

    public void setDoctorSearchResultsListener(DoctorSearchResultsListener listener) {
        this.mDoctorSearchResultsListener = listener;
    }

    public void resetDoctorSearchResultsListener() {
        mDoctorSearchResultsListener = null;
    }

    private void notifyDoctorSearchResultsListener() {
        mDoctorSearchResultsListener.DoctorSearchResultsFetched();
    }

    public ArrayList<Doctor> getDoctors() {
        return mDoctors;
    }

    public void setDoctorDetailListener(DoctorDetailListener listener) {
        this.mDoctorDetailListener = listener;
    }

    public void resetDoctorDetailListener() {
        mDoctorDetailListener = null;
    }

    /**
     * Also called from fetchDetailsOfDoctors on failure; does nothing when no detail listener is set.
     */
    private void notifyDoctorDetailListener() {
        if (mDoctorDetailListener != null) {
            mDoctorDetailListener.doctorDetailFetched();
        }
    }

    public Doctor getDoctorDetail() {
        return mDoctor;
    }

    public void setDetailsOfDoctorsListener(DetailsOfDoctorsListener detailsOfDoctorsListener) {
        mDetailsOfDoctorsListener = detailsOfDoctorsListener;
    }

    public void resetDetailsOfDoctorsListener() {
        mDetailsOfDoctorsListener = null;
    }

    private void notifyDetailsOfDoctorListener() {
        mDetailsOfDoctorsListener.detailsOfDoctorsFetched();
    }
    
    /**
     * Returns the live list in reply arrival order, including doctors from earlier
     * fetchDetailsOfDoctors calls.
     */
    public ArrayList<Doctor> getDetailsOfDoctors() {
        return  mDoctorList;
    }

    /**
     * Sends a form-encoded POST with postType AppFeedback and mobileType Android; unlike the GET
     * fetches, it sends no mid value.
     */
    public void postAppFeedback(String name, String email, String phone, String where, String comments, String mobileVersion, String appVersion) {
        NovantFeedInterface structureFeedInterface = mRetrofit.create(NovantFeedInterface.class);
        Call<ResponseBody> fetchResponse = structureFeedInterface.postAppFeedback("AppFeedback", name, email, phone, where, comments, "Android", mobileVersion, appVersion);
        fetchResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.body() == null) { onFailure(call, new IOException("HTTP " + response.code())); return; }
                mPostAppFeedBackResponse = response.body().toString();
                if (mPostAppFeedBackResponse != null)
                    Log.v("Post", " success.");
                // setPostAppFeedBackListener must be called before the reply arrives, as
                // notifyPostAppFeedBackListener uses the listener without a null check.
                notifyPostAppFeedBackListener();
            }

            // Failures notify no listener and leave the stored response unchanged.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }

        });
    }

    public void setPostAppFeedBackListener(PostAppFeedBackListener listener) {
        mPostAppFeedBackListener = listener;
    }

    public void resetPostAppFeedBackListener() {
        mPostAppFeedBackListener = null;
    }

    private void notifyPostAppFeedBackListener() {
        mPostAppFeedBackListener.postAppFeedBackResponse();
    }

    public String getPostAppFeedbackResponse() {
        return mPostAppFeedBackResponse;
    }
}
