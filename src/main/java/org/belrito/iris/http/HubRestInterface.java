/*
 * Retrofit declarations for the hub's login-token, heartbeat and token requests. The two "./"
 * posts go to the Retrofit base URL itself, with the given object as the request body.
 */
package org.belrito.iris.http;

import okhttp3.ResponseBody;

import org.belrito.iris.datamodel.HubLogin;
import org.belrito.iris.datamodel.LoginConfig;
import org.belrito.iris.datamodel.SessionToken;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Hub login profile http services
 */

public interface HubRestInterface {
    @POST("profile/LoginToken")
    Call<ResponseBody> authenticateHubService();

    @POST("./")
    Call<ResponseBody> postHubHeartbeat(@Body HubLogin hubLogin);

    @POST("./")
    Call<SessionToken> getToken(@Body  LoginConfig loginConfig);
}
