package com.cisco.uc.impl;

import com.cisco.uc.Contact;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native contact manager of the Webex/Spark engine (libuc_wrapper, not to be had): the signed-in
 * user and the contacts the engine's SparkEngine has met, looked up by id (or by email).
 */
@DoNotInstrument
@Implements(ContactManagerImpl.class)
public class ShadowContactManagerImpl {
    SparkEngine engine;

    @Implementation protected Contact getContactByIDNative(String contactId) { return engine.contactById(contactId); }
    @Implementation protected Contact getSelfContactNative() { return engine.self; }
}
