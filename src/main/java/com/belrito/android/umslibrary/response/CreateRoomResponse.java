package com.belrito.android.umslibrary.response;

public class CreateRoomResponse extends UMSResponse {

    private String roomJid;

    public String getRoomJid() {
        return roomJid;
    }
}
