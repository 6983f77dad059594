/*
 * Read-only contact record: id, display name, email and external flag.
 */
package com.cisco.uc;

public interface Contact {
  String getContactId();
  String getDisplayName();
  String getEmail();
  boolean getIsExternal();
}
