package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Contains addresses of a contact.
 *
 */
public class ContactAddress2 implements Serializable {

    private String city;
    private String country;
    private String postalCode;
    private String region;
    private Integer source;
    private String street1;
    private String street2;
    /** Not-null value. */
    private String contactId;
    private String state;

    public ContactAddress2() {
    }

    /**
     * Positional arguments follow field order, with contactId second to last, before state.
     */
    public ContactAddress2(String city, String country, String postalCode, String region, Integer source, String street1, String street2, String contactId, String state) {
        this.city = city;
        this.country = country;
        this.postalCode = postalCode;
        this.region = region;
        this.source = source;
        this.street1 = street1;
        this.street2 = street2;
        this.contactId = contactId;
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    /** Not-null value. */
    public String getContactId() {
        return contactId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setContactId(String contactId) {
        // Contact2.setContactAddress copies this value into the owning contact, so it must be set
        // before the address is attached.
        this.contactId = contactId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    // KEEP METHODS - put your custom methods here
    public boolean hasAnyField() {
        // source and contactId are ignored; only the text fields count. TextUtils.isEmpty treats
        // null and "" alike, so an address made only of empty strings returns false. A field
        // holding just spaces still counts as present.
        if (!TextUtils.isEmpty(city)
                || !TextUtils.isEmpty(country)
                || !TextUtils.isEmpty(postalCode)
                || !TextUtils.isEmpty(region)
                || !TextUtils.isEmpty(street1)
                || !TextUtils.isEmpty(street2)
                || !TextUtils.isEmpty(state)) {
            return true;
        }
        return false;
    }
    // KEEP METHODS END

}
