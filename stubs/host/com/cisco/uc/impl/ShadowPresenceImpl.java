package com.cisco.uc.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Stands for the native presence record of the Webex/Spark engine (libuc_wrapper, not to be had): its fields. */
@DoNotInstrument
@Implements(PresenceImpl.class)
public class ShadowPresenceImpl {
    @RealObject PresenceImpl presence;
    String contactId;
    int state, category;
    long lastActive, stateSet, expires;

    @Implementation protected String getContactIdNative() { return contactId; }
    @Implementation protected int getPresenceStateNative() { return state; }
    @Implementation protected int getPresenceCategoryNative() { return category; }
    @Implementation protected long getLastActiveTimeNative() { return lastActive; }
    @Implementation protected long getStateSetTimeNative() { return stateSet; }
    @Implementation protected long getExpiresTimeNative() { return expires; }
}
