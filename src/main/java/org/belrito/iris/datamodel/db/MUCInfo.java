package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callbacks.CalendarItem;

/**
 * Entity mapped to table "MUCInfo": a join/leave/guest-request record of a multi-user chat room.
 */
public class MUCInfo implements CalendarItem {
    private String roomJid;
    private Integer mucInfoType;
    private String participantNick;
    private String firstName;
    private String lastName;
    private String role;
    private String phoneId;
    private String action;
    private String pnId;
    private String guestJID;
    private Long timeout;
    private String iqId;
    private String inviterJid;
    private String participants;
    private Long createdTs;
    private String status;
    private Integer errorCode;
    private String errorType;
    private String mucKey;

    private transient boolean showDayView;

    public MUCInfo() {
    }

    public MUCInfo(String roomJid, Integer mucInfoType, String participantNick, String firstName, String lastName, String role, String phoneId, String action, String pnId, String guestJID, Long timeout, String iqId,
            String inviterJid, String participants, Long createdTs, String status, Integer errorCode, String errorType, String mucKey) {
        this.roomJid = roomJid;
        this.mucInfoType = mucInfoType;
        this.participantNick = participantNick;
        this.firstName = firstName;
        this.lastName = lastName;
        this.role = role;
        this.phoneId = phoneId;
        this.action = action;
        this.pnId = pnId;
        this.guestJID = guestJID;
        this.timeout = timeout;
        this.iqId = iqId;
        this.inviterJid = inviterJid;
        this.participants = participants;
        this.createdTs = createdTs;
        this.status = status;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.mucKey = mucKey;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public Integer getMucInfoType() {
        return mucInfoType;
    }

    public void setMucInfoType(Integer mucInfoType) {
        this.mucInfoType = mucInfoType;
    }

    public String getParticipantNick() {
        return participantNick;
    }

    public void setParticipantNick(String participantNick) {
        this.participantNick = participantNick;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPnId() {
        return pnId;
    }

    public void setPnId(String pnId) {
        this.pnId = pnId;
    }

    public String getGuestJID() {
        return guestJID;
    }

    public void setGuestJID(String guestJID) {
        this.guestJID = guestJID;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public String getIqId() {
        return iqId;
    }

    public void setIqId(String iqId) {
        this.iqId = iqId;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public void setInviterJid(String inviterJid) {
        this.inviterJid = inviterJid;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public Long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(Long createdTs) {
        this.createdTs = createdTs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getMucKey() {
        return mucKey;
    }

    public void setMucKey(String mucKey) {
        this.mucKey = mucKey;
    }

    /** Whether the participant of this record is the signed-in user. */
    public boolean isParticiantSelf() {
        UserProfileData profile = XsiSessionManager.getInstance().getUserProfile();
        return profile != null && !TextUtils.isEmpty(participantNick) && participantNick.equalsIgnoreCase(profile.getImpId());
    }

    @Override
    public long getTimeStamp() {
        return createdTs != null ? createdTs : 0;
    }

    public boolean isShowDayView() {
        return showDayView;
    }

    @Override
    public void setShowDayView(boolean showDayView) {
        this.showDayView = showDayView;
    }
}
