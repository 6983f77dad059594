package com.cisco.uc;

import com.cisco.uc.impl.SparkEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native sign-in of the Webex/Spark engine (libuc_wrapper and the identity service, not to be had):
 * the user name is always verified, any non-empty token signs in, a fast sign-in restores a session an earlier
 * sign-in stored for the same database path, and the results come back through Authenticator's own callbacks
 * (onEmailVerificationSuccessful, onSignInSuccess/Failed, the Complete handler). The engine is linked in by
 * ShadowSparkClientImpl.init.
 */
@DoNotInstrument
@Implements(Authenticator.class)
public class ShadowAuthenticator {
    SparkEngine engine;

    @Implementation protected boolean init() { return true; }
    @Implementation protected boolean uninit() { return true; }

    @Implementation
    protected boolean tryFastLogin(Authenticator.Complete handler) {
        if (engine == null) {
            return false;
        }
        engine.tryFastLogin(handler);
        return true;
    }

    @Implementation
    protected boolean verifyUserName(String username) {
        if (engine == null) {
            return false;
        }
        engine.verifyUserName(username);
        return true;
    }

    @Implementation
    protected boolean login(String token, String emailAddress) {
        if (engine == null) {
            return false;
        }
        engine.login(token, emailAddress);
        return true;
    }

    @Implementation
    protected boolean loginWithRefreshToken(String token, String emailAddress) {
        return login(token, emailAddress);
    }

    @Implementation
    protected boolean logout() {
        if (engine == null) {
            return false;
        }
        engine.logout();
        return true;
    }

    @Implementation protected boolean isLoggedIn() { return engine != null && engine.isLoggedIn(); }
}
