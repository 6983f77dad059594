/*
 * Adds a User-Agent header to every request passing through the OkHttp chain. A
 * NullPointerException thrown while proceeding is turned into a synthetic 400 response instead of
 * propagating.
 */
package com.belrito.android.umslibrary.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UserAgentInterceptor implements Interceptor {
    private String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // addHeader below appends rather than replaces, so a request that already has User-Agent
        // carries both values.
        Request original = chain.request();

        // Request customization: add request headers
        Request.Builder requestBuilder = original.newBuilder()
                .addHeader("User-Agent",userAgent);

        Request request = requestBuilder.build();
        Response response;
        try {
            response = chain.proceed(request);
        }catch (NullPointerException ex){
            // Fall back to a synthetic 400 response when proceeding throws a NullPointerException
            Response.Builder newResponse = new Response.Builder();
            // The synthetic response points to the original request, not the one with the added
            // header; other exceptions, including IOException, still propagate.
            newResponse.request(original);
            newResponse.protocol(Protocol.HTTP_1_1);
            newResponse.code(400);
            newResponse.message("Response is null");
            newResponse.body(ResponseBody.create(null,"Response body is null"));
            response = newResponse.build();
        }
        return response;
    }
}
