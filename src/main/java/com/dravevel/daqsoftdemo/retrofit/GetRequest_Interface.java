package com.dravevel.daqsoftdemo.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface GetRequest_Interface {
    /**
     * url is resolved against the base URL. Each other argument becomes a query parameter under
     * the shown name, and Retrofit leaves out null values.
     */
    @Headers("Content-Type: application/json")
    @GET
    Call<ResponseBody> getLastVersionInfo(@Url String url,
                                          @Query("AppId") String AppId, @Query("Method") String Method, @Query("token") String token,
                                          @Query("AppType") String AppType, @Query("VersionCode") String VersionCode);


}
