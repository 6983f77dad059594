/*
 * Holds one call-history record as a serializable bean and derives the strings a call list shows
 * from it. Plain getters and setters carry the raw fields, and the display helpers read callType,
 * enhanced, redirectingReason and the timestamps to decide what to show. getDisplayName and
 * getDisplayNumber share one rule: an enhanced forwarded call shows the called directory name and
 * the dialed number, and any other call shows name and phoneNumber. Numbers go through
 * formatNumber, and getCallDuration turns the answer and release times into an elapsed-time
 * string.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrito.android.log.PhoneFormatter;

import java.io.Serializable;

/**
 * This database Called CallLog
 */
public class CallLog implements Serializable {

    private String id;
    private String name;
    private String phoneNumber;
    private String subscriberType;
    private String dialedNumber;
    private String calledNumber;
    private String calledDirectoryName;
    private String calledGroupId;
    private String connectedNumber;
    private String connectedName;
    private String basicCallType;
    private Long time;
    private Long startTime;
    /**
     * answerTime and releaseTime are in milliseconds: getCallDuration divides their difference by
     * 1000 to get the seconds DateUtils.formatElapsedTime expects, and a zero in either one means
     * no duration is shown.
     */
    private Long answerTime;
    private Long releaseTime;
    private String securityClassification;
    private String redirectingNumber;
    private String redirectingName;
    private String redirectingReason;
    /**
     * Compared by exact value in isOutgoingCall (0x020) and isForwardedCall (0x080), so any one
     * code matches at most one of them.
     */
    private Integer callType;
    /**
     * May be null; isEnhanced reads null the same as false, while getEnhanced returns the raw
     * Boolean.
     */
    private Boolean enhanced;

    public CallLog() {
    }

    public CallLog(String id, String name, String phoneNumber, String subscriberType, String dialedNumber, String calledNumber, String calledDirectoryName, String calledGroupId, String connectedNumber, String connectedName, String basicCallType, Long time, Long startTime, Long answerTime, Long releaseTime, String securityClassification, String redirectingNumber, String redirectingName, String redirectingReason, Integer callType, Boolean enhanced) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.subscriberType = subscriberType;
        this.dialedNumber = dialedNumber;
        this.calledNumber = calledNumber;
        this.calledDirectoryName = calledDirectoryName;
        this.calledGroupId = calledGroupId;
        this.connectedNumber = connectedNumber;
        this.connectedName = connectedName;
        this.basicCallType = basicCallType;
        this.time = time;
        this.startTime = startTime;
        this.answerTime = answerTime;
        this.releaseTime = releaseTime;
        this.securityClassification = securityClassification;
        this.redirectingNumber = redirectingNumber;
        this.redirectingName = redirectingName;
        this.redirectingReason = redirectingReason;
        this.callType = callType;
        this.enhanced = enhanced;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSubscriberType() {
        return subscriberType;
    }

    public void setSubscriberType(String subscriberType) {
        this.subscriberType = subscriberType;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public void setDialedNumber(String dialedNumber) {
        this.dialedNumber = dialedNumber;
    }

    public String getCalledNumber() {
        return calledNumber;
    }

    public void setCalledNumber(String calledNumber) {
        this.calledNumber = calledNumber;
    }

    public String getCalledDirectoryName() {
        return calledDirectoryName;
    }

    public void setCalledDirectoryName(String calledDirectoryName) {
        this.calledDirectoryName = calledDirectoryName;
    }

    public String getCalledGroupId() {
        return calledGroupId;
    }

    public void setCalledGroupId(String calledGroupId) {
        this.calledGroupId = calledGroupId;
    }

    public String getConnectedNumber() {
        return connectedNumber;
    }

    public void setConnectedNumber(String connectedNumber) {
        this.connectedNumber = connectedNumber;
    }

    public String getConnectedName() {
        return connectedName;
    }

    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    public String getBasicCallType() {
        return basicCallType;
    }

    public void setBasicCallType(String basicCallType) {
        this.basicCallType = basicCallType;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(Long answerTime) {
        this.answerTime = answerTime;
    }

    public Long getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(Long releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String getSecurityClassification() {
        return securityClassification;
    }

    public void setSecurityClassification(String securityClassification) {
        this.securityClassification = securityClassification;
    }

    public String getRedirectingNumber() {
        return redirectingNumber;
    }

    public void setRedirectingNumber(String redirectingNumber) {
        this.redirectingNumber = redirectingNumber;
    }

    public String getRedirectingName() {
        return redirectingName;
    }

    public void setRedirectingName(String redirectingName) {
        this.redirectingName = redirectingName;
    }

    public String getRedirectingReason() {
        return redirectingReason;
    }

    public void setRedirectingReason(String redirectingReason) {
        this.redirectingReason = redirectingReason;
    }

    public Integer getCallType() {
        return callType;
    }

    public void setCallType(Integer callType) {
        this.callType = callType;
    }

    public Boolean getEnhanced() {
        return enhanced;
    }

    public void setEnhanced(Boolean enhanced) {
        this.enhanced = enhanced;
    }

    public boolean isOutgoingCall() {
        // Exact equality, not a bit test: 0x020 (32) is outgoing, while a value such as 0x0A0
        // counts as neither outgoing nor forwarded. callType must be set before this call, because
        // the Integer is unboxed for the comparison.
        return (callType == 0x020) ? true : false;
    }

    public boolean isForwardedCall() {
        return (callType == 0x080) ? true : false;
    }

    // KEEP METHODS - put your custom methods here
    public String getDisplayPhoneNumber() {
        // Goes through formatNumber, so a null or empty phoneNumber becomes an empty string and
        // never reaches PhoneFormatter.
        return formatNumber(this.phoneNumber);
    }

    public boolean isEnhanced() {
        // Only a non-null TRUE counts as enhanced; null and FALSE both give false.
        if (enhanced != null && enhanced.booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     * Check if redirect is because of a hunt group.
     *
     * @return True if it's a hunt group redirect.
     */
    public boolean isHuntGroupRedirect() {
        // With the literal on the left, a null redirectingReason gives false; the match is exact
        // and case-sensitive.
        return "hunt-group".equals(redirectingReason);
    }

    /**
     * getDisplayName
     *
     * @return String
     */
    public String getDisplayName() {
        String displayName;
        // Both conditions are needed: a forwarded call that is not enhanced, or an enhanced call
        // of another type, still shows the stored name. Either branch may return null if that
        // field was never set.
        if (isEnhanced() && isForwardedCall()) {
            displayName = getCalledDirectoryName();
        } else {
            displayName = getName();
        }

        return displayName;
    }

    public String getDisplayNumber() {
        if (isEnhanced() && isForwardedCall()) {
            // Uses the same rule as getDisplayName, so the number shown matches the name shown:
            // the dialed number for enhanced forwarded calls, phoneNumber otherwise.
            return formatNumber(getDialedNumber());
        }

        return getDisplayPhoneNumber();
    }

    private String formatNumber(String number) {

        // TextUtils.isEmpty is true for both null and "", so the formatter only ever gets a
        // non-empty number.
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        return PhoneFormatter.formatPhoneAddress(number);
    }
    /**
     * getCallDuration
     *
     * @return calls length
     */
    public String getCallDuration() {
        // A zero in either timestamp gives an empty string instead of a duration. Both fields must
        // be non-null, because the Long values are unboxed here.
        if (answerTime == 0 || releaseTime == 0) {
            return "";
        }
        // Integer division drops the leftover milliseconds: answerTime 1000 and releaseTime 66999
        // give 65999 / 1000 = 65 seconds, shown as 01:05.
        return DateUtils.formatElapsedTime((releaseTime - answerTime) / 1000);
    }
    // KEEP METHODS END

}
