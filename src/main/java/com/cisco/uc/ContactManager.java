/*
 * Looks up contacts: the self contact, or one by its id.
 */
package com.cisco.uc;

public interface ContactManager {
  Contact getSelfContact();
  Contact getContactById(String id);
}
