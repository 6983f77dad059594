package com.belrito.android.umslibrary.response;

public class RegistrationResponse extends UMSResponse {

}
