package com.cisco.uc.impl;

import com.cisco.uc.Authenticator;
import com.cisco.uc.SearchHelper;
import com.wx.scf.PlatformUtilsCallback;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands for the native SparkClient of the Webex/Spark engine (libuc_wrapper, not to be had): init makes the
 * managers the engine would and puts them in SparkClientImpl's fields, all sharing one in-memory SparkEngine;
 * the client delegate it is handed gets the sign-in and network events.
 * (Named by className and reached by reflection, so it builds whether or not SparkClientImpl does.)
 */
@DoNotInstrument
@Implements(className = "com.cisco.uc.impl.SparkClientImpl")
public class ShadowSparkClientImpl {
    @RealObject Object client;
    SparkEngine engine;

    @Implementation
    protected boolean init(Authenticator authenticator, SparkClientContext context, PlatformUtilsCallback platformUtils) {
        engine = new SparkEngine(context == null ? null : context.dbPath);
        engine.authenticator = authenticator;
        ReflectionHelpers.setField(Shadow.extract(authenticator), "engine", engine);
        ContactManagerImpl contactManager = new ContactManagerImpl();
        ConversationManagerImpl conversationManager = new ConversationManagerImpl();
        MessagesManagerImpl messagesManager = new MessagesManagerImpl();
        ImageManagerImpl imageManager = new ImageManagerImpl();
        PresenceManagerImpl presenceManager = new PresenceManagerImpl();
        for (Object manager : new Object[] {contactManager, conversationManager, messagesManager, imageManager, presenceManager}) {
            ReflectionHelpers.setField(Shadow.extract(manager), "engine", engine);
        }
        ReflectionHelpers.setField(messagesManager, "conversationManager", conversationManager);
        ReflectionHelpers.setField(imageManager, "contactManager", contactManager);
        ReflectionHelpers.setField(imageManager, "conversationManager", conversationManager);
        ReflectionHelpers.setField(client, "authenticator", authenticator);
        ReflectionHelpers.setField(client, "contactManager", contactManager);
        ReflectionHelpers.setField(client, "conversationManager", conversationManager);
        ReflectionHelpers.setField(client, "messagesManager", messagesManager);
        ReflectionHelpers.setField(client, "imageManager", imageManager);
        ReflectionHelpers.setField(client, "presenceManager", presenceManager);
        return true;
    }

    @Implementation
    protected void setDelegateNative(@ClassName("com.cisco.uc.impl.SparkClientImpl$SparkClientDelegateImpl") Object delegate) {
        engine.clientDelegate = delegate;
    }

    @Implementation protected boolean uninit() { return true; }
    @Implementation protected boolean isLoggedIn() { return engine.isLoggedIn(); }
    @Implementation protected boolean isLoggingIn() { return engine.authenticator != null && engine.authenticator.isLoggingIn(); }
    @Implementation protected boolean isMercuryConnected() { return engine.isLoggedIn(); }
    @Implementation protected void internetAvailabilityChanged(boolean available) { engine.internetAvailabilityChanged(available); }
    @Implementation protected void processPushNotification(String data) { engine.processPushNotification(data); }

    @Implementation
    protected SearchHelper createSearchHelper() {
        SearchHelper helper = new SearchHelper();
        ReflectionHelpers.setField(Shadow.extract(helper), "engine", engine);
        return helper;
    }
}
