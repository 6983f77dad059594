package com.belrito.android.xsilibrary.directory;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Data class to contain a single phone entry.
 * 
 */
public class PhoneEntry implements Serializable
{
  private static final long serialVersionUID = -9126377398302143364L;

  private String number = "";

  @SuppressWarnings("unused")
  private int type = -1;

  @SuppressWarnings("unused")
  private String label = "";

  public String getNumber()
  {
    return this.number;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;

    if (!(o instanceof PhoneEntry)) return false;

    PhoneEntry other = (PhoneEntry) o;

    // Only the number decides equality; type and label are ignored.
    return sameText(number, other.number);
  }

  /**
   * Compare the two strings. If both are empty, return true. If not, then compare values.
   * 
   * @param first
   * @param second
   * @return true if both are empty or equal
   */
  private boolean sameText(String first, String second)
  {
    if (TextUtils.isEmpty(first) && TextUtils.isEmpty(second)) return true;

    return (!TextUtils.isEmpty(first) && first.equals(second));
  }

  @Override
  public int hashCode()
  {
    // Relies on number never being null. It starts as "" and nothing here changes it.
    return 2409 + number.hashCode();
  }

}
