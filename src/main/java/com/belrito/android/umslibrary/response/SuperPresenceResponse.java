package com.belrito.android.umslibrary.response;

/** Answer to the super-presence query (the gateway's status only). */
public class SuperPresenceResponse extends UMSResponse {

}
