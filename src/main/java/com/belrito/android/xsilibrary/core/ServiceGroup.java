/*
 * Names a group of ServiceItem entries. The constructor replaces the initial empty list with the
 * given reference, so getServices returns that same list, or null if null was passed.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class ServiceGroup
{
    private String name;
    private ArrayList<ServiceItem> services = new ArrayList<ServiceItem>();
    
    public ServiceGroup(String name, ArrayList<ServiceItem> services)
    {
        this.name = name;
        this.services = services;
    }
    
    public String getName()
    {
        return name;
    }

    public ArrayList<ServiceItem> getServices()
    {
        return services;
    }    
}
