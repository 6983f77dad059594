/*
 * Retrofit description of the GIPHY search endpoint. Every parameter, including the numeric limit
 * and offset, is sent as a string query parameter, and callers execute the returned Call.
 */
package com.belrito.android.common.giphy;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GiphyClient {

    @GET("v1/gifs/search")
    Call<GiphyData> search(
            @Query("api_key") String apiKey,
            @Query("q") String searchPhrase,
            @Query("limit") String limit,
            @Query("offset") String offset,
            @Query("rating") String rating,
            @Query("lang") String lang);

}
