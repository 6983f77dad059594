/*
 * Wraps a list of names. The list is null until setNames runs, and getNames returns that same
 * reference.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class NameList
{
    private ArrayList<String> names;

    public ArrayList<String> getNames()
    {
        return names;
    }

    public void setNames(ArrayList<String> names)
    {
        this.names = names;
    }
}
