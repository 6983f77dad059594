/*
 * A plain PSTN access-number record holding the number, country code, city and label.
 * SubscriberDetails loads lists of these by contact id through the session's PSTN DAO.
 */
package org.belrito.iris.datamodel.db;

public class PstnAccessNumber {
    /** access number details */
    private String accessNumber;

    /** Country code */
    private String countryCode;

    /** City name */
    private String city;

    /** Label */
    private String label;

    public PstnAccessNumber() {
    }

    /**
     * Arguments follow the field order and are not checked, so nulls are stored as given.
     */
    public PstnAccessNumber(String accessNumber, String countryCode, String city, String label) {
        this.accessNumber = accessNumber;
        this.countryCode = countryCode;
        this.city = city;
        this.label = label;
    }

    public String getAccessNumber() {
        return accessNumber;
    }

    public void setAccessNumber(String accessNumber) {
        this.accessNumber = accessNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
