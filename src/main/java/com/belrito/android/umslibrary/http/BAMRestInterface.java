/*
 * Declares one Retrofit endpoint that sends the start request as a PUT body and emits the branding
 * response once subscribed.
 */
package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.PUT;

public interface BAMRestInterface {

    @PUT("myroom/start")
    Observable<DynamicBrandingResponse> startMyRoom(@Body StartMyRoomRequest req);
}
