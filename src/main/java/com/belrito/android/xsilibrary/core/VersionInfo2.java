/*
 * Parses a dotted version string into major and minor numbers and a build suffix, and keeps the
 * service groups passed in with it.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class VersionInfo2
{
    private String build;
    private int major;
    private int minor;
    private ArrayList<ServiceGroup> groups = new ArrayList<ServiceGroup>();
    
    public VersionInfo2(String version, ArrayList<ServiceGroup> groups)
    {
        // For example, "21.4.7b" gives major 21, minor 4 and build "7b", and any part after the
        // third is ignored. A non-numeric or empty major part throws NumberFormatException out of
        // the constructor.
        String[] parts = version.split("\\.");
        if (parts.length > 0)
            major = Integer.parseInt(parts[0]);
        if (parts.length > 1)
        {
            try
            {
                // A non-numeric minor, as in "21.x.3", is caught here and minor stays 0.
                minor = Integer.parseInt(parts[1]);
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        if (parts.length > 2)
            build = parts[2];
        else
            build = "";
        this.groups = groups;                    
    }
    
    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public ArrayList<ServiceGroup> getGroups()
    {
        return groups;
    }

    @Override
    public String toString()
    {
        // Rebuilds major.minor.build, so an input of "21" prints as "21.0." because build is
        // empty.
        return new StringBuffer().append(major).append('.').append(minor).append('.').append(build).toString();
    }
}
