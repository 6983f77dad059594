/*
 * Holds one labelled contact address as a plain mutable bean: a label, a value, a type and two
 * Long timestamps. Callers read and write the fields through getters and setters, and toString
 * renders the whole object as JSON.
 */
package org.belrito.iris.datamodel.db;

import com.google.gson.Gson;

public class ContactAddress {

    private String label;
    private String value;
    private String type;
    private Long createdAt;
    private Long updatedAt;

    /**
     * Leaves every field null; the five-argument constructor sets all of them at once.
     */
    public ContactAddress(){};

    public ContactAddress(String label, String value, String type, Long creationDate, Long updatedDate) {
        this.label = label;
        this.value = value;
        this.type = type;
        this.createdAt = creationDate;
        this.updatedAt = updatedDate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String toString() {
        // A new Gson is built on each call, and by default it omits null fields, so a bean with
        // only label "home" and value "x" prints as {"label":"home","value":"x"}.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
