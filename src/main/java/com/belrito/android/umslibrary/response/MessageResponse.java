package com.belrito.android.umslibrary.response;

import java.util.List;

import com.belrito.android.umslibrary.model.Message;

public class MessageResponse extends UMSResponse {

    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
