/*
 * Request body for starting a room: the conference id is written under "conference_id" and the
 * nested profile under its own field names.
 */
package com.belrito.android.umslibrary.model;

import com.google.gson.annotations.SerializedName;

public class StartMyRoomRequest {

    @SerializedName("conference_id")
    private String conferenceId;

    private Profile profile;

    public StartMyRoomRequest(String conferenceId, Profile profile) {
        this.conferenceId = conferenceId;
        this.profile = profile;
    }

    /**
     * Has no getters or setters, so in the shown code only the all-argument constructor fills it;
     * the empty constructor leaves the strings null and isOwner false.
     */
    public static class Profile {
        private String name;
        private String productUserId;
        private String jid;
        private boolean isOwner;
        private String locale;

        public Profile(){
        }
        public Profile(String name, String productUserId, String jid, boolean isOwner, String locale) {
            this.name = name;
            this.productUserId = productUserId;
            this.jid = jid;
            this.isOwner = isOwner;
            this.locale = locale;
        }
    }
}
