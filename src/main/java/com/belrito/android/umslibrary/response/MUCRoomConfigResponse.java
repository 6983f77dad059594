package com.belrito.android.umslibrary.response;

/** The gateway's answer to a room configuration query: {"status": ..., "config": {...}}. */
public class MUCRoomConfigResponse extends UMSResponse {

    private MUCRoomSetConfig config;

    public MUCRoomSetConfig getConfig() {
        return config;
    }

    private MUCRoomSetConfig config() {
        if (config == null) {
            config = new MUCRoomSetConfig();
        }
        return config;
    }

    public String getConferenceId() {
        return config().getConferenceId();
    }

    public void setConferenceId(String conferenceId) {
        config().setConferenceId(conferenceId);
    }

    public String getDialInNumber() {
        return config().getDialInNumber();
    }

    public void setDialInNumber(String dialInNumber) {
        config().setDialInNumber(dialInNumber);
    }

    public void setConferenceType(String conferenceType) {
        config().setConferenceType(conferenceType);
    }

    public void setBridgeId(String bridgeId) {
        config().setBridgeId(bridgeId);
    }

    public String getSecurityPin() {
        return config().getSecurityPin();
    }

    public String getAltDialInNumber() {
        return config().getAltDialInNumber();
    }

    public String getMucSeed() {
        return config().getMucSeed();
    }

    public String getHashedRoomName() {
        return config().getHashedRoomName();
    }

    public boolean isJoinRequiresApproval() {
        return config().isJoinRequiresApproval();
    }

    public boolean isGuestClientRequiresApproval() {
        return config().isGuestClientRequiresApproval();
    }
}
