/*
 * Message entity used by the app's lists: it adds greenDAO session handling, a lazily loaded list
 * of group members, a view-type code, an attached MUCInfo and a selection flag on top of Message.
 * __setDaoSession attaches it to a session. delete, update, refresh and the first getMemberList
 * call then go through that session's DAOs. When the Message copy constructor is used, the member
 * list is built at once from the message's JIDs instead of being queried.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.callbacks.CalendarItem;
import org.belrito.iris.util.AppUtils;
import org.greenrobot.greendao.DaoException;

public class MessageBean extends Message implements java.io.Serializable, CalendarItem{

    /**
     * Transient, so a deserialized instance is detached until __setDaoSession is called again.
     */
    private transient DaoSession daoSession;
    private transient MessageDao myDao;

    /** Used to resolve relations */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null also clears myDao, which detaches the entity.
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }


    /**
     * One of the codes declared below (1 to 4), defaulting to MESSAGE_TYPE.
     */
    private int messageViewType = MESSAGE_TYPE;
    /**
     * Null means not loaded; getMemberList queries the group members on the next call.
     */
    private List<GroupMsgMember> memberList;


    public static final int MESSAGE_TYPE = 1;
    public static final int ROOM_TYPE = 2;
    public static final int MESSAGE_READ_TYPE = 3;
    public static final int SPINNER_TYPE = 4;

    public MessageBean() {
        super();
    }

    /**
     * Members are built directly from the message's JIDs. If getMembers returns null, memberList
     * stays null and is loaded from the database on first access.
     */
    public MessageBean(Message roomMessageBeans) {
        super(roomMessageBeans);
        List<JID> jids = roomMessageBeans.getMembers();
        if (jids != null) {
            memberList = new ArrayList<>();
            for (JID j : jids) {
                // Each member's id joins the window id and the JID with "_", e.g. window "w1" and
                // JID "a@b" give "w1_a@b".
                GroupMsgMember whmem = new GroupMsgMember(getWindowId(), j.getJid(), getWindowId() + "_" + j.getJid());
                memberList.add(whmem);
            }
        }
    }

    public MessageBean(
            String messageId,
            String fromJid,
            String toJid,
            String windowId,
            String body,
            String subject,
            String threadId,
            String type,
            Integer applId,
            Boolean isRead,
            String senderName,
            String senderNumber,
            Long createdTs,
            Long millisTs
    ) {
        // All fields go straight to Message; memberList stays null and is loaded lazily.
        super(messageId, fromJid, toJid,
                windowId, body, subject,
                threadId, type, applId,
                isRead, senderName, senderNumber,
                createdTs, millisTs);
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     */
    public List<GroupMsgMember> getMemberList() {
        // The query runs outside the lock, so two threads may both query, but only the first
        // result is stored and both then return it.
        if (memberList == null) {
            __throwIfDetached();
            GroupMsgMemberDao targetDao = daoSession.getGroupMsgMemberDao();
            List<GroupMsgMember> memberListNew = targetDao._queryMessageBean_MemberList(getWindowId());
            synchronized (this) {
                if(memberList == null) {
                    memberList = memberListNew;
                }
            }
        }
        return memberList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMemberList() {
        memberList = null;
    }

    /** Deletes this entity through its DAO. The entity must be attached to a DAO session. */
    public void delete() {
        __throwIfDetached();
        myDao.delete(this);
    }

    /** Updates this entity through its DAO. The entity must be attached to a DAO session. */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    /** Reloads this entity through its DAO. The entity must be attached to a DAO session. */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    /**
     * Throws only when myDao is null and AppUtils.isPresenceEnabled() is false; when presence is
     * enabled, a detached entity is let through.
     */
    private void __throwIfDetached() {
        if (myDao == null) {
          if (!AppUtils.isPresenceEnabled()) {
            throw new DaoException("Entity is detached from DAO context");
          }
        }
    }

    public int getMessageViewType() {
        return messageViewType;
    }

    public void setMessageViewType(int messageViewType) {
        this.messageViewType = messageViewType;
    }

    @Override
    public long getTimeStamp() {
        // Supplies the created timestamp as the CalendarItem time.
        return getCreatedTs();
    }
    
    @Override
    public void setShowDayView(boolean value) {
        super.setShowDayView(value);
    }

    /**
     * Held only in memory; no DAO in this class reads or writes it.
     */
    private MUCInfo mMUCInfo;

    public void setMUCInfo(MUCInfo mucInfo){
        mMUCInfo = mucInfo;
    }
    public MUCInfo getMUCInfo(){
        return mMUCInfo;
    }

    /**
     * A UI selection flag that is not persisted.
     */
    private boolean mSelected;
    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public int getViewType(){
        // Returns 8192 whatever messageViewType holds.
        return 8192;
    }

}
