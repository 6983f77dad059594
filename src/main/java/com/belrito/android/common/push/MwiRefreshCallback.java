/*
 * Moves push registration to MWI only, for when VoIP push is off. It compares the stored
 * registration ID with the MWI push ID, then registers, keeps or replaces the registration as
 * needed. Whether MWI is wanted depends on the presence flag and on cached call settings that
 * offer voice messaging.
 */
package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.EmergencyLocationPrefs;
import com.belrito.android.log.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class MwiRefreshCallback extends Lambda<Unit> implements Function0<Unit> {
    public static final MwiRefreshCallback INSTANCE = new MwiRefreshCallback();

    public final void execute() {
        Logger2.logDebug("CallPushRegistration",
                "refreshPushVoIPOff");
        String currentRegId = EmergencyLocationPrefs.getPushRegistrationId();
        CallController controller = CallController.getInstance();
        // Stays false unless presence is on, cached call settings exist, and those settings report
        // voice messaging. A null cache leaves it false instead of failing.
        boolean hasMWI = false;
        if (controller.getUCConfiguration().isPresenceFlag()) {
            CallController controller1 = CallController.getInstance();
            if (controller1.getCachedCallSettingsData() != null) {
                CallController controller2 = CallController.getInstance();
                hasMWI = controller2.getCachedCallSettingsData().hasVoiceMessaging();
            }
        }

        String tempPush = PushRegistration.getMwiPushId();

        // When no registration is stored, the MWI ID is registered only if MWI is wanted;
        // otherwise nothing is registered.
        if (currentRegId == null || StringsKt.isBlank(currentRegId)) {
            if (hasMWI) {
                PushRegistration.registerPush(tempPush);
            }
        } else if (Intrinsics.areEqual((Object) tempPush, (Object) currentRegId)) {
            Logger2.logDebug("CallPushRegistration",
                    "Already have an MWI active registration for this Id - no need to refresh it");
        } else {
            // A different ID is stored, for example the call push ID, which lacks the "-MWI"
            // suffix. It is deleted first, and MwiRegisterCallback then registers the MWI ID if it
            // is wanted.
            PushRegistration.deletePushRegistration(currentRegId, new MwiRegisterCallback(hasMWI));
        }
    }

    MwiRefreshCallback() {
        super(0);
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }
}
