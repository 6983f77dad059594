package com.belrito.android.umslibrary.model;

import java.io.Serializable;
import java.util.List;

/** A UMS chat message as the gateway's JSON carries it (read and written by MessageJsonAdapter). */
public class Message implements Serializable {

    private String msgId;
    private String windowId;
    private String type;
    private String customType;
    private String from;
    private String to;
    private String body;
    private String participant;
    private String lang;
    private String guestFirst;
    private String guestLast;
    private Integer msgStatus = 0;
    private boolean isSender;
    private boolean read;
    private List<JID> members;
    private long createdTs;
    private long updatedTs;
    private boolean showDayView;
    private String contactId;
    private String domain;
    private int balloonPosition;

    public Message() {
    }

    public Message(Message other) {
        this.msgId = other.msgId;
        this.windowId = other.windowId;
        this.type = other.type;
        this.customType = other.customType;
        this.from = other.from;
        this.to = other.to;
        this.body = other.body;
        this.participant = other.participant;
        this.lang = other.lang;
        this.guestFirst = other.guestFirst;
        this.guestLast = other.guestLast;
        this.msgStatus = other.msgStatus;
        this.isSender = other.isSender;
        this.read = other.read;
        this.members = other.members;
        this.createdTs = other.createdTs;
        this.updatedTs = other.updatedTs;
        this.showDayView = other.showDayView;
        this.contactId = other.contactId;
        this.domain = other.domain;
        this.balloonPosition = other.balloonPosition;
    }

    /** The persisted columns, in the order MessageBean (and its DAO) pass them. */
    public Message(String msgId, String from, String to, String windowId, String body, String customType,
                   String participant, String type, Integer msgStatus, Boolean read, String guestFirst,
                   String guestLast, Long createdTs, Long updatedTs) {
        this.msgId = msgId;
        this.from = from;
        this.to = to;
        this.windowId = windowId;
        this.body = body;
        this.customType = customType;
        this.participant = participant;
        this.type = type;
        this.msgStatus = msgStatus;
        this.read = read != null && read;
        this.guestFirst = guestFirst;
        this.guestLast = guestLast;
        this.createdTs = createdTs != null ? createdTs : 0L;
        this.updatedTs = updatedTs != null ? updatedTs : 0L;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    /** The window id without the "_type" suffix a typed (e.g. SMS) conversation carries, as the gateway names the thread. */
    public String getWindowWithoutType() {
        if (windowId == null) {
            return null;
        }
        for (String t : new String[]{customType, type}) {
            if (t != null && windowId.toLowerCase().endsWith("_" + t.toLowerCase())) {
                return windowId.substring(0, windowId.length() - t.length() - 1);
            }
        }
        return windowId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getGuestFirst() {
        return guestFirst;
    }

    public void setGuestFirst(String guestFirst) {
        this.guestFirst = guestFirst;
    }

    public String getGuestLast() {
        return guestLast;
    }

    public void setGuestLast(String guestLast) {
        this.guestLast = guestLast;
    }

    public Integer getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public List<JID> getMembers() {
        return members;
    }

    public void setMembers(List<JID> members) {
        this.members = members;
    }

    public Long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public long getUpdatedTs() {
        return updatedTs;
    }

    public void setUpdatedTs(long updatedTs) {
        this.updatedTs = updatedTs;
    }

    public boolean isShowDayView() {
        return showDayView;
    }

    public void setShowDayView(boolean showDayView) {
        this.showDayView = showDayView;
    }

    /** Who wrote the message: the participant of a group conversation, else the sender's address. */
    public String getSender() {
        return participant != null && !participant.isEmpty() ? participant : from;
    }

    public String getContactId() {
        // a message the gateway delivered names its peer by whom it came from or went to
        return contactId != null && !contactId.isEmpty() ? contactId : isSender ? to : from;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /** Position of the message's balloon in a run from one sender (1 first, 2 following). */
    public int getBalloonPosition() {
        return balloonPosition;
    }

    public void setBalloonPosition(int balloonPosition) {
        this.balloonPosition = balloonPosition;
    }
}
