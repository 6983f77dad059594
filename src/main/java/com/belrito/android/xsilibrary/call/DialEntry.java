/*
 * Holds one dial entry's values, set only through the constructor, and chooses a display name that
 * falls back to the address.
 */
package com.belrito.android.xsilibrary.call;

import android.text.TextUtils;

/**
 * Holds the data of a single dial entry.
 */
public class DialEntry
{

  private String uri;
  private String label;
  private String name;
  private String address;
  private String note;
  private boolean enabled;

  public DialEntry(String uri, String label, String name, String address, String note, boolean enabled)
  {
    this.uri = uri;
    this.label = label;
    this.name = name;
    this.address = address;
    this.enabled = enabled;
    this.note = note;
  }

  public String getUri()
  {
    return uri;
  }

  public String getDisplayName()
  {
    // TextUtils.isEmpty treats null and "" alike, so a missing name yields getAddress(), which may
    // itself be null.
    if (!TextUtils.isEmpty(name))
      return name;
    else
      return getAddress();
  }

  public String getAddress()
  {
    return address;
  }

  public String getNote()
  {
    return note;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

}
