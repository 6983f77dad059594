package com.belrito.voipclient;

/**
 * The configuration that should be used to configure a {@link IVoIPClient}. The interface in this library does not
 * contain any methods.
 *
 */
public interface IVoIPConfig {

}
