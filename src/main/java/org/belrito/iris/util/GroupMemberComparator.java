/*
 * Sorts group members and contacts by name, taking a GroupMember (unwrapped to its Contact2) or a
 * Contact2 on either side. Each call lowercases both contacts' first and last names into instance
 * fields. It then compares on the key chosen by AppUtils.sortByFirstName and breaks ties with the
 * other name. A contact with a display name, or with an empty key, falls back to
 * AppUtils.getLowercaseName. Any exception is logged and the pair counts as equal.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;

import java.util.Comparator;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.GroupMember;

public class GroupMemberComparator implements Comparator<Object> {

    /**
     * Scratch fields that every compare call rewrites. swap also changes the name fields, so one
     * instance must not run two comparisons on different threads at once. uri1 and uri2 only hold
     * display names for the emptiness checks below.
     */
    private String uri1 = null;
    private String uri2 = null;
    private String first1 = null;
    private String last1 = null;
    private String first2 = null;
    private String last2 = null;
    
    @Override
    public int compare(Object object1, Object object2) {
        try {
            int sortResult = 0;
            Contact2 contact1 = null;
            Contact2 contact2 = null;

            // Anything that is not a GroupMember is cast straight to Contact2, so a null argument
            // gives a null contact. Another type throws ClassCastException, which the catch below
            // turns into 0.
            if (object1 instanceof GroupMember) {
                contact1 = ((GroupMember) object1).getContact();
            }
            else {
                contact1 = (Contact2) object1;
            }
            if (object2 instanceof GroupMember) {
                contact2 = ((GroupMember) object2).getContact();
            }
            else {
                contact2 = (Contact2) object2;
            }

            first1 = null;
            last1 = null;
            if (contact1 != null) {
                first1 = contact1.getFirstname();
                last1 = contact1.getLastname();
                // Lowercasing makes the later compareTo ignore case, so "Bob" and "bob" tie. Null
                // or empty names are left as they are.
                if (!TextUtils.isEmpty(first1)) {
                    first1 = first1.toLowerCase();
                }
                if (!TextUtils.isEmpty(last1)) {
                    last1 = last1.toLowerCase();
                }
            }

            first2 = null;
            last2 = null;
            if (contact2 != null) {
                first2 = contact2.getFirstname();
                last2 = contact2.getLastname();
                if (!TextUtils.isEmpty(first2)) {
                    first2 = first2.toLowerCase();
                }
                if (!TextUtils.isEmpty(last2)) {
                    last2 = last2.toLowerCase();
                }
            }

            // When AppUtils.isNonLatinName reports true for a side, that side's first and last
            // names are exchanged, so the other field becomes its primary key. Only first-name
            // mode does this swap.
            if (AppUtils.sortByFirstName) {
                if (AppUtils.isNonLatinName(first1,  last1)) {
                    swap(true);
                }
                if (AppUtils.isNonLatinName(first2,  last2)) {
                    swap(false);
                }
                
        	// Sort by first name.
        	uri1 = (contact1 != null) ? contact1.getDisplayName() : null;
        	// A non-empty display name discards the first name, so that contact always sorts by
        	// AppUtils.getLowercaseName from the fallback below. For example, display name set and
        	// first name "ann" ends with first1 taken from getLowercaseName(contact1), not "ann".
        	if (!TextUtils.isEmpty(uri1)) {
        	    first1 = null;
        	}
        	
        	uri2 = (contact2 != null) ? contact2.getDisplayName() : null;
        	if (!TextUtils.isEmpty(uri2)) {
        	    first2 = null;
        	}
        	
        	if (TextUtils.isEmpty(first1) && contact1 != null) {
        	    first1 = AppUtils.getLowercaseName(contact1);
        	}
        	
        	if (TextUtils.isEmpty(first2) && contact2 != null) {
        	    first2 = AppUtils.getLowercaseName(contact2);
        	}
        	
        	sortResult = first1.compareTo(first2);
        	// Only ties look at last names, which get the same getLowercaseName fallback when
        	// empty.
        	if (sortResult == 0) {
        	    if (TextUtils.isEmpty(last1) && contact1 != null) {
        	        last1 = AppUtils.getLowercaseName(contact1);
        	    }
        	    if (TextUtils.isEmpty(last2) && contact2 != null) {
        	        last2 = AppUtils.getLowercaseName(contact2);
        	    }
        	    sortResult = last1.compareTo(last2);
        	}
            }
            else {
        	// Sort by last name.
        	uri1 = (contact1 != null) ? contact1.getDisplayName() : null;
        	// This branch mirrors the first-name branch with the two names' roles reversed, and it
        	// does no non-Latin swap. Here a display name discards the last name instead.
        	if (!TextUtils.isEmpty(uri1)) {
        	    last1 = null;
        	}
        	
        	uri2 = (contact2 != null) ? contact2.getDisplayName() : null;
        	if (!TextUtils.isEmpty(uri2)) {
        	    last2 = null;
        	}
        	
        	if (TextUtils.isEmpty(last1) && contact1 != null) {
        	    last1 = AppUtils.getLowercaseName(contact1);
        	}
        	
        	if (TextUtils.isEmpty(last2) && contact2 != null) {
        	    last2 = AppUtils.getLowercaseName(contact2);
        	}
        	
        	sortResult = last1.compareTo(last2);
        	if (sortResult == 0) {
        	    if (TextUtils.isEmpty(first1) && contact1 != null) {
        	        first1 = AppUtils.getLowercaseName(contact1);
        	    }
        	    if (TextUtils.isEmpty(first2) && contact2 != null) {
        	        first2 = AppUtils.getLowercaseName(contact2);
        	    }
        	    sortResult = first1.compareTo(first2);
        	}
            }
            
            return sortResult;
        } catch (Exception e) {
            // Every failure here, including a bad cast above, is logged, and 0 is returned so the
            // pair compares as equal.
            Logger2.logException("GroupMemberComparator", e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * true exchanges side 1's first and last names, and false exchanges side 2's. The flag picks
     * the side, not the field.
     */
    private void swap(boolean firstName) {
        if (firstName) {
            String temp = first1;
            first1 = last1;
            last1 = temp;
        } else {
            String temp = first2;
            first2 = last2;
            last2 = temp;
        }
    }

}
