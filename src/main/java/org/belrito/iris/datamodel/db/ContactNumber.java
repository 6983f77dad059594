/*
 * Holds one number or address belonging to a contact, linked to it by contactId, as a serializable
 * bean. Contact2.getContactNumberList loads these through the number DAO by matching contactId.
 * Apart from plain accessors, getTypeName turns the integer type code into a label key.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * Contains a number or address of a contact.
 */
public class ContactNumber implements Serializable {

    private String address;
    private String number;
    private String pin1;
    private String pin2;
    private Integer source;
    /**
     * Integer code that getTypeName reads. It must be set before that call, because the switch
     * unboxes it.
     */
    private Integer type;
    private Boolean isDefault;
    private String sourceNote;
    /** Not-null value. */
    private String contactId;

    public ContactNumber() {
    }

    public ContactNumber(String address, String number, String pin1, String pin2, Integer source, Integer type, Boolean isDefault, String sourceNote, String contactId) {
        this.address = address;
        this.number = number;
        this.pin1 = pin1;
        this.pin2 = pin2;
        this.source = source;
        this.type = type;
        this.isDefault = isDefault;
        this.sourceNote = sourceNote;
        this.contactId = contactId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPin1() {
        return pin1;
    }

    public void setPin1(String pin1) {
        this.pin1 = pin1;
    }

    public String getPin2() {
        return pin2;
    }

    public void setPin2(String pin2) {
        this.pin2 = pin2;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getSourceNote() {
        return sourceNote;
    }

    public void setSourceNote(String sourceNote) {
        this.sourceNote = sourceNote;
    }

    /** Not-null value. */
    public String getContactId() {
        return contactId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    // KEEP METHODS - put your custom methods here
    public String getTypeName() {
        // Switching on the Integer unboxes it, so a null type throws NullPointerException and
        // never reaches the final return.
        switch(type) {
            case 0:
                return "home_phone";
            case 1:
                return "jid";
            case 2:
                return "work_phone";
            case 3:
                // Codes 3 and 6 both map to conference_number, so the returned label alone cannot
                // tell them apart.
                return "conference_number";
            case 4:
                return "extension_number";
            case 5:
                return "bw_userid";
            case 6:
                return "conference_number";
            case 7:
                // Code 7 gives null, the same as any code outside 0 to 9.
                return null;
            case 8:
                // For example, type 8 gives "mobile_phone".
                return "mobile_phone";
            case 9:
                return "pager";

        }
        // Reached for negative codes and for codes above 9.
        return null;
    }

    // KEEP METHODS END

}
