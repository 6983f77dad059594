/*
 * A stored group whose identity is its groupId, with a member list loaded on demand from the
 * group-member DAO of the session it is bound to. setDaoSession must run before getMembers can
 * query. setMembers(null) makes the next getMembers call query again.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.log.Logger2;

import java.util.List;

import org.greenrobot.greendao.DaoException;

public class Group {
    public static final String TAG = "k";

    /** Group ID **/
    private String groupId;

    /** Group name */
    private String name;

    /** Group order */
    private Integer order;

    /** Group members */
    private List<GroupMember> members;

    private transient GroupDao groupDao;
    private transient DaoSession daoSession;

    public Group() {
    }

    public Group(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Two groups are equal when their groupIds match. A null or non-Group argument, or one whose
     * groupId is null, throws inside the try, is logged and yields false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            Group group = (Group) obj;

            if (group.getGroupId().equals(this.groupId)) {
                return true;
            } else {
                return false;
            }
        }
        catch (Exception ex) {
            Logger2.logException(TAG, ex.getMessage(), ex);
        }

        return false;
    }

    /**
     * Uses groupId alone, the same key that equals compares.
     */
    @Override
    public int hashCode() {
        return groupId != null ? groupId.hashCode() : 0;
    }

    public Group(String groupId, String name, Integer order) {
        this.groupId = groupId;
        this.name = name;
        this.order = order;
    }

    /** Binds this entity to a DAO session. */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        groupDao = daoSession != null ? daoSession.getGroupDao() : null;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<GroupMember> getMembers() {
        // The query runs outside the lock, so two threads can both query. The re-check under the
        // lock keeps the first list stored, and both callers then return that list.
        if (members == null) {
            assertDaoAttached();
            GroupMemberDao targetDao = daoSession.getGroupMemberDao();
            List<GroupMember> membersNew = targetDao.findByGroupId(this.groupId);
            synchronized (this) {
                if (members == null) {
                    members = membersNew;
                }
            }
        }
        return members;
    }

    /** Sets the members; passing null makes the next get call query again. */
    public void setMembers(List<GroupMember> groupMembers) {
        this.members = groupMembers;
    }

    /** Throws if the entity is not attached to a DAO session. */
    private void assertDaoAttached() {
        // groupDao is set only by setDaoSession, so a Group built with a constructor and never
        // bound fails here.
        if (groupDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    @Override
    public String toString() {
        return "Group Object : " + name;
    }
}
