/*
 * Groups contacts, account label/code pairs and groups into one mutable holder with no logic of
 * its own. Each list is stored and returned as is, so callers share the same list instances and
 * get null for any list that was never set.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.LabelCodePair;

import java.util.List;

public class ContactBundle {

    private List<Contact2> contacts;
    private List<LabelCodePair> accounts;
    private List<Group> groups;

    public List<Contact2> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact2> contacts) {
        this.contacts = contacts;
    }

    public List<LabelCodePair> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<LabelCodePair> accounts) {
        this.accounts = accounts;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

}
