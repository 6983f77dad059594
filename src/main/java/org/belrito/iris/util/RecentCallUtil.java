package org.belrito.iris.util;

import org.belrito.iris.call.CallLogManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.datamodel.db.CallLog;

import java.util.UUID;

/** Puts a call placed through the phone's own dialer into the call history (the server does not see it). */
public class RecentCallUtil {

    private static final int OUTGOING = 0x080;

    public static void saveRecentCall(XsiSessionManager session, String name, String number, String photo) {
        long now = System.currentTimeMillis();
        CallLog callLog = new CallLog(UUID.randomUUID().toString(), name, number, null, number, number, null, null,
                null, null, "Native", now, now, null, null, null, null, null, null, OUTGOING, false);
        CallLogManager.getInstance().recordCallLog(callLog);
    }
}
