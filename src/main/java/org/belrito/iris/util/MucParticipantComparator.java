/*
 * Sorts multi-user chat participants by name. Each participant is matched to a contact through
 * ContactsManager using its nickname. The contact's names are used when one is found, otherwise
 * the participant's own, and all are lowercased into instance fields. The primary key follows
 * AppUtils.sortByFirstName, with the other name as tie-breaker, and empty keys fall back to
 * resolveParticipantName. Exceptions inside compareParticipants are logged and the pair counts as
 * equal.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.Comparator;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.call.ContactsManager;

public class MucParticipantComparator implements Comparator {
	
    /**
     * Scratch state for a single comparison, which swap also changes. A shared instance must not
     * compare on two threads at once.
     */
    private String firstName1 = null;
    private String lastName1 = null;
    private String firstName2 = null;
    private String lastName2 = null;
    
	@Override
	public int compare(Object o1, Object o2) {
	    // These casts run outside the try in compareParticipants, so a non-MUCParticipant argument
	    // throws ClassCastException to the caller instead of returning 0.
	    MUCParticipant participant1 = (MUCParticipant) o1;
	    MUCParticipant participant2 = (MUCParticipant) o2;
	    return compareParticipants(participant1, participant2);
	}
    
    public int compareParticipants(MUCParticipant participant1, MUCParticipant participant2) {
        try {
            int sortResult = 0;
            Contact2 contact1 = null;
            Contact2 contact2 = null;

            if (participant1 != null) {
                // The nickname is the IMP id for the lookup. With no matching contact, the
                // participant's own first and last name fields are used.
                contact1 = ContactsManager.getInstance().findContactByImpId(participant1.getNickname());
                if (contact1 != null) {
                    firstName1 = contact1.getFirstname();
                    lastName1 = contact1.getLastname();
                    // Lowercasing makes compareTo ignore case; null or empty values are kept as
                    // they are.
                    if (!TextUtils.isEmpty(firstName1)) {
                        firstName1 = firstName1.toLowerCase();
                    }
                    if (!TextUtils.isEmpty(lastName1)) {
                        lastName1 = lastName1.toLowerCase();
                    }
                }
                else {
                        firstName1 = participant1.getFirstName();
                        lastName1 = participant1.getLastName();
                        if (!TextUtils.isEmpty(firstName1)) {
                            firstName1 = firstName1.toLowerCase();
                        }
                        if (!TextUtils.isEmpty(lastName1)) {
                            lastName1 = lastName1.toLowerCase();
                        }
                }
            }

            if (participant2 != null) {
                contact2 = ContactsManager.getInstance().findContactByImpId(participant2.getNickname());
                if(contact2 != null){
                    firstName2 = contact2.getFirstname();
                    lastName2 = contact2.getLastname();
                    if (!TextUtils.isEmpty(firstName2)) {
                        firstName2 = firstName2.toLowerCase();
                    }
                    if (!TextUtils.isEmpty(lastName2)) {
                        lastName2 = lastName2.toLowerCase();
                    }
                }
                else {
                    firstName2 = participant2.getFirstName();
                    lastName2 = participant2.getLastName();
                    if (!TextUtils.isEmpty(firstName2)) {
                        firstName2 = firstName2.toLowerCase();
                    }
                    if (!TextUtils.isEmpty(lastName2)) {
                        lastName2 = lastName2.toLowerCase();
                    }
                }
            }

            // In first-name mode, a non-Latin name first has its first and last exchanged. Then a
            // matched contact with a display name drops the resulting first name, so that side
            // sorts by resolveParticipantName.
            if (AppUtils.sortByFirstName) {
                if (AppUtils.isNonLatinName(firstName1,  lastName1)) {
                    swap(true);
                }
                
                // For example, a matched contact with a display name and first name "ana" ends
                // with firstName1 from AppUtils.getLowercaseName(contact1), not "ana".
                if (contact1 != null && !TextUtils.isEmpty(contact1.getDisplayName())) {
                    firstName1 = null;
                }
                
                if (AppUtils.isNonLatinName(firstName2,  lastName2)) {
                    swap(false);
                }
                
                if (contact2 != null && !TextUtils.isEmpty(contact2.getDisplayName())) {
                    firstName2 = null;
                }
                
                // Any empty key, whether blank from the start or cleared above, takes the resolved
                // name. That is the contact's lowercase name when a contact matched, else
                // AppUtils.getParticipantName.
                if (TextUtils.isEmpty(firstName1)) {
                    firstName1 = resolveParticipantName(participant1, contact1);
                }
                
                if (TextUtils.isEmpty(firstName2)) {
                    firstName2 = resolveParticipantName(participant2, contact2);
                }

                sortResult = firstName1.compareTo(firstName2);
                // Only ties look at last names, which get the same fallback when empty.
                if (sortResult == 0) {
                    if (TextUtils.isEmpty(lastName1)) {
                        lastName1 = resolveParticipantName(participant1, contact1);
                    }
                    if (TextUtils.isEmpty(lastName2)) {
                        lastName2 = resolveParticipantName(participant2, contact2);
                    }

                    sortResult = lastName1.compareTo(lastName2);
                }
            } else {
                // Last-name mode does no non-Latin swap. A display name drops the last name
                // instead, so that side sorts by the resolved name.
                if (contact1 != null && !TextUtils.isEmpty(contact1.getDisplayName())) {
                    lastName1 = null;
                }
                
                if (contact2 != null && !TextUtils.isEmpty(contact2.getDisplayName())) {
                    lastName2 = null;
                }
                
                if (TextUtils.isEmpty(lastName1)) {
                    lastName1 = resolveParticipantName(participant1, contact1);
                }
                
                if (TextUtils.isEmpty(lastName2)) {
                    lastName2 = resolveParticipantName(participant2, contact2);
                }

                sortResult = lastName1.compareTo(lastName2);
                // Ties fall through to first names, resolved the same way when empty.
                if (sortResult == 0) {
                    if (TextUtils.isEmpty(firstName1)) {
                        firstName1 = resolveParticipantName(participant1, contact1);
                    }
                    if (TextUtils.isEmpty(firstName2)) {
                        firstName2 = resolveParticipantName(participant2, contact2);
                    }

                    sortResult = firstName1.compareTo(firstName2);
                }
            }
            return sortResult;
        } catch (Exception e) {
            // The exception is logged and the pair is reported as equal.
            Logger2.logException("MucParticipantComparator", e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Uses AppUtils.getLowercaseName when a contact matched and AppUtils.getParticipantName
     * otherwise. The participant is only read when contact is null.
     */
    private String resolveParticipantName(MUCParticipant participant, Contact2 contact) {
        String participantName = contact != null ? AppUtils.getLowercaseName(contact) : AppUtils.getParticipantName(participant);
        return participantName;
    }
    

    /**
     * true exchanges side 1's first and last names, and false exchanges side 2's.
     */
    private void swap(boolean firstName) {
        if (firstName) {
            String temp = firstName1;
            firstName1 = lastName1;
            lastName1 = temp;
        } else {
            String temp = firstName2;
            firstName2 = lastName2;
            lastName2 = temp;
        }
    }
}
