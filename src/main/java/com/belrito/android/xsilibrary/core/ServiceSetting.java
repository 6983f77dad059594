/*
 * Mutable record of one service's settings, all held as strings: a reference, state, mode, target,
 * option, number, label and detail. Each field starts null and is stored without parsing or
 * validation.
 */
package com.belrito.android.xsilibrary.core;

public class ServiceSetting
{
    private String reference;
    private String state;
    private String mode;
    private String target;
    private String option;
    private String number;
    private String label;
    private String detail;
    
    public void setReference(String reference)
    {
        this.reference = reference;
    }

    /**
     * Returns the value stored by setReference; there is no getReference, so this is the way
     * callers read the reference back.
     */
    public String getServiceId()
    {
        return reference;
    }
    
    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getMode()
    {
        return mode;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getOption()
    {
        return option;
    }

    public void setOption(String option)
    {
        this.option = option;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }
}
