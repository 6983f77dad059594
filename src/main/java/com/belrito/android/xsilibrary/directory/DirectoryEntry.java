package com.belrito.android.xsilibrary.directory;

import android.text.TextUtils;

import com.belrito.android.log.PhoneFormatter;
import com.belrito.android.xsilibrary.core.DirectoryType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data class to contain a single directory entry.
 */
public class DirectoryEntry implements Serializable, Cloneable, Comparable
{

  private static final long serialVersionUID = 5920747593737545025L;

  // directory information
  private String yahooId;
  private String number;
  private String extension;

  /**
   * Room and bridge ids are stored as given, with no normalization.
   */
  public String getRoomId()
  {
    return roomId;
  }

  public void setRoomId(String roomId)
  {
    this.roomId = roomId;
  }

  public String getBridgeId()
  {
    return bridgeId;
  }

  public void setBridgeId(String bridgeId)
  {
    this.bridgeId = bridgeId;
  }

  private String mobile;
  private String displayName;
  private String firstName;
  private String lastName;
  private String personalNumber;
  private String impId;
  private String id;
  private String emailAddress;
  private String bridgeId;
  private String roomId;
  private int type;
  /**
   * Never null by default. getPhoneNumber reads it for local entries.
   */
  private PhoneEntry localNumber = new PhoneEntry();
  private ArrayList<Object> emailAddressList;
  private String pager;
  private String ciDetailEmail;
  private String ciDetailId;
  private String photoUri;

  private String addressLine1;
  private String addressLine2;
  private String city;
  private String state;
  private String zip;
  private String country;
  private String title;
  private String hgFirstName;
  private String hgLastName;
  private String groupId;
  private String department;
  private String location;
  private DirectoryType directoryType;

  /**
   * Orders entries by display name.
   * 
   * @param another
   * @return comparison result
   */
  public int compareTo(Object another)
  {
    // Casts without a check. Anything but a DirectoryEntry throws ClassCastException, and null
    // throws NullPointerException.
    return compareDisplayName((DirectoryEntry) another);
  }

  public PhoneEntry getLocalNumber()
  {
    return localNumber;
  }

  public String getNumber()
  {
    return number;
  }

  public String getExtension()
  {
    return extension;
  }

  public String getMobile()
  {
    return mobile;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getPersonalNumber()
  {
    return personalNumber;
  }

  public void setPersonalNumber(String value)
  {
    this.personalNumber = value;
  }

  /**
   * A local entry always returns its local number, unformatted even when formatted is true.
   * Otherwise the first non-empty of number, extension and mobile is used, and "" if all are
   * empty.
   */
  public String getPhoneNumber(boolean formatted)
  {
    if (isLocal())
    {
      return localNumber.getNumber();
    }
    else if (!TextUtils.isEmpty(number))
    {
      return (formatted ? PhoneFormatter.formatPhoneAddress(this.number) : this.number);
    }
    else if (!TextUtils.isEmpty(extension))
    {
      return (formatted ? PhoneFormatter.formatPhoneAddress(this.extension) : this.extension);
    }
    else if (!TextUtils.isEmpty(mobile))
    {
      return (formatted ? PhoneFormatter.formatPhoneAddress(this.mobile) : this.mobile);
    }
    else
    {
      return "";
    }
  }

  public String getFormattedNumber()
  {
    return getPhoneNumber(true);
  }

  public String getFirstName()
  {
    return firstName;
  }

  public String getLastName()
  {
    return lastName;
  }


  public void setFirstName(String value)
  {
    firstName = value;
  }

  public void setLastName(String value)
  {
    lastName = value;
  }

  public void setDisplayName(String value)
  {
    displayName = value;
  }

  public void setNumber(String value)
  {
    number = value;
  }

  public void setExtension(String value)
  {
    extension = value;
  }

  public void setMobile(String value)
  {
    mobile = value;
  }

  public String getImpId()
  {
    return impId;
  }

  public void setImpId(String value)
  {
    impId = value;
  }

  public String getEmailAddress()
  {
    return emailAddress;
  }

  public void setEmailAddress(String value)
  {
    emailAddress = value;
  }

  // type 2 marks a local entry
  public boolean isLocal()
  {
    // Any other type, including the default 0, counts as non-local.
    return type == 2;
  }

  public void setType(int value)
  {
    type = value;
  }

  /**
   * @return the id
   */
  public String getId()
  {
    return id;
  }

  /**
   * @param id the id to set
   */
  public void setId(String id)
  {
    this.id = id;
  }

  /**
   * @return the addressLine1
   */
  public String getAddressLine1()
  {
    return addressLine1;
  }

  /**
   * @param addressLine1 the addressLine1 to set
   */
  public void setAddressLine1(String addressLine1)
  {
    this.addressLine1 = addressLine1;
  }

  /**
   * @return the addressLine2
   */
  public String getAddressLine2()
  {
    return addressLine2;
  }

  /**
   * @param addressLine2 the addressLine2 to set
   */
  public void setAddressLine2(String addressLine2)
  {
    this.addressLine2 = addressLine2;
  }

  /**
   * @return the city
   */
  public String getCity()
  {
    return city;
  }

  /**
   * @param city the city to set
   */
  public void setCity(String city)
  {
    this.city = city;
  }

  /**
   * @return the state
   */
  public String getState()
  {
    return state;
  }

  /**
   * @param state the state to set
   */
  public void setState(String state)
  {
    this.state = state;
  }

  /**
   * @return the zip
   */
  public String getZip()
  {
    return zip;
  }

  /**
   * @param zip the zip to set
   */
  public void setZip(String zip)
  {
    this.zip = zip;
  }

  /**
   * @return the country
   */
  public String getCountry()
  {
    return country;
  }

  /**
   * @param country the country to set
   */
  public void setCountry(String country)
  {
    this.country = country;
  }

  /**
   * @return the title
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * @param title the title to set
   */
  public void setTitle(String title)
  {
    this.title = title;
  }

  /**
   * Returns the hg first name.
   * 
   * @return the hgFirstName
   */
  public String getHgFirstName()
  {
    return hgFirstName;
  }

  /**
   * Sets the hg first name.
   * 
   * @param hgFirstName
   */
  public void setHgFirstName(String hgFirstName)
  {
    this.hgFirstName = hgFirstName;
  }

  /**
   * Returns the hg last name.
   * 
   * @return the hgLastName
   */
  public String getHgLastName()
  {
    return hgLastName;
  }

  /**
   * Sets the hg last name.
   * 
   * @param hgLastName
   */
  public void setHgLastName(String hgLastName)
  {
    this.hgLastName = hgLastName;
  }

  /**
   * Return the group Id.
   * 
   * @return the groupId
   */
  public String getGroupId()
  {
    return groupId;
  }

  /**
   * Set the group id.
   * 
   * @param groupId the groupId to set
   */
  public void setGroupId(String groupId)
  {
    this.groupId = groupId;
  }

  /**
   * return the department.
   * 
   * @return the department
   */
  public String getDepartment()
  {
    return department;
  }

  /**
   * Set the department.
   * 
   * @param department the department to set
   */
  public void setDepartment(String department)
  {
    this.department = department;
  }

  /**
   * @return the location
   */
  public String getLocation()
  {
    return location;
  }

  /**
   * @param location the location to set
   */
  public void setLocation(String location)
  {
    this.location = location;
  }

  /**
   * @param yahooId the yahooId to set
   */
  public void setYahooId(String yahooId)
  {
    this.yahooId = yahooId;
  }

  /**
   * return the pager.
   * 
   * @return the pager
   */
  public String getPager()
  {
    return pager;
  }

  /**
   * Set the pager number.
   * 
   * @param pager the pager to set
   */
  public void setPager(String pager)
  {
    this.pager = pager;
  }

  public String getPhotoUri()
  {
    return photoUri;
  }

  public void setPhotoUri(final String uri)
  {
    this.photoUri = uri;
  }

  public String getCiDetailId()
  {
    return ciDetailId;
  }

  public void setCiDetailId(final String ciDetailId)
  {
    this.ciDetailId = ciDetailId;
  }

  public String getCiDetailEmail()
  {
    return ciDetailEmail;
  }

  public void setCiDetailEmail(final String ciDetailEmail)
  {
    this.ciDetailEmail = ciDetailEmail;
  }

  /**
   * Indicates which provider the directory is from.
   * 
   * @param type
   */
  public void setDirectoryType(DirectoryType type)
  {
    directoryType = type;
  }

  /**
   * Returns the directory type.
   * 
   * @return enum directoryType
   */
  public DirectoryType getDirectoryType()
  {
    return directoryType;
  }

  /**
   * Only display name, extension, id, IM id, number and mobile decide equality. Names, email,
   * address, type and directory type are ignored. Null and empty count as equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;

    // Check for type
    if (!(o instanceof DirectoryEntry)) return false;

    DirectoryEntry other = (DirectoryEntry) o;

    return sameText(displayName, other.displayName) &&
        sameText(extension, other.extension) &&
        sameText(id, other.id) &&
        sameText(impId, other.impId) &&
        sameText(number, other.number) &&
        sameText(mobile, other.mobile);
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
    // Hashes the same six fields as equals. Empty or null fields are skipped so null and "" hash
    // alike. For example, only displayName "A" gives 71*31 + 65 = 2266.
    int result = 71;

    result = combineHash(result, displayName);
    result = combineHash(result, extension);
    result = combineHash(result, mobile);
    result = combineHash(result, id);
    result = combineHash(result, impId);
    result = combineHash(result, number);
    
    return result;
  }

  /**
   * Adds the hash of the item to the running hash code; null or empty items are skipped.
   * 
   * @param hashCode
   * @param item
   * @return combined hash code
   */
  private int combineHash(int hashCode, String item)
  {
    if (TextUtils.isEmpty(item)) return hashCode;

    return (hashCode * 31 + item.hashCode());
  }

  /**
   * Null names sort as empty, so they come first. The comparison uses char values and is
   * case-sensitive, so "b" sorts after "Z". Entries that compare as 0 here can still be unequal.
   */
  public int compareDisplayName(DirectoryEntry another)
  {
    String name = this.displayName;
    if (name == null) name = "";

    String otherName = another.displayName;
    if (otherName == null) otherName = "";

    return name.compareTo(otherName);
  }

  /**
   * Shallow copy: localNumber and emailAddressList are shared with the original.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
