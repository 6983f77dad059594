package com.belrito.android.umslibrary.request;

public class AuthoriseMUCJoinRoomRequest {

    private String owner;
    private String firstName;
    private String lastName;
    private String timeout;

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }
}
