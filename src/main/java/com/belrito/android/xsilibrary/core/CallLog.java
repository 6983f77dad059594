/*
 * A serializable record of one call-history entry: name, number, time, id and a numeric type code,
 * plus voicemail flags and extended call-detail fields that are set and read through plain
 * accessors. Equality and hashing use only name, id, number, time and type, and treat null and
 * empty strings alike. Natural ordering goes through compareByTime, so sorting a list of these
 * puts the newest entries first and entries without a time last. The type codes 0x20, 0x40 and
 * 0x80 drive isMissed, isReceived and isPlaced.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents an individual call log
 */
public class CallLog implements Serializable, Comparable
{
    /**
     * Fixed so that serialized instances stay readable after compatible field changes; changing it
     * makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -5367813610606410330L;
    
    private boolean isEnhanced = false;
    
    private String name;
    private String number;
    private Date time;
    /**
     * Starts at 0x20, the code isMissed checks, so an entry whose type is never set reports as
     * missed; any code other than 0x20, 0x40 or 0x80 makes all three type checks false.
     */
    private int type = 0x20;
    private int contactId = -1;
    private String id;
    private boolean read = false;
    private boolean urgent = false;
    private boolean confidential = false;
    private long vmDuration;
    private boolean privateVm;
    private String userId;
    
    private String subscriberType;
    private String dialedNumber;
    private String calledNumber;
    private String calledDirectoryName;
    private String calledGroupId;
    private String connectedNumber;
    private String connectedName;
    private String basicCallType;
    /**
     * These three times default to 0 until set; no method here relates them to the Date held in
     * time.
     */
    private long startTime;
    private long answerTime;
    private long releaseTime;
    private String securityClassification;
    private String redirectingNumber;
    private String redirectingName;
    private String redirectingReason;

    @Override
    public int compareTo(Object another)
    {
        // The unchecked cast throws ClassCastException when a non-CallLog is passed, and a null
        // argument fails inside compareByTime when it reads other.time.
        return compareByTime((CallLog)another);
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setNumber(String number)
    {
        this.number = number;
    }
    
    public void setType(int type)
    {
        this.type = type;
    }
    
    public void setTime(Date time)
    {
        this.time = time;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public void setRead(boolean read)
    {
        this.read = read;
    }
    
    public void setUrgent(boolean urgent)
    {
        this.urgent = urgent;
    }
    
    public void setConfidential(boolean confidential)
    {
        this.confidential = confidential;
    }
    
    public void setVmDuration(long vmDuration)
    {
        this.vmDuration = vmDuration;
    }
    
    public boolean isReceived()
    {
        // Exact matches on one code, so at most one of isReceived, isPlaced and isMissed is true
        // for any entry.
        return type == 0x40;
    }
    
    public boolean isPlaced()
    {
        return type == 0x80;
    }
    
    public boolean isMissed()
    {
        return type == 0x20;
    }
    
    public boolean isRead()
    {
        return read;
    }
    
    public boolean isUrgent()
    {
        return urgent;
    }
    
    public boolean isConfidential()
    {
        return confidential;
    }
    
    public boolean isPrivateVm()
    {
        return privateVm;
    }

    public void setPrivateVm(boolean privateVm)
    {
        this.privateVm = privateVm;
    }

    public String getId()
    {
        return id;
    }
    
    public int getType()
    {
        return type;
    }

    public long getVmDuration()
    {
        return vmDuration;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        else if (!(o instanceof CallLog))
            return false;
        
        // Only these five fields decide equality; read, urgent, voicemail and extended call-detail
        // fields are ignored, so two entries differing only in the read flag are equal.
        CallLog other = (CallLog)o;
        boolean matches = true;
        matches = matches && stringsMatch(name, other.name);
        matches = matches && stringsMatch(id, other.id);
        matches = matches && stringsMatch(number, other.number);
        // A null time equals only another null time; otherwise Date.equals compares the instants.
        matches = matches && (time == null ? other.time == null : time.equals(other.time));
        matches = matches && (type == other.type);
        
        return matches;
    }
    
    /**
     * True when both strings are empty (null or ""), or when s1 is non-empty and equal to s2; for
     * example (null, "") matches, while ("a", null) and (null, "a") do not.
     */
    private boolean stringsMatch(String s1, String s2)
    {
        return TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2) || 
               !TextUtils.isEmpty(s1) && s1.equals(s2);
    }

    @Override
    public int hashCode()
    {
        // Mirrors equals: empty strings and a null time add 0, so null and "" hash alike and equal
        // objects always get equal hashes; the fields are mixed in a different order than equals
        // checks them, which does not affect that guarantee.
        int result = 17;    
        result = 37 * result + (TextUtils.isEmpty(name) ? 0 : name.hashCode());
        result = 37 * result + (TextUtils.isEmpty(number) ? 0 : number.hashCode());
        result = 37 * result + (time == null ? 0 : time.hashCode());
        result = 37 * result + (TextUtils.isEmpty(id) ? 0 : id.hashCode());
        result = 37 * result + type;
        return result;
    }  
    
    public String getDisplayName()
    {
        // Returns "" rather than null when no name is set, so callers can use the result without a
        // null check.
        if (TextUtils.isEmpty(name))
            return "";
        else
            return name;
    }

    public String getNumber()
    {
        return number;
    }

    public Date getTime()
    {
        return time;
    }
    
    public String getSubscriberType()
    {
        return subscriberType;
    }

    public void setSubscriberType(String subscriberType)
    {
        this.subscriberType = subscriberType;
    }

    public String getDialedNumber()
    {
        return dialedNumber;
    }

    public void setDialedNumber(String dialedNumber)
    {
        this.dialedNumber = dialedNumber;
    }

    public String getCalledNumber()
    {
        return calledNumber;
    }

    public void setCalledNumber(String calledNumber)
    {
        this.calledNumber = calledNumber;
    }

    public String getCalledDirectoryName()
    {
        return calledDirectoryName;
    }

    public void setCalledDirectoryName(String calledDirectoryName)
    {
        this.calledDirectoryName = calledDirectoryName;
    }

    public String getCalledGroupId()
    {
        return calledGroupId;
    }

    public void setCalledGroupId(String calledGroupId)
    {
        this.calledGroupId = calledGroupId;
    }

    public String getConnectedNumber()
    {
        return connectedNumber;
    }

    public void setConnectedNumber(String connectedNumber)
    {
        this.connectedNumber = connectedNumber;
    }

    public String getConnectedName()
    {
        return connectedName;
    }

    public void setConnectedName(String connectedName)
    {
        this.connectedName = connectedName;
    }

    public String getBasicCallType()
    {
        return basicCallType;
    }

    public void setBasicCallType(String basicCallType)
    {
        this.basicCallType = basicCallType;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getAnswerTime()
    {
        return answerTime;
    }

    public void setAnswerTime(long answerTime)
    {
        this.answerTime = answerTime;
    }

    public long getReleaseTime()
    {
        return releaseTime;
    }

    public void setReleaseTime(long releaseTime)
    {
        this.releaseTime = releaseTime;
    }

    public String getSecurityClassification()
    {
        return securityClassification;
    }

    public void setSecurityClassification(String securityClassification)
    {
        this.securityClassification = securityClassification;
    }

    public String getRedirectingNumber()
    {
        return redirectingNumber;
    }

    public void setRedirectingNumber(String redirectingNumber)
    {
        this.redirectingNumber = redirectingNumber;
    }

    public String getRedirectingName()
    {
        return redirectingName;
    }

    public void setRedirectingName(String redirectingName)
    {
        this.redirectingName = redirectingName;
    }

    public String getRedirectingReason()
    {
        return redirectingReason;
    }

    public void setRedirectingReason(String redirectingReason)
    {
        this.redirectingReason = redirectingReason;
    }

    public boolean isEnhanced()
    {
        // Only stored and returned here; false until setEnhanced is called.
        return isEnhanced;
    }

    public void setEnhanced(boolean isEnhanced)
    {
        this.isEnhanced = isEnhanced;
    }

    public boolean isHuntGroup()
    {      
        // Calling equals on the literal makes a null reason return false; the match is exact and
        // case-sensitive.
        return "hunt-group".equals(redirectingReason);
    }
    
    // Compares with another call log based on time,
    // so that newer logs sort first.
    // Returns -1 if only the other log has no time.
    public int compareByTime(CallLog other)
    {        
        Date myTime = this.time;
        Date otherTime = other.time;
        // Both-null is checked first so two timeless entries compare equal rather than each
        // sorting after the other.
        if (myTime == null && otherTime == null)
            return 0;
        if (otherTime == null)
            return -1;
        if (myTime == null)
            return 1;
        // Arguments are reversed to get newest-first order: if this entry is at 10:00 and the
        // other at 11:00, the result is positive and this entry sorts after the other.
        return otherTime.compareTo(myTime);
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }
}
