package com.belrito.android.umslibrary.response;

import java.util.List;

public class MUCRoomListResponse extends UMSResponse {

    private List<String> roomList;

    public List<String> getRoomList() {
        return roomList;
    }
}
