package com.cisco.uc;

import java.util.Date;

/**
 * An object to represent the presence state of a contact. The properties in this class are optional and relate to particular presence states.
 */
public interface Presence {

    /**
     * @return Returns the ID of the contact, this is a unique id across all contacts in a user's contact book.
     */
    String getContactId();

    /**
     * @return Returns the presence state. Refer to {@link PresenceManager} for a list of the available presence states.
     */
    int getPresenceState();

    /**
     * @return Returns the presence category. Refer to {@link PresenceManager} for a list of the available presence categories.
     */
    int getPresenceCategory();

    /**
     * The time at which the state was last changed.
     *
     * @return Returns the time at which the presence state was set.
     */
    Date getStateSetTime();

    /**
     * The expiry time of the presence state, if null, then the state does not have an expiry time (calender/calling state
     * is also a valid state).
     *
     * @return Returns the expiry time of the presence state
     */
    Date getExpiresTime();


    /**
     * most recent time when the client was active. This is will be when the client had moved to the background (app-not-active state) but still receiving notifications.
     * this time reflects only when the client was active and does not reflect for how long the state has been inactive.
     *
     * @return Returns the time at which the client will last active
     */
    Date getLastActiveTime();
}
