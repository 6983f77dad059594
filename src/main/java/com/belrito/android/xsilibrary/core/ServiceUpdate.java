/*
 * Collects the values for a service change: number, label and target strings plus enabled,
 * forwarding and notify flags, all of which can only be set through this class.
 */
package com.belrito.android.xsilibrary.core;

public class ServiceUpdate implements Cloneable
{
    private String number;
    private boolean enabled;
    private boolean forwarding;
    private boolean notify;
    private String label;
    private String target;
    
    public void setNumber(String number)
    {
        this.number = number;
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public void setForwarding(boolean forwarding)
    {
        this.forwarding = forwarding;
    }
    
    public void setNotify(boolean notify)
    {
        this.notify = notify;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
    
    public void setTarget(String target)
    {
        this.target = target;
    }

    /**
     * Object.clone gives a field-by-field copy. Since every field is a string or boolean, the copy
     * can be changed through its setters without affecting the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
