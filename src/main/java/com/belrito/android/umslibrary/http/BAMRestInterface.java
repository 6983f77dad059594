package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;

import io.reactivex.n;

import retrofit2.http.Body;
import retrofit2.http.PUT;

public interface BAMRestInterface {

    @PUT("myroom/start")
    n<DynamicBrandingResponse> startMyRoom(@Body StartMyRoomRequest req);
}
