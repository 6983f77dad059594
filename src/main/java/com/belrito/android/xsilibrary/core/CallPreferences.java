/*
 * Mutable set of per-user call preferences: a mailbox and timezone string, boolean switches such
 * as auto-answer, mute and do-not-disturb, and a list of tags. Each field has plain accessors, and
 * ContactsState reads the auto-answer switch from the instance it holds.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CallPreferences implements Cloneable
{
    /**
     * Uses Object.clone, so the copy gets its own copies of the boolean and string fields but
     * shares the same tags list object with the original. A change made through one list reference
     * shows in both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    private String mailbox;
    private String timezone;
    private boolean autoAnswer;
    private boolean muted;
    private boolean vibrate;
    private boolean notify;
    private boolean dnd;
    private boolean ringOnce;
    private boolean silent;
    private ArrayList<String> tags;
    
    public String getMailbox()
    {
        return mailbox;
    }
    
    public void setMailbox(String mailbox)
    {
        this.mailbox = mailbox;
    }
    
    public String getTimezone()
    {
        return timezone;
    }
    
    public void setTimezone(String timezone)
    {
        this.timezone = timezone;
    }
    
    public boolean isAutoAnswer()
    {
        return autoAnswer;
    }
    
    public void setAutoAnswer(boolean autoAnswer)
    {
        this.autoAnswer = autoAnswer;
    }
    
    public boolean isMuted()
    {
        return muted;
    }
    
    public void setMuted(boolean muted)
    {
        this.muted = muted;
    }
    
    public boolean isVibrate()
    {
        return vibrate;
    }
    
    public void setVibrate(boolean vibrate)
    {
        this.vibrate = vibrate;
    }
    
    public boolean isNotify()
    {
        return notify;
    }
    
    public void setNotify(boolean notify)
    {
        this.notify = notify;
    }
    
    public boolean isDnd()
    {
        return dnd;
    }
    
    public void setDnd(boolean dnd)
    {
        this.dnd = dnd;
    }

    public boolean isRingOnce()
    {
        return ringOnce;
    }
    
    public void setRingOnce(boolean ringOnce)
    {
        this.ringOnce = ringOnce;
    }
    
    public boolean isSilent()
    {
        return silent;
    }
    
    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    /**
     * Stores the list reference as given, so later changes the caller makes to that list are
     * visible here and in any clone.
     */
    public void setTags(ArrayList<String> tags)
    {
        this.tags = tags;
    }
}
