package com.belrito.android.umslibrary.model;

/** A multi-user chat queue entry (invite, join, guest request) as the UMS gateway returns it. */
public class MUCBaseInfo {

    private String roomJid;
    private String participantNick;
    private String status;
    private String action;
    private String firstName;
    private String lastName;
    private Integer mucInfoType;
    private Long createdTs;
    private Long timeout;
    private Integer errorCode;
    private String errorType;
    private String guestJID;
    private String inviterJid;
    private String iqId;
    private String mucKey;
    private String participants;
    private String phoneId;
    private String pnId;
    private String role;

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getParticipantNick() {
        return participantNick;
    }

    public void setParticipantNick(String participantNick) {
        this.participantNick = participantNick;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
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

    public Integer getMucInfoType() {
        return mucInfoType;
    }

    public void setMucInfoType(Integer mucInfoType) {
        this.mucInfoType = mucInfoType;
    }

    public Long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(Long createdTs) {
        this.createdTs = createdTs;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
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

    public String getGuestJID() {
        return guestJID;
    }

    public void setGuestJID(String guestJID) {
        this.guestJID = guestJID;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public void setInviterJid(String inviterJid) {
        this.inviterJid = inviterJid;
    }

    public String getIqId() {
        return iqId;
    }

    public void setIqId(String iqId) {
        this.iqId = iqId;
    }

    public String getMucKey() {
        return mucKey;
    }

    public void setMucKey(String mucKey) {
        this.mucKey = mucKey;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getPnId() {
        return pnId;
    }

    public void setPnId(String pnId) {
        this.pnId = pnId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
