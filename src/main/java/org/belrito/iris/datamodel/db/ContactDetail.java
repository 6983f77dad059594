/*
 * Carries extra profile fields for one contact as a serializable bean with a field-by-field
 * constructor and plain accessors. It is tied to its contact by contactId. Contact2 loads it
 * through the contact-details DAO using the contact's contactId, and Contact2.setContactDetail
 * copies this object's contactId into the contact.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * Contains details of a contact.
 *
 */
public class ContactDetail implements Serializable {

    private String department;
    private String hiraganaFirstName;
    private String hiraganaLastName;
    /**
     * Boxed Boolean, so it can be null as well as true or false; nothing here maps null to a
     * default.
     */
    private Boolean isEnterprise;
    private String location;
    private String spEntId;
    private String title;
    private String userId;
    private String web;
    /** Not-null value. */
    private String contactId;

    public ContactDetail() {
    }

    public ContactDetail(String department, String hiraganaFirstName, String hiraganaLastName, Boolean isEnterprise, String location, String spEntId, String title, String userId, String web, String contactId) {
        this.department = department;
        this.hiraganaFirstName = hiraganaFirstName;
        this.hiraganaLastName = hiraganaLastName;
        this.isEnterprise = isEnterprise;
        this.location = location;
        this.spEntId = spEntId;
        this.title = title;
        this.userId = userId;
        this.web = web;
        // Keeping the not-null rule is up to the caller: the constructor and setter store whatever
        // they are given, and Contact2.setContactDetail passes this value on as the contact's own
        // key.
        this.contactId = contactId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getHiraganaFirstName() {
        return hiraganaFirstName;
    }

    public void setHiraganaFirstName(String hiraganaFirstName) {
        this.hiraganaFirstName = hiraganaFirstName;
    }

    public String getHiraganaLastName() {
        return hiraganaLastName;
    }

    public void setHiraganaLastName(String hiraganaLastName) {
        this.hiraganaLastName = hiraganaLastName;
    }

    public Boolean getIsEnterprise() {
        return isEnterprise;
    }

    public void setIsEnterprise(Boolean isEnterprise) {
        this.isEnterprise = isEnterprise;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSpEntId() {
        return spEntId;
    }

    public void setSpEntId(String spEntId) {
        this.spEntId = spEntId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    /** Not-null value. */
    public String getContactId() {
        return contactId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

}
