/*
 * A subscriber record with conference, room and contact identifiers, plus a list of PSTN access
 * numbers loaded lazily by contactId through the bound session. setDaoSession must run before the
 * first getPstnAccessNumbers call, unless a list was already supplied with setPstnAccessNumbers.
 * Passing null to that setter makes the next read query again. The class is Serializable, but its
 * transient fields are skipped by serialization: display name, phone number, the number list and
 * the session binding. A deserialized copy therefore starts detached, with no cached list.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.greendao.DaoException;

public class SubscriberDetails implements Serializable {
    /** impid */
    private String impid;

    /** activationtype */
    private String activationtype;

    /** status */
    private String status;

    /** conferenceId */
    private String conferenceId;

    /** name */
    private String name;

    /** ownerjid */
    private String ownerJid;

    /** joinUrl */
    private String joinUrl;

    /** mucroomJid */
    private String mucroomJid;

    /** CI Detail ID */
    private String ciDetailId;

    /** CI Detail Email */
    private String ciDetailEmail;

    /** contact ID */
    private String contactId;

    /** Display name and phone number of the subscriber: not stored in the table */
    private transient String displayName;
    /**
     * Like displayName, this value is kept only in memory, and the class exposes a getter for it
     * but no setter.
     */
    private transient String phoneNumber;

    /** List of PSTN numbers */
    private transient List<PstnAccessNumber> uCaaSPstnAccessNumberList;

    private transient UCaaSSubscriberDetailsDao subscriberDetailsDao;
    private transient DaoSession daoSession;

    public SubscriberDetails() {
    }

    /**
     * The parameter order differs from the field order: contactId comes before ciDetailId and
     * ciDetailEmail. Callers must pass the arguments in this signature order.
     */
    public SubscriberDetails(String impid, String activationType, String status,
            String conferenceId, String name, String ownerjid, String joinUrl, String mucroomJid,
            String contactId, String ciDetailId, String ciDetailEmail) {
        this.impid = impid;
        this.activationtype = activationType;
        this.status = status;
        this.conferenceId = conferenceId;
        this.name = name;
        ownerJid = ownerjid;
        this.joinUrl = joinUrl;
        this.mucroomJid = mucroomJid;
        this.contactId = contactId;
        this.ciDetailId = ciDetailId;
        this.ciDetailEmail = ciDetailEmail;
    }

    /** Binds this entity to a DAO session. */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        subscriberDetailsDao = daoSession != null ? daoSession.getSubscriberDetailsDao() : null;
    }

    public String getImpid() {
        return impid;
    }

    public void setImpid(String impid) {
        this.impid = impid;
    }

    public String getActivationType() {
        return activationtype;
    }

    public void setActivationType(String activationType) {
        activationtype = activationType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerJid() {
        return ownerJid;
    }

    public void setOwnerJid(String ownerjid) {
        ownerJid = ownerjid;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    public String getMucroomJid() {
        return mucroomJid;
    }

    public void setMucroomJid(String mucroomJid) {
        this.mucroomJid = mucroomJid;
    }

    public String getCiDetailId() {
        return ciDetailId;
    }

    public void setCiDetailId(String ciDetailId) {
        this.ciDetailId = ciDetailId;
    }

    public String getCiDetailEmail() {
        return ciDetailEmail;
    }

    public void setCiDetailEmail(String ciDetailEmail) {
        this.ciDetailEmail = ciDetailEmail;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<PstnAccessNumber> getPstnAccessNumbers() {
        // The query uses the current contactId, so changing contactId after a load does not
        // refresh the list. The cached list stays until setPstnAccessNumbers(null) clears it.
        if (uCaaSPstnAccessNumberList == null) {
            assertDaoAttached();
            UCaaSPstnAccessNumberDao targetDao = daoSession.getPstnAccessNumberDao();
            List<PstnAccessNumber> uCaaSPstnAccessNumberListNew =
                    targetDao.findByContactId(contactId);
            // The query runs without the lock. The re-check keeps whichever list was stored first
            // if two threads race, and both return it.
            synchronized (this) {
                if (uCaaSPstnAccessNumberList == null) {
                    uCaaSPstnAccessNumberList = uCaaSPstnAccessNumberListNew;
                }
            }
        }
        return uCaaSPstnAccessNumberList;
    }

    /** Throws if the entity is not attached to a DAO session. */
    private void assertDaoAttached() {
        // subscriberDetailsDao is set only by setDaoSession. This check stops getPstnAccessNumbers
        // before it dereferences daoSession.
        if (subscriberDetailsDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    /**
     * A null argument clears the cache, so the next getPstnAccessNumbers call queries the DAO
     * again. A non-null list is returned as given, with no query.
     */
    public void setPstnAccessNumbers(List<PstnAccessNumber> puCaaSPstnAccessNumberList) {
        uCaaSPstnAccessNumberList = puCaaSPstnAccessNumberList;
    }
}
