package com.belrito.android.umslibrary.response;

/** A multi-user chat room's configuration: sent to set it, and the "config" object of MUCRoomConfigResponse. */
public class MUCRoomSetConfig {

    private String conferenceType;
    private String conferenceId;
    private String bridgeId;
    private String dialInNumber;
    private String securityPin;
    private boolean joinRequiresApproval;
    private boolean guestClientRequiresApproval;
    private boolean persistentroom;
    private String anonymity;
    private String altDialInNumber;
    private String mucSeed;
    private String hashedRoomName;

    public String getConferenceType() {
        return conferenceType;
    }

    public void setConferenceType(String conferenceType) {
        this.conferenceType = conferenceType;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getDialInNumber() {
        return dialInNumber;
    }

    public void setDialInNumber(String dialInNumber) {
        this.dialInNumber = dialInNumber;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

    public boolean isJoinRequiresApproval() {
        return joinRequiresApproval;
    }

    public void setJoinRequiresApproval(boolean joinRequiresApproval) {
        this.joinRequiresApproval = joinRequiresApproval;
    }

    public boolean isGuestClientRequiresApproval() {
        return guestClientRequiresApproval;
    }

    public void setGuestClientRequiresApproval(boolean guestClientRequiresApproval) {
        this.guestClientRequiresApproval = guestClientRequiresApproval;
    }

    public void setPersistentroom(boolean persistentroom) {
        this.persistentroom = persistentroom;
    }

    public void setAnonymity(String anonymity) {
        this.anonymity = anonymity;
    }

    public String getAltDialInNumber() {
        return altDialInNumber;
    }

    public String getMucSeed() {
        return mucSeed;
    }

    public String getHashedRoomName() {
        return hashedRoomName;
    }
}
