/*
 * Builds a Gson-mapped event payload of type "tab" and subtype "tabOpened" that describes the
 * current user and a buddy. buildTabSettings takes the user's id from the global preference
 * "uName", takes the context id from the buddy, and converts both Contact2 objects to
 * ContactProfile through toContactProfile. The nested Address2 and ContactProfile types map their
 * fields to lower-case JSON keys such as "addr" and "postal".
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.PreferenceUtil;

public class ProfileSettings {

    /**
     * Address fields under short JSON keys; each stays null when the source contact has no
     * address.
     */
    public static class Address2 {

        @SerializedName("street")
        private String street;

        @SerializedName("city")
        private String city;

        @SerializedName("state")
        private String state;

        @SerializedName("country")
        private String country;

        @SerializedName("postal")
        private String postal;

        public void setStreet(String s) {
            street = s;
        }

        public void setCity(String s) {
            city = s;
        }

        public void setState(String s) {
            state = s;
        }

        public void setCountry(String c) {
            country = c;
        }

        public void setPostal(String p) {
            postal = p;
        }

    }

    public static class ContactProfile {

        @SerializedName("jid")
        private String jid;

        @SerializedName("name")
        private String name;

        @SerializedName("addr")
        private Address2 addr;

        @SerializedName("email")
        private String email;

        @SerializedName("phone")
        private String phone;

        @SerializedName("avatar")
        private String avatar;

        public void setJid(String j) {
            jid = j;
        }

        public void setName(String s) {
            name = s;
        }

        public void setAddr(Address2 a) {
            addr = a;
        }

        public void setEmail(String s) {
            email = s;
        }

        public void setPhone(String s) {
            phone = s;
        }

        public void setAvatar(String s) {
            avatar = s;
        }
    }


    @SerializedName("type")
    private String type;

    @SerializedName("subtype")
    private String subtype;

    @SerializedName("bwId")
    private String bwId;

    @SerializedName("contextId")
    private String contextId;

    @SerializedName("user_profile")
    private ContactProfile userProfile;

    @SerializedName("buddy_profile")
    private ContactProfile buddyProfile;

    public void setType(String s) {
        type = s;
    }

    public void setSubtype(String s) {
        subtype = s;
    }

    public void setBwId(String s) {
        bwId = s;
    }

    public void setContextId(String s) {
        contextId = s;
    }

    public void setUserProfile(ContactProfile p) {
        userProfile = p;
    }

    public void setBuddyProfile(ContactProfile p) {
        buddyProfile = p;
    }

    /**
     * Both contacts must be non-null, since buddy is dereferenced for the context id and each is
     * passed to toContactProfile; bwId is null when "uName" has no stored value.
     */
    public static ProfileSettings buildTabSettings(Contact2 user, Contact2 buddy) {
        String userJid = PreferenceUtil.getGlobalString("uName", null);

        ProfileSettings ps = new ProfileSettings();
        ps.setBwId(userJid);
        ps.setType("tab");
        ps.setSubtype("tabOpened");
        ps.setContextId(buddy.getResolvedImpId());

        ps.setUserProfile(toContactProfile(user));
        ps.setBuddyProfile(toContactProfile(buddy));

        return ps;
    }

    /**
     * Always attaches an Address2 object, even an empty one, so "addr" serializes as an empty
     * object rather than being dropped when the contact has no address; the avatar is set to an
     * empty string rather than taken from the contact.
     */
    private static ContactProfile toContactProfile(Contact2 contact) {
        ContactProfile profile = new ContactProfile();
        Address2 addr = new Address2();
        if (contact.getContactAddress() != null) {
            addr.setStreet(contact.getContactAddress().getStreet1());
            addr.setCity(contact.getContactAddress().getCity());
            addr.setCountry(contact.getContactAddress().getCountry());
            addr.setPostal(contact.getContactAddress().getPostalCode());
            addr.setState(contact.getContactAddress().getState());
        }

        profile.setAddr(addr);
        profile.setEmail(contact.getEmailId());
        profile.setJid(contact.getResolvedImpId());
        profile.setName(contact.getFormattedName());
        profile.setPhone(contact.getPrimaryNumber());
        profile.setAvatar("");

        return profile;
    }

    
}
