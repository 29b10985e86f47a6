/*
 * Declares the feed service's HTTP calls for Retrofit: every method targets the same relative
 * path, ExampleMobileSvc.aspx, under the base URL that DataManager builds, and the postType value
 * picks which data the server returns. DataManager creates a proxy of this interface for each
 * request. The GET methods put their arguments in the query string, and postAppFeedback sends form
 * fields in a POST body.
 */
package com.pririza.android.web;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Several methods differ only in which query parameters they carry, and Java overloading of
 * fetchFindALocationFacilities picks the GET by argument count.
 */
public interface NovantFeedInterface {
    //1)Wait Time
    @GET("ExampleMobileSvc.aspx")
    Call<ResponseBody> fetchWaitTimesFacilities(@Query("mid") String mid,
                                                @Query("postType") String postType,
                                                @Query("latitude") String latitude,
                                                @Query("longitude") String longitude,
                                                @Query("sortType") String sorttype);

    //2)Nearest Urgent Care
    @GET("ExampleMobileSvc.aspx")
    Call<ResponseBody> fetchNearestUrgentCares(@Query("mid") String mid,
                                               @Query("postType") String postType,
                                               @Query("latitude") String latitude,
                                               @Query("longitude") String longitude);

    //3)Find a Location
    @GET("ExampleMobileSvc.aspx")
    Call<ResponseBody> fetchFindALocationFacilities(@Query("mid") String mid,
                                    @Query("postType") String postType,
                                    @Query("latitude") String latitude,
                                    @Query("longitude") String longitude);


    /**
     * Used by the DataManager fetch that takes findALocation. The Java parameter sortType is sent
     * under the query name filterType, and start and cnt page the results.
     */
    @GET("ExampleMobileSvc.aspx")
    Call<ResponseBody> fetchFindALocationFacilities(@Query("mid") String mid,
                                                    @Query("postType") String postType,
                                                    @Query("filterType") String sortType,
                                                    @Query("start") String start,
                                                    @Query("cnt") String cnt,
                                                    @Query("latitude") String latitude,
                                                    @Query("longitude") String longitude);


    //Search Results
    @GET("ExampleMobileSvc.aspx")
    Call<ResponseBody> fetchSearchResults(@Query("mid") String mid,
                                    @Query("postType") String postType,
                                    @Query("latitude") String latitude,
                                    @Query("longitude") String longitude,
                                    @Query("version") String version,
                                    @Query("radius") String radius,
                                    @Query("srch") String srch);

    //Doctors Search
    @GET("ExampleMobileSvc.aspx")
    Call<ResponseBody> fetchDoctors(@Query("mid") String mid,
                                          @Query("postType") String postType,
                                          @Query("latitude") String latitude,
                                          @Query("longitude") String longitude,
                                          @Query("lastname") String lastName,
                                          @Query("category") String category,
                                          @Query("practice") String practice,
                                          @Query("start") String startIndex,
                                          @Query("cnt") String endIndex);

    /**
     * Shared by the single-doctor lookup and the per-doctor loop in DataManager. The query names
     * phyIDs and locationID keep their exact case, and a null locationID is omitted from the URL.
     */
    @GET("ExampleMobileSvc.aspx")
    Call<ResponseBody> fetchDoctorDetail(@Query("mid") String mid,
                                         @Query("postType") String postType,
                                         @Query("phyIDs") String phyIds,
                                         @Query("locationID") String locationId);

    @FormUrlEncoded
    @POST("ExampleMobileSvc.aspx")
    Call<ResponseBody> postAppFeedback(@Field("postType") String postType,
                                    @Field("name") String name,
                                    @Field("email") String email,
                                    @Field("phone") String phone,
                                    @Field("where") String where,
                                    @Field("comments") String comments,
                                    @Field("mobileType") String mobileType,
                                    @Field("mobileVersion") String mobileVersion,
                                    @Field("appVersion") String appVersion);
}
