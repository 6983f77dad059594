package com.belrito.android.umslibrary.response;

public class SetVCardResponse extends UMSResponse {

}
