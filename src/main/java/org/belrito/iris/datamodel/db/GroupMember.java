/*
 * A group-member row linking a member JID to a contact id. The Contact2 is loaded lazily through
 * the bound session and cached against the contactId it was loaded for.
 */
package org.belrito.iris.datamodel.db;

import org.greenrobot.greendao.DaoException;

public class GroupMember {
    private Integer rowId;
    private String memberJid;
    private String contactId;
    private Contact2 contact;
    /**
     * The contactId that the cached contact was loaded with; getContact compares it against the
     * current contactId to decide whether to reload.
     */
    private transient String resolvedContactId;
    private transient GroupMemberDao groupMemberDao;
    private transient DaoSession daoSession;

    public GroupMember() {
    }

    public GroupMember(Integer rowId, String jid, String contactId) {
        this.rowId = rowId;
        memberJid = jid;
        this.contactId = contactId;
    }

    /** Binds this entity to a DAO session. */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        groupMemberDao = daoSession != null ? daoSession.getGroupMemberDao() : null;
    }

    public Integer getRowId() {
        return rowId;
    }

    public void setRowId(Integer rowId) {
        this.rowId = rowId;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public void setMemberJid(String memberJid) {
        this.memberJid = memberJid;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /** To-one relationship, resolved on first access. */
    public Contact2 getContact() {
        String privateId = contactId;
        // Reloads when nothing has been resolved yet, or when contactId is no longer the same
        // String object used at the last load, for example after setContactId. With a null
        // contactId, resolvedContactId stays null, so every call queries again.
        if (resolvedContactId == null || resolvedContactId != privateId) {
            assertDaoAttached();
            ContactDao targetDao = daoSession.getContactDao();
            Contact2 contactNew = targetDao.loadByPrivateId(privateId);
            synchronized (this) {
                contact = contactNew;
                resolvedContactId = privateId;
            }
        }
        return contact;
    }

    /** Throws if the entity is not attached to a DAO session. */
    private void assertDaoAttached() {
        if (groupMemberDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }
}
