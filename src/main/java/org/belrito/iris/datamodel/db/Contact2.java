/*
 * Represents a contact as a greenDAO-style entity whose related rows load lazily through an
 * attached DaoSession. setDaoSession attaches the entity. After that, the getters for detail,
 * address, subscriber details and numbers load from their DAOs on first use and cache the result.
 * The three to-one relations all key on contactId, and each to-one setter overwrites contactId
 * with the related entity's id, so calling one setter makes the other two relations load again
 * from the database on their next read. Equality and hashing compare contactId without regard to
 * case, and in UCaaS mode getResolvedImpId prefers the subscriber record's IM id.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.VCardBean;

import java.io.Serializable;
import java.util.List;

import com.belrito.android.log.Logger2;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.AppUtils;
import org.greenrobot.greendao.DaoException;

/**
 * Contact entity with lazily resolved relations.
 */
public class Contact2 implements Serializable {

    public static final String TAG = Contact2.class.getSimpleName();

    private String firstname;
    private String lastname;
    private String lastUpdateStamp;
    private String impId;
    private String emailId;
    private String primaryNumber;
    private String displayName;
    private String userId;
    private int type;

    /**
     * Not-null value.
     */
    private String contactId;

    private String privateId;

    private ContactDetail contactDetail;
    /**
     * Transient, like the session: after deserialization the key is null, so the next
     * getContactDetail call reloads, and without a re-attached session that reload throws
     * DaoException.
     */
    private transient String detailCacheKey;

    private ContactAddress2 contactAddress;
    private transient String addressCacheKey;

    private SubscriberDetails UCaaSSubscriberDetails;
    private transient String subscriberCacheKey;

    /**
     * Used for active entity operations.
     */
    private transient DaoSession daoSession;
    /**
     * Only read by assertAttached, where a null value marks the entity as detached.
     */
    private transient ContactDao contactDao;
    /**
     * Not transient and not keyed: once loaded or set, the list stays until it is set to null,
     * even if contactId changes.
     */
    private List<ContactNumber> contactNumberList;

    private VCardBean contactVCard;

    public Contact2() {
    }

    public Contact2(String firstname, String lastname, String lastUpdateStamp, String impId, String emailId,
            String primaryNumber, String displayName, String contactId, String privateId, String userId,
            int contactType) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.lastUpdateStamp = lastUpdateStamp;
        this.impId = impId;
        this.emailId = emailId;
        this.primaryNumber = primaryNumber;
        this.displayName = displayName;
        this.userId = userId;
        this.contactId = contactId;
        this.privateId = privateId;
        this.type = contactType;
    }

    /**
     * called by internal mechanisms, do not call yourself.
     */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, so the lazy getters throw until a session is set
        // again.
        contactDao = daoSession != null ? daoSession.getContactDao() : null;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getLastUpdateStamp() {
        return lastUpdateStamp;
    }

    public void setLastUpdateStamp(String lastUpdateStamp) {
        this.lastUpdateStamp = lastUpdateStamp;
    }

    public String getResolvedImpId() {
        try {
        	// Outside UCaaS mode, as reported by AppUtils, the stored impId is returned without
        	// touching the database.
        	if (AppUtils.isUcaasMode()) {
                // With fallback true, if the DAO lookup throws (for instance because the entity is
                // detached), the subscriber is searched by userId and impId instead.
                SubscriberDetails subscriberDetails = resolveSubscriber(true);
                // A subscriber without an IM id does not override; control falls through to the
                // local impId.
                if (subscriberDetails != null && subscriberDetails.getImpid() != null) {
                    return subscriberDetails.getImpid();
                }
            }
        	
        	return impId;
        } catch (Exception ex) {
            Logger2.logException(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
		this.impId = impId;
	}

	public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getPrimaryNumber() {
        return primaryNumber;
    }

    public void setPrimaryNumber(String primaryNumber) {
        this.primaryNumber = primaryNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Not-null value.
     */
    public String getContactId() {
        // Null maps to an empty string, so hashCode and the other side of equals can call String
        // methods on the result.
        return contactId != null ? contactId : "";
    }

    /**
     * Not-null value; ensure this value is available before it is saved to
     * the database.
     */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getPrivateId() {
        return privateId;
    }

    public void setPrivateId(String privateId) {
        this.privateId = privateId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public ContactDetail getContactDetail() {
        String __key = this.contactId;

        // The cache is valid only while detailCacheKey is the same reference as contactId. A fresh
        // entity, a deserialized one, or one whose contactId was reassigned by a setter reloads
        // here.
        if (detailCacheKey == null || detailCacheKey != __key) {

            assertAttached();
            ContactDetailsDao targetDao = daoSession.getContactDetailsDao();
            // Runs outside the lock. greenDAO's load returns null when no row has that key, and
            // that null is cached the same way as a found row.
            ContactDetail contactDetailNew = targetDao.load(__key);

            // Only the assignment of value and key is locked, so the two are published together.
            // Two threads that miss the cache at once may each load, and the later write wins.
            synchronized (this) {
                contactDetail = contactDetailNew;
                detailCacheKey = __key;
            }
        }
        return contactDetail;
    }

    /**
     * To-one relationship, resolve by resolver.
     */
    public void setContactDetail(ContactDetail contactDetail) {
        if (contactDetail == null) {
            // contactId is taken from the related entity, so a null entity would leave no key to
            // store.
            throw new DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.contactDetail = contactDetail;
            // Also changes the contact's key: addressCacheKey and subscriberCacheKey no longer
            // match the new contactId, so those relations reload on their next access.
            contactId = contactDetail.getContactId();
            detailCacheKey = contactId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public ContactAddress2 getContactAddress() {
        String __key = this.contactId;

        if (addressCacheKey == null || addressCacheKey != __key) {
            assertAttached();
            ContactAddressDao targetDao = daoSession.getContactAddressDao();
            ContactAddress2 contactAddressNew = targetDao.load(__key);

            synchronized (this) {
                contactAddress = contactAddressNew;
                addressCacheKey = __key;
            }
        }

        return contactAddress;
    }

    /**
     * To-one relationship, resolve by resolver.
     */
    public void setContactAddress(ContactAddress2 contactAddress) {
        if (contactAddress == null) {
            throw new DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.contactAddress = contactAddress;
            contactId = contactAddress.getContactId();
            addressCacheKey = contactId;
        }
    }

    public SubscriberDetails resolveSubscriber(boolean fallback) {
        SubscriberDetails subscriberDetails = null;

        try {
            // Throws DaoException when no session is attached, which is the main case the catch
            // below handles.
            subscriberDetails = getSubscriberDetails();
        } catch (Exception ex) {
            // Try to resolve with the IM ID
            if (fallback) {
                // Casts the application context to IrisApp. The DatabaseManager it returns may be
                // null, and then the result stays null.
                IrisApp irisApp = (IrisApp) AppUtils.getAppContext().getApplicationContext();
                DatabaseManager databaseManager = irisApp.getDatabase();
                if (databaseManager != null) {
                    // Looks up by userId or impId. A null result from getSubscriberDetails never
                    // reaches this lookup, because only a thrown exception triggers this path.
                    subscriberDetails = databaseManager.findSubscriberByImpOrUser(this.userId, this.impId);
                }
            }
        }

        return subscriberDetails;
    }

    public SubscriberDetails getSubscriberDetails() {
        String __key = this.contactId;
        if (subscriberCacheKey == null || subscriberCacheKey != __key) {
            assertAttached();
            UCaaSSubscriberDetailsDao targetDao = daoSession.getSubscriberDetailsDao();
            // The loaded row, or null, is cached under the current contactId with the same
            // reference check as the other to-one relations.
            SubscriberDetails contactSubscriberDetailsNew = targetDao.load(__key);
            synchronized (this) {
                UCaaSSubscriberDetails = contactSubscriberDetailsNew;
                subscriberCacheKey = __key;
            }
        }

        return UCaaSSubscriberDetails;
    }

    public void setSubscriberDetails(SubscriberDetails subscriberDetails) {
        if (subscriberDetails == null) {
            throw new DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.UCaaSSubscriberDetails = subscriberDetails;
            contactId = subscriberDetails.getContactId();
            subscriberCacheKey = contactId;
        }
    }

    /**
     * To-many relationship, resolved on first access.
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public void setContactNumberList(List<ContactNumber> contactNumberList) {
        this.contactNumberList = contactNumberList;
    }

    public List<ContactNumber> getContactNumberList() {
        // Unlike the to-one relations, this load happens only while the field is null and does not
        // follow changes to contactId.
        if (contactNumberList == null) {
            assertAttached();
            ContactNumberDao targetDao = daoSession.getContactNumberDao();
            List<ContactNumber> numberListNew = targetDao.findByContactId(contactId);
            synchronized (this) {
                // Checked again under the lock, so when two threads load at once, the first list
                // stored is kept and the other result is dropped.
                if (contactNumberList == null) {
                    contactNumberList = numberListNew;
                }
            }
        }
        return contactNumberList;
    }

    /**
     * Throws DaoException if the entity is detached from its DAO context.
     */
    private void assertAttached() {
        if (contactDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    // KEEP METHODS - put your custom methods here
    @Override
    public boolean equals(Object o) {
        try {
            // Any exception is logged and turned into false. This covers a ClassCastException for
            // a non-Contact2 argument and a NullPointerException for a null argument or a null
            // local contactId.
            Contact2 barrTermObject = (Contact2) o;
            // Case-insensitive, so ids that differ only in letter case are equal. The other side
            // goes through getContactId, so a null id there compares as an empty string.
            return contactId.equalsIgnoreCase(barrTermObject.getContactId());
        } catch (Exception ex) {
            Logger2.logException(TAG, ex.getMessage(), ex);
            return false;
        }
    }

    @Override
    public int hashCode() {
        String id = getContactId();
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            // Folds each character through upper case and then lower case, so ids that
            // equalsIgnoreCase treats as equal also hash alike: "Ab" and "aB" both give 31 * 97 +
            // 98 = 3105. A null contactId hashes to 0 through the empty string.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    public String getFormattedName() {
        return AppUtils.getDisplayName(this, false);
    }
    // KEEP METHODS END

}
