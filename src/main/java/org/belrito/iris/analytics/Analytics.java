package org.belrito.iris.analytics;

import com.belrito.android.log.Logger2;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Stand-in for the app's usage analytics: the analytics service can't be had, so the events are only
 * written to the local log (debug level) and nothing leaves the device. One object serves as the
 * tracker, the chat-events and the deep-link tracker.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static Analytics instance;
    private String pendingCall;

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /** The user's "send analytics" switch (off or on by the build's default until the user sets it, as the settings show it). */
    public boolean isEnabled() {
        return PreferenceUtil.getGlobalBoolean("send_analytics", AppUtils.getBooleanResource(AppUtils.getAppContext(), R.bool.sendAnalytics, true));
    }

    private void record(String category, Object... values) {
        if (isEnabled()) {
            StringBuilder sb = new StringBuilder(category);
            for (Object value : values) {
                sb.append(" | ").append(value);
            }
            Logger2.logDebug(TAG, sb.toString());
        }
    }

    public Analytics getTracker() {
        return this;
    }

    public Analytics getChatEvents() {
        return this;
    }

    public Analytics getDeepLinkTracker() {
        return this;
    }

    public void trackScreen(String screen) {
        record("screen", screen);
    }

    public void trackDisplay(String screen) {
        trackScreen(screen);
    }

    public void track(String event) {
        record("event", event);
    }

    public void trackEvent(String event) {
        record("event", event);
    }

    public void trackEvent(String event, String action) {
        record("event", event, action);
    }

    public void trackEvent(String category, String event, String label) {
        record("event", category, event, label);
    }

    public void logEvent(String event) {
        trackEvent(event);
    }

    public void logEvent(String event, String action) {
        trackEvent(event, action);
    }

    public void trackRequest(String method, String url, String result, String code) {
        record("request", method, url, result, code);
    }

    public void trackPushNotification(String type, boolean fromTextEvent) {
        record("push", type, fromTextEvent);
    }

    public void trackDeepLink(String url, String value) {
        record("deep link", url, value);
    }

    public void trackDelete(String chatType, int count) {
        record("chat delete", chatType, count);
    }

    public void trackMessageSent(String chatType, int recipients) {
        record("message sent", chatType, recipients);
    }

    public void logMessageSent(String chatType, int recipients) {
        trackMessageSent(chatType, recipients);
    }

    /** Remembers where the call being placed was started from, until it is reported. */
    public void setPendingCall(String source) {
        pendingCall = source;
    }

    public void clearPendingCall(String source) {
        pendingCall = null;
    }

    public void clearCallSource(String source) {
        pendingCall = null;
    }

    public void reportCall(String source) {
        record("call", source != null ? source : pendingCall);
        pendingCall = null;
    }

    public void trackCall(String source) {
        reportCall(source);
    }

    public void onLoginStarted() {
        record("login started");
    }

    public void trackLoginStarted() {
        onLoginStarted();
    }

    public void trackLoginFinished() {
        record("login finished");
    }

    public void trackLogout() {
        record("logout");
    }

    public void onAvatarCleared() {
        record("avatar cleared");
    }

    public void trackPhotoRemoved() {
        record("photo removed");
    }

    public void trackContactEdited() {
        record("contact edited");
    }

    public void trackFavoriteAdded() {
        record("favorite added");
    }

    public void trackFavoriteRemoved() {
        record("favorite removed");
    }

    public void trackMemberAdded() {
        record("group member added");
    }

    public void trackMemberRemoved() {
        record("group member removed");
    }

    public void trackAddedToGroup() {
        record("added to group");
    }

    public void trackRemovedFromGroup() {
        record("removed from group");
    }
}
