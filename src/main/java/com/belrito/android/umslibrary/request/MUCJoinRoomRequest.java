package com.belrito.android.umslibrary.request;

public class MUCJoinRoomRequest {

    private String firstName;
    private String lastName;
    private String phoneId;
    private String mucKey;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setMucKey(String mucKey) {
        this.mucKey = mucKey;
    }
}
