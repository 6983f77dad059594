package com.cisco.uc.impl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Stands for the native contact object of the Webex/Spark engine (libuc_wrapper, not to be had): its fields. */
@DoNotInstrument
@Implements(ContactImpl.class)
public class ShadowContactImpl {
    String id, displayName, email;
    boolean external;

    @Implementation protected String getContactIdNative() { return id; }
    @Implementation protected String getDisplayNameNative() { return displayName; }
    @Implementation protected String getEmailNative() { return email; }
    @Implementation protected boolean getIsExternalNative() { return external; }
}
