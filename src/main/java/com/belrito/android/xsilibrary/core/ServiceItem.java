/*
 * Pairs a service name with a list of option strings, both set by the constructor; only the name
 * can be read through this class.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class ServiceItem
{
    private String name;
    private ArrayList<String> options;

    public ServiceItem(String name, ArrayList<String> options)
    {
        this.name = name;
        this.options = options;
    }
    
    public String getName()
    {
        return name;
    }    
}
