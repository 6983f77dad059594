/*
 * Starts and runs the native TP layer. The static block loads ciscosslmodule and then tp2, and
 * records success in LIBS_LOADED. init runs native internalInit only when loading succeeded, and
 * on success it starts a thread that runs the native eventLoop. loadCertificates passes each
 * certificate from the Android CA store to native addCertificate.
 */
package com.belrito.core;

import android.os.PowerManager;
import android.util.Log;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public final class TP {

    private native static boolean internalInit(PowerManager.WakeLock wakeLock);
    public native static void uninit();
    public native static boolean isInitialised();

    public native static boolean enableFIPS(boolean fips);
    public native static boolean isFIPSEnabled();

    private native static void eventLoop();
    private native static boolean addCertificate(byte[] certData);

    public static boolean init(PowerManager.WakeLock wakeLock) {
        // The && short-circuits, so internalInit is not called when the libraries failed to load,
        // which avoids an UnsatisfiedLinkError.
        boolean result = LIBS_LOADED && internalInit(wakeLock);

        if (result) {
            // A new event-loop thread is started on every successful call, so two successful inits
            // start two threads.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    eventLoop();
                }
            }, "TP::EventLoop").start();
        }

        return result;
    }


    // This function should be called from native code.
    @SuppressWarnings("unused")
    private static void loadCertificates()
    {
        Log.d(TAG, "Start certificate loading");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (null != keyStore) {
                // load must run before aliases or getCertificate can be used on the KeyStore.
                keyStore.load(null);

                Enumeration<String> aliases = keyStore.aliases();
                while(aliases.hasMoreElements()) {
                    X509Certificate x509cert = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
                    // getEncoded returns the certificate in DER form, and those bytes are what
                    // addCertificate receives.
                    byte[] buff = x509cert.getEncoded();
                    addCertificate(buff);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Loading certificates exception", ex);
        }
        Log.d(TAG, "Finished certificate loading");
    }


    private final static String TAG = "TP";
    private final static boolean LIBS_LOADED;

    static {
        boolean res = true;
        try {
            Log.d(TAG, "Load OpenSSL wrapper");
            System.loadLibrary("ciscosslmodule");
            Log.d(TAG, "Load TP2");
            System.loadLibrary("tp2");
        } catch (Throwable e) {
            // Catching Throwable also covers UnsatisfiedLinkError; if ciscosslmodule fails, tp2 is
            // not attempted.
            res = false;
            Log.e(TAG, "Failed to load library", e);
        }

        LIBS_LOADED = res;
    }

}
