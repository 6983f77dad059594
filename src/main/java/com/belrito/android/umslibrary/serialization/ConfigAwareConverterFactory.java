/*
 * Routes Retrofit response parsing by target type: ConfigDetailsBean bodies go to the Simple XML
 * converter and all other types to Gson. Both delegates are set only by create, which is the way
 * to get a working instance.
 */
package com.belrito.android.umslibrary.serialization;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Only response conversion is overridden; request bodies fall back to the base Factory, which
 * declines them so Retrofit asks other factories.
 */
public class ConfigAwareConverterFactory extends Converter.Factory {

    // One of these converters will handle the proper parsing of the corresponding request.
    private Converter.Factory configDetailsFactory = null;
    private Converter.Factory defaultFactory = null;

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The test is exact class identity, so subclasses or wrappers such as
        // List<ConfigDetailsBean> go to Gson.
        if (type == ConfigDetailsBean.class) {
            return configDetailsFactory.responseBodyConverter(type, annotations, retrofit);
        } else {  // We do the default action
            return defaultFactory.responseBodyConverter(type, annotations, retrofit);
        }
    }

    public static Converter.Factory create(Gson gson) {
        ConfigAwareConverterFactory factory = new ConfigAwareConverterFactory();
        factory.configDetailsFactory = SimpleXmlConverterFactory.create();
        factory.defaultFactory = GsonConverterFactory.create(gson);
        return factory;
    }
}
