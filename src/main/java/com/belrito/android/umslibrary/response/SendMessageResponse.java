package com.belrito.android.umslibrary.response;

public class SendMessageResponse extends UMSResponse {

}
