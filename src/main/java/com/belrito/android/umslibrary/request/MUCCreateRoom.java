/*
 * Adds a persistent flag, JSON key persistent, to the fields inherited from MUCJoinRoomRequest; it
 * stays false until setPersistent is called.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

public class MUCCreateRoom extends MUCJoinRoomRequest {

	@SerializedName("persistent")
    private boolean persistent;
    
    public MUCCreateRoom() {
    }

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
}
