package com.belrito.android.common.calls.controller;

import android.content.Context;

import com.belrito.android.log.Logger2;
import com.belrito.voipclient.VoIPFactory;

/**
 * Helper class to initialize the VoIP environment.
 *
 */
public class CallingModule {

    private static final String TAG = Logger2.buildCcTag(CallingModule.class);

    /**
     * Initializes the VoIP environment and CallController.
     *
     * @param context The activity context for the AudioManager
     * @param callbacks The {@link ICallCallbacks} interface implemented in the Activity that uses the CallController.
     * @return The ICallController interface, or null if initialization failed.
     */
    public static ICallController init(Context context, final ICallCallbacks callbacks) {
        ICallController callController = null;
        // Any exception from either step is logged and swallowed, so callers must treat a null
        // return as failure.
        try {
            // The environment is set up first; if it throws, CallController.init is never reached
            // and null is returned.
            VoIPFactory.initEnvironment(context);
            callController = CallController.init(context, callbacks);
        } catch (Exception e) {
            Logger2.logException(TAG, "Failed to init VoIP environment", e);
        }
        return callController;
    }

    /**
     * Initializes the ILiveMeetingCallController and prepares the VoIP environment.
     *
     * @param context The activity context for the AudioManager
     * @param callbacks The {@link ICallCallbacks} interface implemented in the Activity that uses the ILiveMeetingCallController.
     * @return The ILiveMeetingCallController interface, or null if initialization failed.
     */
    public static ILiveMeetingCallController initLiveMeeting(Context context, final ICallCallbacks callbacks) {
        ILiveMeetingCallController liveMeetingCallController = null;
        try {
            VoIPFactory.initEnvironment(context);
            // The same CallController.init is used here, so its result must implement
            // ILiveMeetingCallController as well as ICallController.
            liveMeetingCallController = CallController.init(context, callbacks);
        } catch (Exception e) {
            Logger2.logException(TAG, "Failed to init VoIP environment", e);
        }
        return liveMeetingCallController;
    }


}
