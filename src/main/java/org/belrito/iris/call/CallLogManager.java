package org.belrito.iris.call;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.core.CallLogCollection;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The call history kept in the database, with the resolved caller of each number. */
public class CallLogManager {

    private static final String TAG = "CallLogManager";
    private static CallLogManager instance;

    private final Map<String, ContactInfo> callers = new ConcurrentHashMap<>();
    private List<CallLog> callLogs;

    /** The caller resolved for a number. */
    public static class ContactInfo {
        private final String id;
        private final String name;
        private final String photoUri;
        private final String sortName;

        ContactInfo(String id, String name, String photoUri, String sortName) {
            this.id = id;
            this.name = name;
            this.photoUri = photoUri;
            this.sortName = sortName;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return name;
        }

        public String getPhotoUri() {
            return photoUri;
        }

        public String getSortName() {
            return sortName;
        }
    }

    public static synchronized CallLogManager getInstance() {
        if (instance == null) {
            instance = new CallLogManager();
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.callLogs = null;
        }
    }

    public static synchronized void reset() {
        instance = null;
    }

    private DatabaseManager db() {
        return ((IrisApp) AppUtils.getAppContext()).getDatabase();
    }

    public synchronized List<CallLog> getCallLogs() {
        if (callLogs == null) {
            callLogs = db() == null ? new ArrayList<>() : new ArrayList<>(db().getCallLogs());
        }
        return new ArrayList<>(callLogs);
    }

    public synchronized void refreshCallLogs() {
        callLogs = null;
    }

    public synchronized void recordCallLog(CallLog callLog) {
        getCallLogs();
        callLogs.add(0, callLog);
    }

    /** Fetches the call logs from the server into the database, then reloads them. */
    public void syncCallLogs() {
        try {
            XsiSessionManager session = XsiSessionManager.getInstance();
            com.belrito.android.xsilibrary.XsiClient client = session.getRequestManager(session.getCredentialsRequest());
            CallLogCollection logs = AppUtils.isEnhancedCallHistory() ? client.getEnhancedCallLogs()
                    : client.getBasicCallLogs();
            if (logs != null && db() != null) {
                db().saveCallLogs(logs.getAllLogs());
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }
        refreshCallLogs();
        CallSettingsManager.getInstance().dispatchChange(false, android.net.Uri.parse("observer:calllogs_update/write"));
    }

    public void clearCallLogCache() {
        callers.clear();
        refreshCallLogs();
    }

    public boolean isCached(String number) {
        return number != null && callers.containsKey(number);
    }

    public void cacheCallerInfo(String number, String name, String photoUri, String sortName) {
        if (number != null) {
            callers.put(number, new ContactInfo(number, name, photoUri, sortName));
        }
    }

    public ContactInfo getContactInfo(CallLog callLog) {
        String number = callLog.getDisplayNumber();
        return TextUtils.isEmpty(number) ? null : callers.get(number);
    }
}
