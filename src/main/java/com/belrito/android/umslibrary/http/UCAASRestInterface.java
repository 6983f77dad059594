/*
 * Declares Retrofit endpoints for subscriber authentication and token refresh, branding lookups,
 * the API version, starting a personal room, enterprise directory search and client configuration.
 * The paths have no leading slash, so Retrofit resolves them under the base URL's own path.
 * Observable and Flowable methods send their request when subscribed, while Call methods send only
 * when executed or enqueued.
 */
package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.RefreshTokenRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface UCAASRestInterface {

    /*********************************************
     ************ Re-authentication **************
     ********************************************/

    @POST("clientservice/bwauthenticate")
    Flowable<AuthenticateSubscriberResponse> authenticateSubscriber(@Body AuthenticateSubscriberRequest request);

    /**
     * Refresh answers with the same response type as authentication, so both can update the same
     * stored token data.
     */
    @POST("clientservice/bwtokenrefresh")
    Call<AuthenticateSubscriberResponse> refreshUCaaSToken(@Body RefreshTokenRequest refreshTokenRequest);

    /**
     * The bearer value is sent verbatim as the Authorization header, so the caller supplies the
     * full text including any scheme prefix.
     */
    @POST("clientservice/subscriberdetails")
    Call<List<SubscriberDetailsResponse>> getSubscriberDetails(@Body SubscriberDetailsRequest request, @Header("Authorization") String bearerAuth);

    /*********************************************
     ************ Branding **************
     ********************************************/

    @GET("clientservice/resellers/{spcode}/resellerconfig")
    Observable<DynamicBrandingResponse> getResellerDetailsForSpCode(@Path("spcode") String spCode, @Query("brandingVersion") String brandingVersionMajor);

    /**
     * The user id fills the path segment, and no branding version is sent, unlike the lookup by
     * service provider code.
     */
    @GET("clientservice/broadworks/{bwuserid}/resellerconfig")
    Observable<DynamicBrandingResponse> getResellerDetailsForUser(@Path("bwuserid") String bwUserId);

    /**
     * Takes no arguments and emits the API version once subscribed.
     */
    @GET("clientservice/version")
    Observable<BAMAPIVersion> getUCaaSAPIversion();

    /**
     * Unlike the BAM variant this returns a Call and carries an explicit Authorization header.
     */
    @PUT("clientservice/myroom/start")
    Call<StartMyRoomResponse> startMyRoom(@Body StartMyRoomRequest startMyRoomRequest,@Header("Authorization") String bearerAuth);

    /*********************************************
     ************ Directories  **************
     ********************************************/

    @GET("clientservice/users/{user}/directories/enterprise")
    Call<ResponseBody> searchEnterpriseDirectory(@Path("user")String user, @QueryMap(encoded = true) Map<String, String> queryMap, @HeaderMap Map<String,String> headers);

    /**
     * The type goes out as a query parameter and the raw body is left for the caller to parse.
     */
    @GET("clientservice/clientconfig")
    Call<ResponseBody> getClientConfig(@Query("type")String type,@Header("Authorization") String bearerAuth);
}
