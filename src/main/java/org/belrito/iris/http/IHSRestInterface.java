/*
 * Retrofit declaration that fetches config.json relative to the base URL and parses it into a
 * ConfigDetailsBean.
 */
package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * http services
 */

public interface IHSRestInterface {


    @GET( "config.json" )
    Call<ConfigDetailsBean> getConfig();

}
