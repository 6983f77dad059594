/*
 * Keeps a table of per-account call features (call forwarding, do not disturb, call logs, anywhere
 * and mobility) and fetches their server values on background tasks. It then turns the loaded
 * values and user preferences into the call-through, call-back, native and VoIP outgoing modes.
 * initFeatures must run before anything else, since the table starts empty. startFeatureUpdate and
 * refreshFeature run FeatureUpdateTask, whose state compare-and-set keeps two loads of one feature
 * from overlapping. About a second after a successful fetch, the task marks the feature loaded,
 * stores mobility or anywhere data in CallSettings, recomputes the modes through refreshIfNeeded
 * and updateCallOptions, and tells observers through observer: URIs or a local broadcast. A lazily
 * created singleton holds the table, flags and VoIP default thread for all callers, and also runs
 * the sign-out flow, which can offer to turn server settings back on first.
 */
package org.belrito.iris.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.push.PushCallSettingsSync;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.CallLogCollection;
import com.belrito.android.xsilibrary.core.CallPreferences;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.belrito.android.xsilibrary.core.IdentityData;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.voicemanagercloud.app.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.image.AsyncOperation;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Extends ContentObservable so that registered observers get dispatchChange calls tagged with an
 * observer: URI, whose path tells which feature or step finished.
 */
public class CallSettingsManager extends ContentObservable {
    private static final String TAG = "CallSettingsManager";

    /**
     * Feature ids key the features table and are passed to the account's support check; forwarding
     * and do-not-disturb ids also go straight to getForwardRule as the rule to fetch.
     */
    public static final int DND_FEATURE = 200;
    public static final int CALL_FWD_ALWAYS_FEATURE = 201;
    public static final int CALL_FWD_NO_ANSWER_FEATURE = 202;
    public static final int CALL_FWD_BUSY_FEATURE = 203;
    public static final int CALL_FWD_REACHABLE_FEATURE = 204;
    public static final int REMOTE_OFFICE_FEATURE = 205;
    public static final int BASIC_CALL_LOGS_FEATURE = 217;
    public static final int ENHANCED_CALL_LOGS_FEATURE = 218;
    public static final int ANYWHERE_FEATURE = 207;
    public static final int MOBILITY_FEATURE = 208;

    /**
     * Holds one feature's fetched value and load state. The state is an AtomicLong so background
     * tasks can claim a load with compare-and-set, while enabled, value and retrieved are plain
     * fields written by whichever thread runs the task step.
     */
    public static class Feature<T> {
        private int featureId;
        private String featureName;
        /**
         * Moves between STATE_NOT_LOADED, STATE_LOADING and STATE_FULLY_LOADED; updateFeatureValue
         * can also set it directly to whatever value its caller passes.
         */
        private AtomicLong state = new AtomicLong(0L);
        private boolean enabled = false;
        private T value = null;
        /**
         * Set by the matches helpers when a value is fetched: true when the loaded setting points
         * at this device's number, while forwarding and do-not-disturb fetches store false.
         */
        private boolean retrieved = false;
        /**
         * Starts as periodic checking; initFeatures switches the call log and call forwarding
         * features to REQUEST_TYPE_ONCE.
         */
        private int requestType = REQUEST_TYPE_CHECK_PERIODICALLY;
        /**
         * Carries the caller label set by CallForwardDndOperation; FeatureUpdateTask copies it
         * when it starts and sends it as the source extra of the do-not-disturb broadcast.
         */
        private String tag;

        public Feature(int featureId, String featureName) {
            this.featureId = featureId;
            this.featureName = featureName;
        }

        public int getFeatureId() {
            return featureId;
        }

        public AtomicLong getState() {
            return state;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setRetrieved(boolean retrieved) {
            this.retrieved = retrieved;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public boolean isLoaded() {
            return state.get() == STATE_FULLY_LOADED;
        }

        /**
         * Succeeds for one caller only when the feature is unloaded. For example, two tasks racing
         * on a state of 0 see one of them set it to 1 while the other gets false.
         */
        public boolean tryStartLoading() {
            return state.compareAndSet(STATE_NOT_LOADED, STATE_LOADING);
        }

        /**
         * Lets a fully loaded feature be fetched again; a feature already at STATE_LOADING rejects
         * both this and tryStartLoading, which makes the task cancel itself.
         */
        public boolean tryStartUpdate() {
            return state.compareAndSet(STATE_FULLY_LOADED, STATE_LOADING);
        }

        public void setRequestType(int requestType) {
            this.requestType = requestType;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        /**
         * Drops the value and match flag as well as the state, so getFeatureValue returns null
         * until the next successful fetch; the enabled flag and tag are kept.
         */
        public void reset() {
            state.set(STATE_NOT_LOADED);
            retrieved = false;
            value = null;
        }
    }

    /**
     * Load states kept in Feature.state: 0 unloaded, 1 claimed by a fetch, 2 loaded. Within
     * FeatureUpdateTask only the delayed success step moves a feature to 2.
     */
    private static final long STATE_NOT_LOADED = 0L;
    private static final long STATE_LOADING = 1L;
    private static final long STATE_FULLY_LOADED = 2L;

    /**
     * Request kinds stored per feature in Feature.requestType; initFeatures gives call logs and
     * call forwarding REQUEST_TYPE_ONCE and leaves the others at the periodic default.
     */
    private static final int REQUEST_TYPE_ONCE = 2;
    private static final int REQUEST_TYPE_CHECK_PERIODICALLY = 1;

    /**
     * Outgoing call modes written through AppUtils.setOutgoingCallOption2; -1 means no mode could
     * be chosen from the enabled flags.
     */
    private static final int OUTGOING_CALL_NONE = -1;
    private static final int OUTGOING_CALL_THROUGH = 0;
    private static final int OUTGOING_CALL_BACK = 1;
    private static final int OUTGOING_CALL_NATIVE = 2;
    private static final int OUTGOING_CALL_VOIP = 3;

    /**
     * Results of the last updateCallOptions run. Each starts false there, is set from matching
     * server data, and is kept only if the matching user preference is on; nativeEnabled comes
     * from the preference alone.
     */
    private boolean nativeEnabled;
    private boolean callbackEnabled;
    private boolean callthroughEnabled;
    /**
     * Created on the first getInstance call; the synchronized getter stops two threads from
     * creating separate instances.
     */
    private static CallSettingsManager instance;
    /**
     * Counts in-flight fetches of mobility, anywhere and remote office. It is raised before a task
     * checks its state and lowered on cancel, on failure, or in the delayed success step.
     */
    private AtomicInteger callInfoRequests = new AtomicInteger();
    /**
     * Kept so updateCallOptions reuses a running thread instead of starting a second one, and
     * replaces it once it has finished.
     */
    private VoipDefaultThread voipThread;

    private CallSettingsManager() {
    }

    public synchronized static CallSettingsManager getInstance() {
        if (instance == null)
            instance = new CallSettingsManager();
        return instance;
    }

    /**
     * Maps feature id to Feature. It stays empty until initFeatures runs, so before that
     * getFeature returns null and the update methods do nothing.
     */
    private SparseArray<Feature> features = new SparseArray<>();

    /**
     * Removes every Feature along with its state and value; a later initFeatures builds fresh,
     * unloaded ones.
     */
    public void clearFeatures() {
        if (features != null)
            features.clear();
    }

    /**
     * Asks the current account info. With no account info yet it reports every feature as
     * supported, so initFeatures run before sign-in enables all of them.
     */
    public boolean isFeatureSupported(int featureId) {
        CallSettingsData accountInfo = XsiSessionManager.getInstance().getAccountInfo();
        if (accountInfo != null)
            return accountInfo.isFeatureSupported(featureId);
        return true;
    }

    /**
     * Stores a value obtained outside FeatureUpdateTask. The given state is set even when value is
     * null, and a null value keeps the old one. For mobility and anywhere the retrieved flag is
     * recomputed against the device id, with the anywhere lock check applied only below server
     * version 20. Unknown ids are ignored.
     */
    public <T> void updateFeatureValue(int featureId, T value, long state) {
        Feature feature = features.get(featureId);
        if (feature != null) {
            feature.getState().set(state);
            if (value != null) {
                feature.setValue(value);
                if (featureId == MOBILITY_FEATURE)
                    feature.setRetrieved(matchesMobility((CallPreferences) value, XsiSessionManager.getInstance().getDeviceId()));
                else if (featureId == ANYWHERE_FEATURE)
                    feature.setRetrieved(matchesAnywhere((ContactList) value, XsiSessionManager.getInstance().getDeviceId(),
                            !XsiSessionManager.getInstance().isVersionAtLeast20()));

            }
        }
    }

    /**
     * Re-applies the call log enable flags once account info exists, combining the app's basic or
     * enhanced history setting with server support; other features keep the enabled value set by
     * initFeatures.
     */
    public void refreshFeatureStates() {
        CallSettingsData accountInfo = XsiSessionManager.getInstance().getAccountInfo();
        if (accountInfo == null)
            return;
        Feature feature = features.get(BASIC_CALL_LOGS_FEATURE);
        if (feature != null) {
            feature.setEnabled(AppUtils.isBasicCallHistory() && accountInfo.isFeatureSupported(CallSettingsManager.BASIC_CALL_LOGS_FEATURE));
        }
        feature = features.get(ENHANCED_CALL_LOGS_FEATURE);
        if (feature != null) {
            feature.setEnabled(AppUtils.isEnhancedCallHistory() && accountInfo
                    .isFeatureSupported(ENHANCED_CALL_LOGS_FEATURE));
        }
    }

    /**
     * Replaces every table entry with a new unloaded Feature, so calling it again discards loaded
     * values and states. Each enabled flag comes from isFeatureSupported at the moment of the
     * call.
     */
    public void initFeatures() {
        Feature<CallLogCollection> basicLogsFeature = new Feature<>(BASIC_CALL_LOGS_FEATURE, "Basic Call Logs");
        basicLogsFeature.setRequestType(REQUEST_TYPE_ONCE);
        basicLogsFeature.setEnabled(isFeatureSupported(BASIC_CALL_LOGS_FEATURE));
        features.put(BASIC_CALL_LOGS_FEATURE, basicLogsFeature);

        Feature<CallLogCollection> enhancedLogsFeature
                = new Feature<>(ENHANCED_CALL_LOGS_FEATURE, "Enhanced Call Logs");
        enhancedLogsFeature.setRequestType(REQUEST_TYPE_ONCE);
        enhancedLogsFeature.setEnabled(isFeatureSupported(ENHANCED_CALL_LOGS_FEATURE));
        features.put(ENHANCED_CALL_LOGS_FEATURE, enhancedLogsFeature);

        Feature<ContactList> anywhereFeature = new Feature<>(ANYWHERE_FEATURE, "BroadWorks Anywhere");
        anywhereFeature.setEnabled(isFeatureSupported(ANYWHERE_FEATURE));
        features.put(ANYWHERE_FEATURE, anywhereFeature);

        Feature<CallPreferences> mobilityFeature = new Feature<>(MOBILITY_FEATURE, "BroadWorks Mobility");
        mobilityFeature.setEnabled(isFeatureSupported(MOBILITY_FEATURE));
        features.put(MOBILITY_FEATURE, mobilityFeature);

        Feature<RemoteOfficeData> callFwdAllwaysFeature = new Feature<>(CALL_FWD_ALWAYS_FEATURE, "Call forward always");
        callFwdAllwaysFeature.setRequestType(REQUEST_TYPE_ONCE);
        callFwdAllwaysFeature.setEnabled(isFeatureSupported(CALL_FWD_ALWAYS_FEATURE));
        features.put(CALL_FWD_ALWAYS_FEATURE, callFwdAllwaysFeature);

        Feature<RemoteOfficeData> callFwdBusyFeature = new Feature<>(CALL_FWD_BUSY_FEATURE, "Call forward busy");
        callFwdBusyFeature.setRequestType(REQUEST_TYPE_ONCE);
        callFwdBusyFeature.setEnabled(isFeatureSupported(CALL_FWD_BUSY_FEATURE));
        features.put(CALL_FWD_BUSY_FEATURE, callFwdBusyFeature);

        Feature<RemoteOfficeData> callFwdNoAnswerFeature = new Feature<>(CALL_FWD_NO_ANSWER_FEATURE, "Call forward no answer");
        callFwdNoAnswerFeature.setRequestType(REQUEST_TYPE_ONCE);
        callFwdNoAnswerFeature.setEnabled(isFeatureSupported(CALL_FWD_NO_ANSWER_FEATURE));
        features.put(CALL_FWD_NO_ANSWER_FEATURE, callFwdNoAnswerFeature);

        Feature<RemoteOfficeData> callFwdReachableFeature = new Feature<>(CALL_FWD_REACHABLE_FEATURE, "Call forward when unreachable");
        callFwdReachableFeature.setRequestType(REQUEST_TYPE_ONCE);
        callFwdReachableFeature.setEnabled(isFeatureSupported(CALL_FWD_REACHABLE_FEATURE));
        features.put(CALL_FWD_REACHABLE_FEATURE, callFwdReachableFeature);

        Feature<RemoteOfficeData> dndFeature = new Feature<>(DND_FEATURE, "Do not disturb");
        dndFeature.setEnabled(isFeatureSupported(DND_FEATURE));
        features.put(DND_FEATURE, dndFeature);
    }

   public Feature<?> getFeature(int featureId) {
        return features != null ? features.get(featureId) : null;
   }

   /**
    * Picks the Feature type argument by id and runs a new FeatureUpdateTask; a null feature or an
    * id not listed here starts nothing. Whether a fetch really happens is decided inside the task
    * by the state compare-and-set.
    */
   public void startFeatureUpdate(Feature<?> feature) {
       if (feature != null) {
           if (feature.getFeatureId() == ANYWHERE_FEATURE) {
               FeatureUpdateTask<ContactList> featureUpdate = new FeatureUpdateTask<ContactList>();
               featureUpdate.execute((Feature<ContactList>) feature);
           }
           else if (feature.getFeatureId() == MOBILITY_FEATURE) {
               FeatureUpdateTask<CallPreferences> featureUpdate = new FeatureUpdateTask<CallPreferences>();
               featureUpdate.execute((Feature<CallPreferences>) feature);
           }
           else if (feature.getFeatureId() == REMOTE_OFFICE_FEATURE) {
               FeatureUpdateTask<RemoteOfficeData> featureUpdate = new FeatureUpdateTask<RemoteOfficeData>();
               featureUpdate.execute((Feature<RemoteOfficeData>) feature);
           }
           else if (feature.getFeatureId() == BASIC_CALL_LOGS_FEATURE || feature.getFeatureId() == ENHANCED_CALL_LOGS_FEATURE) {
               FeatureUpdateTask<CallLogCollection> fetureUpdate = new FeatureUpdateTask<CallLogCollection>();
               fetureUpdate.execute((Feature<CallLogCollection>) feature);
           }
           else if (feature.getFeatureId() == CALL_FWD_ALWAYS_FEATURE || feature.getFeatureId() == CALL_FWD_BUSY_FEATURE
                   || feature.getFeatureId() == CALL_FWD_NO_ANSWER_FEATURE || feature.getFeatureId() == CALL_FWD_REACHABLE_FEATURE) {
               FeatureUpdateTask<RemoteOfficeData> featureUpdate = new FeatureUpdateTask<RemoteOfficeData>();
               featureUpdate.execute((Feature<RemoteOfficeData>) feature);
           }
           else {
               if (feature.getFeatureId() == DND_FEATURE) {
                   FeatureUpdateTask<RemoteOfficeData> fetureUpdate = new FeatureUpdateTask<RemoteOfficeData>();
                   fetureUpdate.execute((Feature<RemoteOfficeData>) feature);
               }
           }
       }
    }

    /**
     * Starts a fetch only when the feature is not fully loaded. A feature that is still loading is
     * handed to a task that cancels itself, and CallForwardDndOperation resets a feature first so
     * this fetches it again.
     */
    public void refreshFeature(Feature<?> feature) {
       if (feature != null && !feature.isLoaded()) startFeatureUpdate(feature);
    }

    /**
     * Matches when auto answer is on, the timezone field reads Both or Mobile in any case, and the
     * mailbox equals phoneNumber under PhoneNumberUtils.compare; a null or empty phoneNumber never
     * matches.
     */
    public static boolean matchesMobility(CallPreferences callPrefs, String phoneNumber) {
        return (callPrefs.isAutoAnswer()
                && (callPrefs.getTimezone().equalsIgnoreCase("Both") || callPrefs.getTimezone().equalsIgnoreCase("Mobile"))
                && phoneNumber != null && phoneNumber.length() > 0
                && PhoneNumberUtils.compare(phoneNumber, callPrefs.getMailbox()));
    }

    /**
     * Matches an enabled remote office rule whose number equals phoneNumber under
     * PhoneNumberUtils.compare; a null or empty phoneNumber gives false.
     */
    public static boolean matchesRemoteOffice(RemoteOfficeData remoteOfficeData,
                                                    String phoneNumber) {
        return remoteOfficeData.isEnabled() && phoneNumber != null
                && phoneNumber.length() > 0
                && PhoneNumberUtils.compare(phoneNumber, remoteOfficeData.getNumber());
    }

    /**
     * Overwrites six entry fields of srcRule with those of otherRule; a null otherRule leaves
     * srcRule unchanged.
     */
    public void copyForwardRule(DirectoryEntry srcRule, DirectoryEntry otherRule) {
       if (otherRule == null) return;
       srcRule.setFavorite(otherRule.isFavorite());
       srcRule.setDeleted(otherRule.isDeleted());
       srcRule.setHidden(otherRule.isHidden());
       srcRule.setShared(otherRule.isShared());
       srcRule.setNumber(otherRule.getNumber());
       srcRule.setName(otherRule.getName());
    }

    /**
     * True only for a locked list that has a favorite entry whose name compares equal to
     * phoneNumber; the entry name, not its number, is what gets compared.
     */
    public static boolean matchesAnywhereEnabled(ContactList contact, String phoneNumber) {
        if (!contact.isLocked()) return false;
        if (contact.getEntries() != null && phoneNumber != null && phoneNumber.length() != 0) {
            for (int i = 0; i < contact.getEntries().size(); i++)
                if (contact.isLocked()
                        && contact.getEntries().get(i).isFavorite()
                        && PhoneNumberUtils.compare(contact.getEntries().get(i).getName(), phoneNumber))
                    return true;
        }

        return false;
    }

    /**
     * With checkLock false, any entry whose name equals phoneNumber matches, whatever its lock or
     * favorite flag. With checkLock true, the list must be locked and the entry a favorite.
     * Example: an unlocked list holding the device number matches with false but not with true.
     */
    public static boolean matchesAnywhere(ContactList contact, String phoneNumber, boolean checkLock) {
        if (contact == null || (checkLock && !contact.isLocked())) return false;
        if (contact.getEntries() != null && phoneNumber != null && phoneNumber.length() != 0) {
            for (int i = 0; i < contact.getEntries().size(); i++)
                if ((!checkLock || contact.getEntries().get(i).isFavorite())
                        && PhoneNumberUtils.compare(contact.getEntries().get(i).getName(), phoneNumber))
                    return true;
        }
        return false;
    }

    public boolean isCallbackEnabled() {
        return callbackEnabled;
    }

    public boolean isCallthroughEnabled() {
        return callthroughEnabled;
    }

    /**
     * Recalculates call options only when a user phone number is stored or the device is a
     * phone-only tablet. It returns true either way, so callers can't tell whether anything ran.
     */
    public boolean refreshIfNeeded()  {
        if (!TextUtils.isEmpty(PreferenceUtil.getUserPhoneNumber(null))
                || AppUtils.isPhoneOnlyTablet()) {
            updateCallOptions();
        }
        return true;
    }

    /**
     * Recomputes the call-through, call-back and native flags from loaded mobility, remote office
     * and anywhere values and user preferences, then picks and stores the outgoing mode. Returns
     * false, without storing a mode, when loaded mobility data is null, or when the anywhere
     * feature is missing or is enabled but not yet loaded.
     */
    public boolean updateCallOptions() {
        Logger2.logDebug(TAG, "Updating the Call Options");
        // The flags start false, so a run that returns early leaves every mode off rather than
        // keeping a value from the last run.
        callbackEnabled = false;
        callthroughEnabled = false;
        nativeEnabled = false;
        Feature<?> mobilityFeature = features.get(MOBILITY_FEATURE);
        Feature<?> remoteOfficeFeature = features.get(REMOTE_OFFICE_FEATURE);
        Feature<?> anywhereFeature = features.get(ANYWHERE_FEATURE);
        String ownNumber = XsiSessionManager.getInstance().getDeviceId();
        AccountSettings accountSettings = CallController.getInstance().getUCConfiguration();
        // A configuration with OTT turned off skips all server matching, so call-back and
        // call-through stay off and only native or VoIP can be picked below.
        if(accountSettings != null && !accountSettings.isOttEnabled()) {
            callbackEnabled = false;
            callthroughEnabled = false;
        } else {
            // Mobility data is used only once it is fully loaded; while it is loading these
            // branches are skipped, and the flags then depend on remote office and anywhere alone.
            if (mobilityFeature != null && mobilityFeature.isEnabled()
                    && mobilityFeature.isLoaded()) {
                CallPreferences callPrefs = (CallPreferences) mobilityFeature.getValue();
                if (callPrefs == null) {
                    return false;
                }
                // With auto answer on, call-back also needs the muted flag, a Both or Mobile
                // timezone and a mailbox equal to the device id, while call-through needs just the
                // number match. The CallSettings identity flag is set to the call-back result.
                if (callPrefs.isAutoAnswer()) {
                    if (callPrefs.isMuted() && (callPrefs.getTimezone().equalsIgnoreCase("Both") || callPrefs.getTimezone().
                            equalsIgnoreCase("Mobile")) && ownNumber != null && ownNumber.length() > 0
                            && PhoneNumberUtils.compare(ownNumber, callPrefs.getMailbox()))
                        callbackEnabled = true;

                    callthroughEnabled = PhoneNumberUtils.compare(ownNumber, callPrefs.getMailbox());
                    if (callbackEnabled)
                        CallSettings.getInstance().setIdentityEnabled(true);
                    else
                        CallSettings.getInstance().setIdentityEnabled(false);
                } else if (callPrefs.isMuted() && (callPrefs.getTimezone().equalsIgnoreCase("Both") || callPrefs
                        .getTimezone().equalsIgnoreCase("Mobile")) && ownNumber != null && ownNumber.length() > 0
                                && PhoneNumberUtils.compare(ownNumber, callPrefs.getMailbox())) {
                    // Auto answer off, muted, and a Both or Mobile timezone with a number match
                    // turns on both modes; the branches are tried in order and the first one that
                    // matches wins.
                    callthroughEnabled = true;
                    callbackEnabled = true;
                } else if (!callPrefs.isMuted() && ownNumber != null && ownNumber.length() > 0
                        && PhoneNumberUtils.compare(ownNumber, callPrefs.getMailbox())) {
                    // Not muted with a number match gives call-through only, whatever the
                    // timezone.
                    callthroughEnabled = true;
                } else if (callPrefs.isMuted() && callPrefs.getTimezone().equalsIgnoreCase("Fixed")
                        && ownNumber != null && ownNumber.length() > 0
                                && PhoneNumberUtils.compare(ownNumber, callPrefs.getMailbox())) {
                    // Muted with a Fixed timezone gives call-through only. If no mobility branch
                    // matched, server version 20 and up falls back to an anywhere match without
                    // the lock check.
                    callthroughEnabled = true;
                } else if (XsiSessionManager.getInstance().isVersionAtLeast20()
                        && anywhereFeature.isEnabled() && anywhereFeature.isLoaded() &&
                                matchesAnywhere((ContactList) anywhereFeature.getValue(), ownNumber, false)) {
                    callthroughEnabled = true;
                }
            }
            // A remote office rule pointing at the device id adds call-back, whatever the mobility
            // result.
            if (isCallSettingsSupported()
                    && remoteOfficeFeature != null && remoteOfficeFeature.isEnabled()
                    && remoteOfficeFeature.isLoaded()
                    && matchesRemoteOffice((RemoteOfficeData) remoteOfficeFeature.getValue(), ownNumber))
                callbackEnabled = true;

            // When mobility gave no call-through, an anywhere entry for the device id on version
            // 20 and up gives it, and a locked list with that entry as a favorite also gives
            // call-back. Example: a locked list with a favorite entry named as the device id
            // yields both flags. When call-through is already on, only the locked-favorite
            // call-back check runs.
            if (!callthroughEnabled) {
                if (XsiSessionManager.getInstance().isVersionAtLeast20() && anywhereFeature.isEnabled()
                        && anywhereFeature.isLoaded()) {
                    ContactList anywhereData = (ContactList) anywhereFeature.getValue();
                    if (matchesAnywhere(anywhereData, ownNumber, false)) {
                        callthroughEnabled = true;
                        if (matchesAnywhereEnabled(anywhereData, ownNumber))
                            callbackEnabled = true;
                    }
                }
                else if (!callthroughEnabled && XsiSessionManager.getInstance().isVersionAtLeast20()
                        && anywhereFeature.isEnabled() && anywhereFeature.isLoaded()) {
                    ContactList anywhereData = (ContactList) anywhereFeature.getValue();
                    if (matchesAnywhere(anywhereData, ownNumber, false) && matchesAnywhereEnabled(anywhereData, ownNumber))
                        callbackEnabled = true;
                }
            }
            else if (XsiSessionManager.getInstance().isVersionAtLeast20()
                    && anywhereFeature.isEnabled() && anywhereFeature.isLoaded()
                    && matchesAnywhereEnabled((ContactList) anywhereFeature.getValue(), ownNumber))
                callbackEnabled = true;

            // Phone-only tablets lose call-through even when the server data allowed it.
            if (callthroughEnabled && AppUtils.getAppContext().getResources().getBoolean(R.bool.isTablet) && AppUtils.isPhoneOnlyTablet())
                callthroughEnabled = false;
            // As a last step, a phone-only tablet with the call-back preference on gets call-back
            // from any favorite entry in a locked anywhere list.
            if (!callbackEnabled && XsiSessionManager.getInstance().isVersionAtLeast20()
                    && anywhereFeature.isEnabled() && anywhereFeature.isLoaded())
                callbackEnabled = isCallbackAvailableOnTablet((ContactList) anywhereFeature.getValue());

        }


        // A server result is kept only if the user turned the matching option on. Both preferences
        // default to off, so with nothing saved call-back and call-through end up false.
        if(callbackEnabled)
            callbackEnabled = PreferenceUtil.getUserBoolean("callback_options", false);

        if(callthroughEnabled)
            callthroughEnabled = PreferenceUtil.getUserBoolean("callthrough_options", false);

        // Native calling ignores server data and follows the user preference alone.
        nativeEnabled = PreferenceUtil.getUserBoolean("native_calling_options", false);
        // Continues only when anywhere exists and is either disabled or fully loaded, so no mode
        // is chosen from an anywhere list that is still being fetched; otherwise the method
        // returns false.
        if((anywhereFeature != null && anywhereFeature.isEnabled()
                && anywhereFeature.isLoaded()) || anywhereFeature != null && !anywhereFeature.isEnabled()) {
            ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
            // Reads the stored mode. When it is unset and configuration exists, it is replaced by
            // the last remembered mode, with the configured default used as a fallback.
            int outgoingOption = CallSettings.getInstance().getOutgoingCallOption();
            // option 4 is handled like an unset option
            if ((outgoingOption == OUTGOING_CALL_NONE || outgoingOption == 4)
                    && configDetailsBean != null) {
                outgoingOption = getDefaultCallingMode();
                // Example: stored -1, the default resolves to 1 and lastOutgoingCallOption holds
                // 0, so the result is 0. With no saved value the read returns the default 1. A
                // saved -1 or 4 replaces the default only when the default is -1.
                int lastVoipOutgoing = PreferenceUtil.getUserInt("lastOutgoingCallOption", outgoingOption);
                if (lastVoipOutgoing == OUTGOING_CALL_NONE || lastVoipOutgoing == 4)
                {
                    if (outgoingOption == OUTGOING_CALL_NONE)
                        outgoingOption = lastVoipOutgoing;
                }
                else {
                    outgoingOption = lastVoipOutgoing;
                }
            }
            // A requested mode is used if enabled; otherwise a fixed order is tried for each
            // request: call-through falls back to call-back then native, native to call-through
            // then call-back, and call-back to call-through then native.
            int callingMode = OUTGOING_CALL_NONE;
            if (outgoingOption == OUTGOING_CALL_THROUGH) {
                if (callthroughEnabled)
                    callingMode = OUTGOING_CALL_THROUGH;
                else if (callbackEnabled)
                    callingMode = OUTGOING_CALL_BACK;
                else if (nativeEnabled)
                    callingMode = OUTGOING_CALL_NATIVE;
            } else if (outgoingOption == OUTGOING_CALL_NATIVE) {
                if (nativeEnabled)
                    callingMode = OUTGOING_CALL_NATIVE;
                else if (callthroughEnabled)
                    callingMode = OUTGOING_CALL_THROUGH;
                else if (callbackEnabled)
                    callingMode = OUTGOING_CALL_BACK;
            }
            else if (outgoingOption == OUTGOING_CALL_BACK) {
                if (callbackEnabled)
                    callingMode = OUTGOING_CALL_BACK;
                else if (callthroughEnabled)
                    callingMode = OUTGOING_CALL_THROUGH;
                else if (nativeEnabled)
                    callingMode = OUTGOING_CALL_NATIVE;
            }
            else if (outgoingOption == OUTGOING_CALL_VOIP) {
                // VoIP is kept only while the calling module has VoIP on and the VoIP options are
                // enabled; otherwise the configured default service decides.
                if (CallingModuleManager.getInstance().isVoipEnabled() &&
                        AppUtils.isVoipOptionsEnabled())
                {
                    callingMode = OUTGOING_CALL_VOIP;
                }
                else {
                    callingMode = resolveCallingMode(configDetailsBean != null ? configDetailsBean.getDefaultCallingService() : null);
                }
            }
            else if (outgoingOption == OUTGOING_CALL_NONE || outgoingOption == 4) {
                // Uses the configured default service; for a stored 4, VoIP wins whenever the
                // calling module has it on.
                callingMode = resolveCallingMode(configDetailsBean != null ? configDetailsBean.getDefaultCallingService() : null);
                if (outgoingOption == 4 &&
                        CallingModuleManager.getInstance().isVoipEnabled())
                    callingMode = OUTGOING_CALL_VOIP;
            }
            // If VoIP was asked for but could not be kept, the calling module refreshes its calls.
            // Otherwise, with usable data or a VoIP-only configuration, the VoIP default thread
            // runs to settle the VoIP choice.
            if (CallingModuleManager.getInstance().isVoipEnabled() &&
                    outgoingOption == OUTGOING_CALL_VOIP &&
                    callingMode != OUTGOING_CALL_VOIP) {
                CallingModuleManager.getInstance().refreshActiveCalls();
            } else if((!DeviceStatus.isDataRestricted(false) && DeviceStatus.isNetworkAvailable())
                    || (configDetailsBean != null && configDetailsBean.isOnlyVoIPCallingModeSupported())) {
                // A Thread can be started only once, so a finished thread is replaced and a
                // running one is left alone; this stops repeated calls from starting a second
                // thread or throwing IllegalThreadStateException.
                if (voipThread == null || voipThread.getState() == Thread.State.TERMINATED)
                    voipThread = new VoipDefaultThread();
                if (voipThread.getState() == Thread.State.NEW)
                    voipThread.start();
            }
            // The VoIP default thread writes its own mode as well, before or after this write, so
            // the stored option can end up as the thread's choice.
            AppUtils.setOutgoingCallOption2(callingMode);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Uses the configured service name, matched case-insensitively as callthrough, callback or
     * native, when that mode is enabled; otherwise it falls back to call-through, then call-back,
     * then native. Example: config callback with only call-through enabled gives 0, and nothing
     * enabled gives -1. The flags come from the last updateCallOptions run.
     */
    private int resolveCallingMode(String defaultCallingService){
        int callMode = OUTGOING_CALL_NONE;
        if(!TextUtils.isEmpty(defaultCallingService)){
            if(defaultCallingService.equalsIgnoreCase("callthrough") && callthroughEnabled)
                callMode = OUTGOING_CALL_THROUGH;
            else if(defaultCallingService.equalsIgnoreCase("callback")&& callbackEnabled)
                callMode = OUTGOING_CALL_BACK;
            else if (defaultCallingService.equalsIgnoreCase("native") && nativeEnabled)
                callMode = OUTGOING_CALL_NATIVE;
        }
        if(callMode == OUTGOING_CALL_NONE){
            if (callthroughEnabled)
                callMode = OUTGOING_CALL_THROUGH;
            else if (callbackEnabled)
                callMode = OUTGOING_CALL_BACK;
            else if (nativeEnabled)
                callMode = OUTGOING_CALL_NATIVE;
        }
        return callMode;
    }

    /**
     * True when any entry is marked favorite; a null list or null entries give false.
     */
    public boolean hasEnabledLocation(ContactList anywhereData) {
        if (anywhereData != null) {
            ArrayList<DirectoryEntry> entries = anywhereData.getEntries();
            if (entries != null) {
                for (DirectoryEntry entry : entries) {
                    if (entry.isFavorite()) return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes trg mirror src using new DirectoryEntry objects, so editing trg entries leaves src
     * entries untouched. A null src disables, unlocks and empties trg, and trg itself must not be
     * null.
     */
    public void copyAnywhereData(ContactList trg, ContactList src) {
       if (src == null) {
           trg.setEnabled(false);
           trg.setLocked(false);
           trg.setEntries(null);
           return;
       }

       trg.setEnabled(src.isEnabled());
       trg.setLocked(src.isLocked());
       // The existing list object is reused and cleared rather than replaced, so anyone holding
       // trg.getEntries() sees the new contents.
       if (trg.getEntries() == null)
           trg.setEntries(new ArrayList<DirectoryEntry>());
       if (!trg.getEntries().isEmpty())
           trg.getEntries().clear();
       if (src.getEntries() != null) {
            for (int i = 0; i < src.getEntries().size(); i++) {
               DirectoryEntry entry = new DirectoryEntry();
               copyForwardRule(entry, src.getEntries().get(i));
               trg.getEntries().add(entry);
            }
       }
    }

    /**
     * Sends a server update only when the two lists differ under isSameAnywhere; the list it sends
     * is the first argument. Server errors propagate as XsiException.
     */
    public void pushAnywhereChanges(ContactList oldAnywhere, ContactList anywhereCopy) throws XsiException {
        if(!isSameAnywhere(anywhereCopy, oldAnywhere)) {
            XsiSessionManager session = XsiSessionManager.getInstance();
            session.getRequestManager(session.getCredentialsRequest()).updateAnywhereData(oldAnywhere);
        }
    }

    /**
     * Skips the request when old and new compare equal under isSameRemoteOffice; featureId selects
     * which rule is written.
     */
    public void updateRemoteOffice(int featureId, RemoteOfficeData newSetting, RemoteOfficeData oldSetting) throws XsiException {
        if (!isSameRemoteOffice(oldSetting, newSetting)) {
            XsiSessionManager session = XsiSessionManager.getInstance();
            session.getRequestManager(session.getCredentialsRequest()).updateRemoteOfficeSettings(featureId, newSetting);
        }
    }

    public void addAnywhereLocation(DirectoryEntry location) throws XsiException {
        XsiSessionManager session = XsiSessionManager.getInstance();
        session.getRequestManager(session.getCredentialsRequest()).addLocation(location);
    }

    /**
     * The server finds the location by its name, and the method returns the server's result.
     */
    public boolean deleteAnywhereLocation(DirectoryEntry location) throws XsiException {
        XsiSessionManager session = XsiSessionManager.getInstance();
        return session.getRequestManager(session.getCredentialsRequest()).deleteLocation(location.getName());
    }

   /**
    * Equal when the lock flags match, the entry lists are both null or of the same size, and
    * entries compare equal position by position, so order matters: [A,B] against [B,A] differs.
    * The enabled flag is not compared, and neither argument may be null.
    */
   public boolean isSameAnywhere(ContactList first, ContactList second) {
       if (first.isLocked() == second.isLocked()
               && (first.getEntries() != null || second.getEntries() == null)
               && (first.getEntries() == null || second.getEntries() != null)
               && (first.getEntries() == null || first.getEntries().size() == second.getEntries().size())) {
           if (first.getEntries() != null) {
               boolean equal = true;
               for (int i = 0; i < first.getEntries().size(); i++) {
                   equal = isSameLocation(first.getEntries().get(i), second.getEntries().get(i));
                   if (!equal) break;
               }
               return equal;
           }
           return true;
       }
       return false;
   }

   /**
    * Two nulls are equal, and a null first against a set second differs. Otherwise enabled, rings
    * and ring splash must match, and the numbers must be both null or equal ignoring case, so ABC
    * and abc count as the same.
    */
   public boolean isSameRemoteOffice(RemoteOfficeData first, RemoteOfficeData second) {
       boolean same = false;
       if (first == null && second == null) return true;
       if (first == null && second != null) return false;

       same = first.isEnabled() == second.isEnabled()
               && first.getRings() == second.getRings()
               && first.isRingSplash() == second.isRingSplash();
       if (!same)
           return false;

       return (first.getNumber() != null || second.getNumber() == null)
               && (first.getNumber() == null || second.getNumber() != null)
               && (first.getNumber() == null || second.getNumber() == null
                   || second.getNumber().equalsIgnoreCase(first.getNumber()));
   }

   /**
    * Compares name and number first by null-ness and then case-insensitively, along with the
    * favorite, shared, deleted and hidden flags; any difference makes the location count as
    * changed.
    */
   private boolean isSameLocation(DirectoryEntry first, DirectoryEntry second) {
       return (first.getName() != null || second.getName() == null)
               && (first.getName() == null || second.getName() != null)
               && (first.getName() == null || second.getName() == null
                   || first.getName().equalsIgnoreCase(second.getName()))
               && first.isFavorite() == second.isFavorite()
               && (first.getNumber() != null || second.getNumber() == null)
               && (first.getNumber() == null || second.getNumber() != null)
               && (first.getNumber() == null || second.getNumber() == null
               || first.getNumber().equalsIgnoreCase(second.getNumber()))
               && first.isShared() == second.isShared()
               && first.isDeleted() == second.isDeleted()
               && first.isHidden() == second.isHidden();
   }

    /**
     * The server entry is found by the old name, so a location whose name changed is updated in
     * place; nothing is sent when nothing changed.
     */
    public void updateAnywhereLocation(DirectoryEntry oldLocation, DirectoryEntry newLocation)
            throws XsiException {
        if (!isSameLocation(oldLocation, newLocation)) {
            XsiSessionManager session = XsiSessionManager.getInstance();
            session.getRequestManager(session.getCredentialsRequest()).updateLocation(oldLocation.getName(), newLocation);
        }

    }

    /**
     * Observers tell events apart by the observer: URI passed here.
     */
    public void notifyDialingService() {
        Uri uri = Uri.parse("observer:dialingservice");
        dispatchChange(false, uri);
    }

    public void notifyCallSettingsCompleted() {
        Uri uri = Uri.parse("observer:callsettingsCompleted");
        dispatchChange(false, uri);
    }

    /**
     * Counts only mobility, anywhere and remote office fetches, the features whose results feed
     * updateCallOptions.
     */
    private void beginCallInfoRequest(Feature<?> feature) {
        if (feature != null && (feature.getFeatureId() == MOBILITY_FEATURE
                || feature.getFeatureId() == ANYWHERE_FEATURE
                || feature.getFeatureId() == REMOTE_OFFICE_FEATURE)) {
            callInfoRequests.incrementAndGet();
            Logger2.logDebug(TAG, "Increment call info request count " + callInfoRequests.get());
        }
    }

    private void endCallInfoRequest(Feature<?> feature) {
        if (feature != null && (feature.getFeatureId() == MOBILITY_FEATURE
                || feature.getFeatureId() == ANYWHERE_FEATURE
                || feature.getFeatureId() == REMOTE_OFFICE_FEATURE)) {
            callInfoRequests.decrementAndGet();
            Logger2.logDebug(TAG, "Decrement call info request count " + callInfoRequests.get());
        }
    }

    /**
     * Fetches one feature's server value off the main thread. errorCode stays 0 on success. On
     * failure it holds the server's status for XSI request errors, -1 for network, -2 for missing
     * or rejected credentials, -3 for other XSI errors, or a negated HTTP status.
     */
    private class FeatureUpdateTask<T> extends AsyncTask<Feature<T>, Void, Boolean> {
       public String errorMessage = null;
       public int errorCode = 0;
       private String tag;
       /**
        * Set in executeUpdate and read by the completion callbacks, so each task instance handles
        * exactly one feature.
        */
       Feature<T> feature = null;

        /**
         * Counts the request first so every ending path can balance it, then claims the feature
         * with compare-and-set and fetches by id.
         */
        protected Boolean executeUpdate(Feature<T>... params) {
            errorMessage = null;
            errorCode = 0;
            feature = params[0];
            tag = feature.getTag();
            beginCallInfoRequest(feature);
            int featureId = feature.getFeatureId();
            // A disabled feature, or one already loading, cancels the task. AsyncTask then calls
            // onCancelled instead of onPostExecute, which balances the counter and runs the option
            // calculation again.
            if (featureId != 0 && (!feature.isEnabled() || !(feature.tryStartLoading() || feature.tryStartUpdate()))) {
                cancel(true);
                notifyDismissProgress();
                return false;
            }
            // With no credentials no request is made and success is returned, so the delayed step
            // marks the feature loaded and sends its usual events.
            if (XsiSessionManager.getInstance().getCredentialsRequest() == null) {
                notifyDismissProgress();
                return true;
            }
            try {
                // Each branch stores a non-null result and, for call-info features, whether it
                // points at this device. A null result keeps the previous value and still counts
                // as success.
                if (featureId == ANYWHERE_FEATURE) {
                    ContactList anywhereData = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager
                            .getInstance().getCredentialsRequest()).getAnywhereData();
                    if (anywhereData != null) {
                        feature.setValue((T) anywhereData);
                        feature.setRetrieved(CallSettingsManager.matchesAnywhere(anywhereData, XsiSessionManager.getInstance().getDeviceId(),
                                !XsiSessionManager.getInstance().isVersionAtLeast20()));
                    }
                } else if (featureId == MOBILITY_FEATURE) {
                    CallPreferences callPrefs = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance()
                            .getCredentialsRequest()).getMobilityData(XsiSessionManager.getInstance().isVersionAtLeast20());
                    if (callPrefs != null) {
                        feature.setValue((T) callPrefs);
                        feature.setRetrieved(matchesMobility((CallPreferences) callPrefs, XsiSessionManager.getInstance().getDeviceId()));
                    }
                } else if (featureId == REMOTE_OFFICE_FEATURE) {
                    RemoteOfficeData remoteOfficeData = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance()
                            .getCredentialsRequest()).getForwardRule(featureId);
                    if (remoteOfficeData != null) {
                        feature.setValue((T) remoteOfficeData);
                        feature.setRetrieved(matchesRemoteOffice((RemoteOfficeData) remoteOfficeData, XsiSessionManager.getInstance().getDeviceId()));
                    }
                } else if (featureId == BASIC_CALL_LOGS_FEATURE) {
                     CallLogCollection callLogCollection = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance()
                             .getCredentialsRequest()).getBasicCallLogs();
                    if (callLogCollection != null)
                        feature.setValue((T) callLogCollection);
                } else if (featureId == ENHANCED_CALL_LOGS_FEATURE) {
                    CallLogCollection callLogCollection = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance()
                            .getCredentialsRequest()).getEnhancedCallLogs();
                    if (callLogCollection != null)
                        feature.setValue((T) callLogCollection);
                }
                else if (featureId == CALL_FWD_NO_ANSWER_FEATURE || featureId == CALL_FWD_REACHABLE_FEATURE
                         || featureId == CALL_FWD_ALWAYS_FEATURE || featureId == CALL_FWD_BUSY_FEATURE) {
                    RemoteOfficeData remoteOfficeData = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance()
                            .getCredentialsRequest()).getForwardRule(featureId);
                    // Forwarding and do-not-disturb values mark the feature as not retrieved.
                    if (remoteOfficeData != null) {
                        feature.setValue((T) remoteOfficeData);
                        feature.setRetrieved(false);
                    }
                }
                else if (featureId == DND_FEATURE) {
                    RemoteOfficeData remoteOfficeData = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance()
                            .getCredentialsRequest()).getForwardRule(featureId);
                    if (remoteOfficeData != null) {
                        feature.setValue((T) remoteOfficeData);
                        feature.setRetrieved(false);
                    }
                }
            } catch (XsiRequestException xsie) {
                // The general XsiException catch comes last, so the more specific types above it
                // are mapped first.
                ResultStatus status = xsie.getXsiError();
                errorMessage = status.getMessage();
                errorCode = status.getCode();
            } catch (UnauthorizedXsiException uxsie) {
                errorMessage = uxsie.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (HttpXsiException hxsie) {
                errorMessage = hxsie.getReasonPhrase();
                // Example: HTTP 503 becomes -503, which onUpdateResult treats as below -300.
                errorCode = -1 * hxsie.getStatusCode();
            }  catch(NetworkProblemException ne) {
                errorMessage = ne.getMessage();
                errorCode = -1;
            } catch (XsiException xsie) {
                errorMessage = xsie.getMessage();
                errorCode = -3;
            }
            // Success only when no catch block ran.
            return errorCode == 0;
        }

        /**
         * Runs on the main thread after cancel(true) in executeUpdate. The state was never
         * claimed, so only the counter and the option refresh are needed.
         */
        @Override
        protected void onCancelled() {
            endCallInfoRequest(feature);
            refreshCallInfo();
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Feature<T>... params) {
            return executeUpdate(params);
        }

        /**
         * Skips the recalculation when data is restricted or there is no network; only call-info
         * features trigger it.
         */
        private void refreshCallInfo() {
            if (DeviceStatus.isDataRestricted(false)
                    || !DeviceStatus.isNetworkAvailable()) return;
            if (feature != null) {
                int featureId = feature.getFeatureId();
                if (featureId == MOBILITY_FEATURE || featureId == ANYWHERE_FEATURE
                        || featureId == REMOTE_OFFICE_FEATURE) {
                    refreshIfNeeded();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUpdateResult(result);
        }

        /**
         * Failure path: balance the counter, recompute the options, set the feature back to
         * unloaded and, if an error was recorded, drop its value as well.
         */
        protected void onUpdateResult(Boolean result) {
            if (!result) {
               endCallInfoRequest(feature);
               refreshCallInfo();
               feature.getState().set(STATE_NOT_LOADED);
               if (errorCode != 0) feature.reset();
               // Failures of enhanced call logs are logged but raise no system notification; other
               // failures notify only while the network is connected.
               boolean raiseNotification = feature.getFeatureId() != CallSettingsManager.ENHANCED_CALL_LOGS_FEATURE;
                if (ConnectivityHelper.getInstance().isNetworkConnected(AppUtils.getAppContext()) && raiseNotification ) {
                    Logger2.logDebug(TAG, "Feature ID : " + feature.getFeatureId() + "errorCode : " + errorCode + " errorMessage : " + errorMessage);
                    HistoryEntry entry = new HistoryEntry(errorCode, errorMessage,
                               System.currentTimeMillis());
                   SystemNotificationManager.getInstance().raiseNotification(entry);
                }
                // Mobility failures with a code below -300, such as HTTP 500 mapped to -500, start
                // another fetch at once; the state was just set to unloaded, so refreshFeature
                // goes ahead.
                if (errorCode < -300 && feature.getFeatureId() == MOBILITY_FEATURE)
                    refreshFeature(feature);

                // Anywhere screens get a failed event, and each failure ends with a
                // dismiss-progress event.
                if(feature.getFeatureId() == ANYWHERE_FEATURE) {
                    Uri uri = Uri.parse("observer:anywhereupdate/failed");
                    dispatchChange(false, uri);
                }
                notifyDismissProgress();
                return;
            }

            // Success is handled one second later on the main thread. Until then the state stays
            // at loading, so any fetch started in that window cancels itself.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    endCallInfoRequest(feature);
                    // The feature becomes loaded before options are recomputed, so
                    // updateCallOptions below sees the new value.
                    feature.getState().set(STATE_FULLY_LOADED);

                    int featureId = feature.getFeatureId();
                    if (featureId == MOBILITY_FEATURE || featureId == ANYWHERE_FEATURE
                            || featureId == REMOTE_OFFICE_FEATURE) {
                        if (featureId == MOBILITY_FEATURE) {
                            T value = feature.getValue();
                            if (value != null)
                                CallSettings.getInstance().setMobilityData((CallPreferences) value);
                        } else if (featureId == ANYWHERE_FEATURE) {
                            T value = feature.getValue();
                            // The anywhere value is passed on even when it is null.
                            CallSettings.getInstance().setAnywhereData((ContactList) value);
                        }
                        // Mobility, anywhere and remote office results all end with the
                        // observer:anywhereupdate event; anywhere sends its success event first.
                        refreshIfNeeded();
                        if (featureId == ANYWHERE_FEATURE) {
                            notifyAnywhereUpdated();
                        }
                        Uri uri = Uri.parse("observer:anywhereupdate");
                        dispatchChange(false, uri);
                    }
                    else if (featureId == BASIC_CALL_LOGS_FEATURE || featureId == ENHANCED_CALL_LOGS_FEATURE) {
                        Uri uri = Uri.parse("observer:calllogs_update");
                        dispatchChange(false, uri);
                    }
                    else if (featureId == CALL_FWD_ALWAYS_FEATURE || featureId == CALL_FWD_NO_ANSWER_FEATURE
                            || featureId == CALL_FWD_REACHABLE_FEATURE || featureId == CALL_FWD_BUSY_FEATURE) {
                        Uri uri = Uri.parse("observer:callfwd_update");
                        dispatchChange(false, uri);
                    }
                    else if (featureId == DND_FEATURE) {
                        // Do-not-disturb results go out as a local broadcast carrying the enabled
                        // flag, with the tag recorded at task start as the source; a null value
                        // sends nothing.
                        RemoteOfficeData value = (RemoteOfficeData) feature.getValue();
                        if (value != null) {
                            Intent dndintent = new Intent();
                            dndintent.setAction(AppUtils.getAppContext().getString(R.string.call_fwd_donotdisturb));
                            dndintent.putExtra("donotdisturb_value", value.isEnabled());
                            dndintent.putExtra("source", tag);
                            LocalBroadcastManager.getInstance(AppUtils.getAppContext()).sendBroadcast(dndintent);
                        }
                    }
                }
            }, 1000);

        }

        /**
         * Called from the background thread in executeUpdate as well as from the main thread.
         */
        private void notifyDismissProgress() {
            Uri uri = Uri.parse("observer:dismissprogress");
            dispatchChange(false, uri);
        }
    }

    /**
     * The cast to T is unchecked, so asking for the wrong type fails with ClassCastException where
     * the caller uses the result. Unknown ids and reset features give null.
     */
    public <T> T getFeatureValue(int featureId) {
        T value = null;
        Feature<?> feature = features.get(featureId);
        if (feature != null)
            value = (T) feature.getValue();
        return value;
    }

    /**
     * Sets do not disturb on the server to the given flag, skipping the request when the loaded
     * value already matches. It then reloads the feature so listeners get the new value with
     * source as the broadcast's source.
     */
    public static class CallForwardDndOperation extends AsyncOperation<Void, Void, Boolean>{
        private WeakReference<Activity> activityRef;
        private boolean enabled;
        private RemoteOfficeData oldSetting;
        private RemoteOfficeData newSetting;
        private String errorMessage;
        private int errorCode;
        private String source;

        public CallForwardDndOperation(Activity activity, boolean enabled, String source) {
            this.enabled = enabled;
            this.activityRef = new WeakReference<Activity>(activity);
            this.source = source;
        }

        @Override
        protected void onPreExecute() {
            // newSetting is built only for an enabled feature. A loaded value with the same
            // enabled flag, or no feature at all, is finished at once through onPostExecute(true).
            Feature<?> feature = CallSettingsManager.getInstance().getFeature(DND_FEATURE);
            if (feature != null && feature.isEnabled())
                newSetting = new RemoteOfficeData(enabled, null, false, 0);
            if (feature != null && feature.isEnabled() && feature.isLoaded()) {
                oldSetting = (RemoteOfficeData) feature.getValue();
                if (oldSetting != null) {
                    if (oldSetting.isEnabled() == newSetting.isEnabled()) {
                        onPostExecute(true);
                        return;
                    }
                }
            }
            if (feature == null) {
                onPostExecute(true);
                return;
            }
            // The activity is held weakly so a closed screen can be collected; in that case
            // showProgressDialog receives null.
            if (activityRef != null)
                AppUtils.showProgressDialog(activityRef.get(), "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // updateRemoteOffice sends nothing when newSetting equals the loaded value.
                CallSettingsManager.getInstance().updateRemoteOffice(DND_FEATURE, newSetting, oldSetting);
            } catch (XsiRequestException xsie) {
                ResultStatus status = xsie.getXsiError();
                errorMessage = status.getMessage();
                errorCode = status.getCode();
            } catch (UnauthorizedXsiException uxsie) {
                errorMessage = uxsie.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            }  catch(NetworkProblemException ne) {
                errorMessage = ne.getMessage();
                errorCode = -1;
            } catch (XsiException xsie) {
                errorMessage = xsie.getMessage();
                errorCode = -3;
            }
            return errorCode == 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Failure raises a notification. Success tags the feature with source and, if it was
            // loaded, resets and refetches it so the do-not-disturb broadcast reports the server's
            // state.
            AppUtils.hideProgressDialog();
            if (!result) {
                Logger2.logDebug(TAG, "CallForwardDNDOperation :: errorCode : " + errorCode + " errorMessage : " + errorMessage);
                HistoryEntry entry = new HistoryEntry(errorCode, errorMessage,
                        System.currentTimeMillis());
                SystemNotificationManager.getInstance()
                        .raiseNotification(entry);
            }
            else {
                Feature<?> feature = CallSettingsManager.getInstance().getFeature(DND_FEATURE);
                if (feature != null) {
                    feature.setTag(source);
                    if (feature.isEnabled() && feature.isLoaded()) {
                        feature.reset();
                        CallSettingsManager.getInstance().refreshFeature(feature);
                    }
                }
            }
        }
    }

    /**
     * Has an effect only when switching into VoIP from another mode: it then writes the saved
     * lastOutgoingCallOption, or the configured default when none is saved, through
     * setOutgoingCallOption2.
     */
    public void rememberOutgoingOption(int outgoingOption) {
        int preOutgoingOption = CallSettings.getInstance().getOutgoingCallOption();
        if (outgoingOption == OUTGOING_CALL_VOIP
                && preOutgoingOption != OUTGOING_CALL_VOIP
                )
        {
            // switching to voip from another option
            int value = PreferenceUtil.getUserInt("lastOutgoingCallOption",
                    CallSettingsManager.getInstance().getDefaultCallingMode());
            AppUtils.setOutgoingCallOption2(value);
        }
    }

    /**
     * Reads configuration from AppUtils and uses the flags left by the last updateCallOptions run.
     */
    public int getDefaultCallingMode() {
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        return resolveCallingMode(configDetailsBean != null ? configDetailsBean.getDefaultCallingService() : null);
    }

    /**
     * Settles VoIP against the configuration off the main thread, stores the outgoing mode, then
     * refreshes the home screen menu on the main thread.
     */
    private class VoipDefaultThread extends Thread {

        @Override
        public void run() {
            Logger2.logDebug(TAG, "Voip value not set in preference");
            ConfigDetailsBean details = HttpManager.getInstance().getConfigDetails();
            // voip is on but not enabled by default in the configuration: turn off the voip
            boolean defVoip = details != null ? details.isDefaultUseVoipEnabled() : false;
            if(CallingModuleManager.getInstance().isVoipEnabled() && !defVoip) {
                Logger2.logDebug(TAG, "by default voip is on, turn off the voip");
                CallingModuleManager.getInstance().refreshActiveCalls();
            }
            else if (!CallingModuleManager.getInstance().isVoipEnabled()) {
                // A configuration that supports only VoIP also triggers the refresh when VoIP is
                // off.
                if(details != null && details.isOnlyVoIPCallingModeSupported())
                {
                    Logger2.logDebug(TAG, "by default voip not set but only supported calling option is voip");
                    CallingModuleManager.getInstance().refreshActiveCalls();
                }
            }
            // VoIP state is read again after any refresh; the stored mode becomes VoIP or the
            // configured default under the current flags.
            if(CallingModuleManager.getInstance().isVoipEnabled() &&
                    AppUtils.isVoipOptionsEnabled())
                AppUtils.setOutgoingCallOption2(OUTGOING_CALL_VOIP);
            else{
                int callingMode = resolveCallingMode(details != null ? details.getDefaultCallingService() : null);
                AppUtils.setOutgoingCallOption2(callingMode);
            }
            Handler delayHandler = new Handler(Looper.getMainLooper());
            // UI work is posted to the main looper, and only a HomeScreenActivity that is still
            // available gets its VoIP menu refreshed.
            delayHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!CallingModuleManager.getInstance().isActivityUnavailable()) {
                        Activity activity = CallingModuleManager.getInstance().getActivity();
                        if (activity instanceof HomeScreenActivity) {
                            Logger2.logDebug(TAG, "update ui viop option");
                            ((HomeScreenActivity) activity).refreshVoipMenuState();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true, so the remote office check in updateCallOptions depends only on the feature
     * state and number match.
     */
    public boolean isCallSettingsSupported() {
        return true;
    }

    /**
     * Gives true only on tablet resources with the call-back preference on and a phone-only
     * tablet, when a locked anywhere list has a favorite entry.
     */
    private boolean isCallbackAvailableOnTablet(ContactList anywhereData) {
        if(AppUtils.getAppContext().getResources().getBoolean(R.bool.isTablet)) {
            boolean callbackEnabled = PreferenceUtil.getUserBoolean("callback_options", false);
            if(callbackEnabled && AppUtils.isPhoneOnlyTablet()) {
                if (anywhereData != null) {
                    if (anywhereData.isLocked()
                            && anywhereData.getEntries() != null) {
                        for (int i = 0; i < anywhereData.getEntries().size(); i++) {
                            if (anywhereData.getEntries().get(i).isFavorite()) {
                                Logger2.logDebug(TAG, "CallBack enabled for Tablet without Phone Capability");
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows a progress dialog, runs network lookups on a new thread, then calls showLogoutDialog.
     * The three flags mark server settings for this number that are currently off and could be
     * turned back on before signing out.
     */
    public void logout(final Activity activity) {
        Logger2.logDebug(TAG,"call setting logout");
        AppUtils.showProgressDialog(activity, "");
        new Thread() {
            @Override
            public void run() {
                DirectoryEntry anywhereLocation = null;
                CallPreferences mobilityData = null;
                IdentityData identity = null;
                RemoteOfficeData remoteOfficeData = null;
                boolean enableAnywhere = false;
                boolean enableAnywhereMobile = false;
                boolean enableRemoteOffice = false;
                AccountSettings accountSettings = CallController.getInstance().getUCConfiguration();
                // The lookups run only for NAT traversal accounts, or for keep-alive accounts with
                // VoIP on, and only with a non-empty own number; otherwise every flag stays false
                // and the plain sign-out dialog is shown.
                if (accountSettings != null &&
                        (accountSettings.isNatTraversal() || (accountSettings.isKeepAlive()
                                && CallingModuleManager.getInstance().isVoipEnabled())))
                {
                    Logger2.logDebug(TAG, "logout::push notify & Voip enabled");
                    String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
                    if (!TextUtils.isEmpty(ownNumber)) {
                        Logger2.logDebug(TAG, "logout::ownNumber: "+ownNumber);
                        // Network is checked before each lookup. A failing lookup is logged and
                        // leaves its flag false, so the others still run.
                        if(ConnectivityHelper.getInstance().isNetworkConnected(activity))
                        {
                            try {
                                anywhereLocation = PushCallSettingsSync
                                        .getMatchingAnywhereLocation(ownNumber);
                                if (anywhereLocation != null) {
                                    if (!anywhereLocation.isFavorite()) {
                                        enableAnywhere = true;
                                        Logger2.logDebug(TAG, "logout::BroadWorks anywhere location disabled");
                                    }
                                }
                            } catch (XsiException e) {
                                Logger2.logException(TAG, "", e);
                            }
                        }
                        if(ConnectivityHelper.getInstance().isNetworkConnected(activity)) {
                            try {
                                // When this version check is true, mobility is judged through the
                                // matching identity, and only when mobility data is missing or
                                // auto answer is on; otherwise the auto answer flag of the
                                // matching mobility data decides.
                                if(CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                                    mobilityData = XsiSessionManager.getInstance()
                                            .getRequestManager(XsiSessionManager.getInstance()
                                                    .getCredentialsRequest())
                                            .getMobilityData(CallSettings.getInstance().isBroadWorksVersionAbove20());
                                    if (mobilityData == null || mobilityData.isAutoAnswer()) {
                                        identity = PushCallSettingsSync.getMatchingIdentity(ownNumber);
                                        if (identity != null && !identity.isEnabled()) {
                                            enableAnywhereMobile = true;
                                            Logger2.logDebug(TAG, "logout::BroadWorks mobility disabled");
                                        }
                                    }
                                }
                                else {
                                    mobilityData = PushCallSettingsSync.getMatchingMobilityData(ownNumber);
                                    if (mobilityData != null && !mobilityData.isAutoAnswer()) {
                                        enableAnywhereMobile = true;
                                        Logger2.logDebug(TAG,"logout::BroadWorks mobile data disabled");
                                    }
                                }
                            } catch (Exception e) {
                                Logger2.logException(TAG, "", e);
                            }
                        }
                        if(ConnectivityHelper.getInstance().isNetworkConnected(activity))
                        {
                            try {
                                remoteOfficeData = PushCallSettingsSync.getMatchingRemoteOffice(ownNumber);
                                // A remote office rule counts only when it is off and still has a
                                // number to forward to.
                                if (remoteOfficeData != null && !remoteOfficeData.isEnabled() && !TextUtils.isEmpty(remoteOfficeData.getNumber())) {
                                    enableRemoteOffice = true;
                                    Logger2.logDebug(TAG, "logout::BroadWorks call forward disabled");
                                }
                            } catch (XsiException e) {
                                Logger2.logException(TAG, "", e);
                            }
                        }
                    }
                }

                showLogoutDialog(activity, enableAnywhere, enableAnywhereMobile, enableRemoteOffice,
                        anywhereLocation, mobilityData, identity, remoteOfficeData);
            }
        }.start();
    }

    /**
     * Works on the UI thread. The re-enable dialog appears only when configuration is missing or
     * allows single alerts and some flag is set; the remote office flag is ignored when the
     * ignoreRemoteOffice resource is true. The activity must be a HomeScreenActivity for sign-out.
     */
    public void showLogoutDialog(final Activity activity,
                                 final boolean anywhereLocation,
                                 final boolean anywhereMobility,
                                 final boolean remoteOffice,
                                 final DirectoryEntry location,
                                 final CallPreferences mobility,
                                 final IdentityData identityData,
                                 final RemoteOfficeData remoteOfficeDataTemp) {
        if(activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.hideProgressDialog();
                ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
                boolean enableDialog = configDetails == null || configDetails.isSingleAlertEnabled();
                final boolean ignoreRemoteOffice = activity.getResources().getBoolean(R.bool.ignoreRemoteOffice);
                if (!ignoreRemoteOffice)
                    enableDialog = enableDialog && (anywhereLocation || anywhereMobility || remoteOffice);
                else
                    enableDialog = enableDialog && (anywhereLocation || anywhereMobility);
                String message;
                String positiveText;
                String negativeText;
                String neutralText;
                if (enableDialog) {
                    Logger2.logDebug(TAG,"logout::BroadWorks enable dialog");
                    message = activity.getString(R.string.push_notification_logout_enable);
                    positiveText = activity.getString(R.string.yes);
                    negativeText = activity.getString(R.string.push_notification_enable_deny);
                    neutralText = activity.getString(R.string.call_cancel);
                } else {
                    Logger2.logDebug(TAG,"logout::normal logout dialog");
                    message = activity.getString(R.string.signout_cfm);
                    positiveText = activity.getString(R.string.call_ok);
                    negativeText = activity.getString(R.string.call_cancel);
                    neutralText = null;
                }
                final boolean enableDialog1 = enableDialog;
                AppUtils.showAlertDialogWithNeutral(activity, activity.getString(R.string.sign_out),
                        message, positiveText, negativeText, neutralText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes or OK signs out on a new thread. It first turns the flagged
                                // settings back on when the re-enable dialog was shown, then calls
                                // signOut on the UI thread.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    AppUtils.showProgressDialog(activity, activity.getString(R.string.signing_out));
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            if(enableDialog1) {
                                                enableAnywhereLocation(anywhereLocation, location);
                                                enableAnywhereMobility(anywhereMobility, identityData, mobility);
                                                enableRemoteOffice(!ignoreRemoteOffice && remoteOffice, remoteOfficeDataTemp);
                                            }

                                            if(activity == null)
                                                return;
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((HomeScreenActivity)activity).signOut(false);
                                                }
                                            });
                                        }
                                    }.start();
                                }
                                else if(which == DialogInterface.BUTTON_NEGATIVE) {
                                    // The deny button signs out without turning anything back on.
                                    // In the plain dialog this button is cancel and does nothing,
                                    // and the neutral button does nothing in either dialog.
                                    if(activity == null)
                                        return;
                                    if(enableDialog1 && (anywhereLocation || anywhereMobility || remoteOffice)) {
                                        AppUtils.showProgressDialog(activity, activity.getString(R.string.signing_out));
                                        ((HomeScreenActivity)activity).signOut(false);
                                    }
                                }
                            }
                        });
            }
        });
    }

    public void notifyAnywhereUpdated() {
        Uri uri = Uri.parse("observer:anywhereupdate/success");
        dispatchChange(false, uri);
    }

    /**
     * Marks the location favorite and writes it back by name; errors are logged so sign-out
     * continues.
     */
    private void enableAnywhereLocation(boolean enableAnywhere, DirectoryEntry location) {
        try {
            if (enableAnywhere) {
                Logger2.logDebug(TAG,"enable BroadWorksAnyWhere");
                location.setFavorite(true);
                XsiSessionManager.getInstance()
                        .getRequestManager(XsiSessionManager.getInstance()
                                .getCredentialsRequest())
                        .updateLocation(location.getName(), location);
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "", e);
        }
    }

    /**
     * With the newer version check true, the identity is turned on by phone number; otherwise the
     * mobility data is sent with auto answer set. The object used on the chosen path must be
     * non-null, and any exception is only logged.
     */
    private void enableAnywhereMobility(boolean enableAnywhereMobile, IdentityData identityData, CallPreferences mobilityData) {
        try {
            if (enableAnywhereMobile) {
                Logger2.logDebug(TAG,"enable BroadWorksAnyMobility");
                if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                    XsiSessionManager.getInstance()
                            .getRequestManager(XsiSessionManager.getInstance()
                                    .getCredentialsRequest())
                            .updateIdentity(identityData.getPhoneNumber(), true);
                } else {
                    mobilityData.setAutoAnswer(true);
                    XsiSessionManager.getInstance()
                            .getRequestManager(XsiSessionManager.getInstance()
                                    .getCredentialsRequest())
                            .updateMobilityData(mobilityData,
                                    CallSettings.getInstance().isBroadWorksVersionAbove20());
                }
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "", e);
        }
    }

    /**
     * Copies number, ring splash and rings into an enabled rule. Because its enabled flag differs
     * from the old, switched-off rule, updateRemoteOffice sends it. Example: an off rule with
     * number N and 3 rings becomes an on rule with N and 3 rings.
     */
    private void enableRemoteOffice(boolean enableRemoteOffice, RemoteOfficeData remoteOfficeDataTemp) {
        try {
            if (enableRemoteOffice) {
                Logger2.logDebug(TAG,"enable RemoteOffice");
                updateRemoteOffice(CallSettingsManager.REMOTE_OFFICE_FEATURE,
                        new RemoteOfficeData(true, remoteOfficeDataTemp.getNumber(),
                                remoteOfficeDataTemp.isRingSplash(), remoteOfficeDataTemp.getRings()), remoteOfficeDataTemp);
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "", e);
        }
    }
}
