/*
 * Accepts push payloads sent to this device's current registration, turns each into a typed event
 * in a first-in-first-out queue, and drains the queue one head at a time. Voicemail counts and
 * ring splash go to the controller at once. Call events wait until SIP is connected: the handler
 * starts a SIP login from push and resumes when its connection-listener callback reports login.
 * Deregistration reasons can force a logout or a push registration refresh. A two-minute deadline,
 * renewed by each accepted notification, bounds how long failed reconnects keep retrying.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.EmergencyLocationPrefs;
import com.belrito.android.common.connection.ConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.ToastUtils;

import org.belrito.app.res.AppResources.ResourceStrings;

import java.util.ArrayList;
import java.util.HashMap;

public class PushNotificationHandler implements ConnectionListener {
	
    private static final String TAG = Logger2
            .buildCcTag(PushNotificationHandler.class);

    /**
     * Queue of accepted events, where index 0 is the next to handle. Adding and processing hold
     * its monitor.
     */
    private final ArrayList<PushEvent> pendingNotifications = new ArrayList<PushEvent>();
    /**
     * Wall-clock time in ms after which a failed SIP login stops retrying; it stays -1 until the
     * first notification is accepted.
     */
    private long reconnectDeadline = -1;

    /**
     * Returns true only when the payload's registrationId equals the stored, non-empty one and its
     * type is known; in every other case nothing is queued.
     */
    public boolean handlePushNotification(HashMap<String, String> params) {
        Logger2.logDebug(TAG, "[TESTING] onNewPushNotification");
        String lastId = EmergencyLocationPrefs.getPushRegistrationId();
        String notificationId = params.get("registrationId");
        if (!TextUtils.isEmpty(lastId) && lastId.equals(notificationId)) {
            boolean eventProcessed = true;
            String eventType = params.get("type");
            if (PushEvent.newCallType.equals(eventType)) {
                NewCallEvent newCall = new NewCallEvent();
                newCall.parseParams(params);
                synchronized (pendingNotifications) { pendingNotifications.add(newCall); }
            } else if (PushEvent.deregType.equals(eventType)) {
                DeregEvent deregister = new DeregEvent();
                deregister.parseParams(params);
                synchronized (pendingNotifications) { pendingNotifications.add(deregister); }
            } else if (PushEvent.callUpdateType.equals(eventType)) {
                UccEvent uccEvent = new UccEvent();
                // Call update events take the raw map through setParams instead of being parsed.
                uccEvent.setParams(params);
                synchronized (pendingNotifications) { pendingNotifications.add(uccEvent); }

            } else if (PushEvent.mwiType.equals(eventType)) {
                MwiEvent mwiEvent = new MwiEvent();
                mwiEvent.parseParams(params);
                synchronized (pendingNotifications) { pendingNotifications.add(mwiEvent); }
            } else if (PushEvent.ringSplashType.equals(eventType)) {
                RingSplashEvent ringSplashEvent = new RingSplashEvent();
                ringSplashEvent.parseParams(params);
                synchronized (pendingNotifications) { pendingNotifications.add(ringSplashEvent); }
            } else {
                eventProcessed = false;
            }
            if (eventProcessed) {
                // Each accepted event moves the deadline to now plus 120000 ms, so a notification
                // at time t gives SIP until t plus two minutes to connect.
                reconnectDeadline = System.currentTimeMillis() + (120L*1000);
                CallController callController = CallController.getInstance();
                // Before controller init completes, events stay queued until a later call reaches
                // processNextNotification, for example through processNotificationsAsync.
                if (callController.isInitCompleted()) {
                    processNextNotification();
                }
            }
            return eventProcessed;
        } else {
            return false;
        }

    }

    /**
     * Drains on a new thread, so the caller is not blocked by the network state update or the SIP
     * work.
     */
    public void processNotificationsAsync() {
        new Thread() {
            @Override
            public void run() {
                processNextNotification();
            }
        }.start();

    }

    /**
     * Handles only the head of the queue and recurses to drain the rest. Java monitors are
     * reentrant, so recursive calls take the handler and list locks again without blocking. The
     * network state is refreshed on every pass.
     */
    private synchronized void processNextNotification() {
        Logger2.logDebug(TAG, "[TESTING] processNextNotification size: " + pendingNotifications.size());
        CallController callController = CallController.getInstance();
        callController.getSipConnectionManager().forceUpdateNetworkState2();
        synchronized (pendingNotifications) {
            if (pendingNotifications.isEmpty()) {
                return;
            }
            PushEvent nextNew = pendingNotifications.get(0);
            CallController controller = CallController.getInstance();
            SipConnectionManager sipConnectionManager = controller.getSipConnectionManager();
            final Context context = controller.getContext();
            Logger2.logDebug(TAG, "[TESTING] processNextNotification type: " + nextNew.getEventType());
            // DeviceTokenLimitExceeded drops the whole queue and logs out, or deregisters push
            // when there is no cached config. RegistrationFailed refreshes or clears restore info
            // but does not recurse, so later events wait for the next trigger. Any other reason
            // just removes the event.
            if (PushEvent.deregType.equalsIgnoreCase(nextNew.getEventType())) {
                pendingNotifications.remove(nextNew);
                String reason = ((DeregEvent) nextNew).getReason();
                if ("DeviceTokenLimitExceeded".equals(reason)) {
                    ToastUtils.showShortToast(context,
                            context.getString(ResourceStrings.push_notification_deregister));
                    pendingNotifications.clear();
                    if (controller.hasUCConfiguration()) {
                        controller.onPNForceLogout();
                    } else {
                        controller.clearRestoreInfo();
                        PushRegistration.deregisterAsync();
                    }
                } else if ("RegistrationFailed".equals(reason)) {
                    if (controller.hasUCConfiguration()) {
                        PushRegistration.forceRefreshAsync();
                    } else {
                        controller.clearRestoreInfo();
                    }
                }
            } else if (PushEvent.mwiType.equals(nextNew.getEventType())) {
                pendingNotifications.remove(nextNew);
                controller.notifyVoiceMailMessageCountChanged(((MwiEvent) nextNew)
                    .getNewVoiceMailCount());
                processNextNotification();
            } else if (PushEvent.ringSplashType.equals(nextNew.getEventType())) {
                pendingNotifications.remove(nextNew);
                controller.notifyRingSplash((RingSplashEvent) nextNew);
                processNextNotification();
            } else if (controller.isSipActive()) {
                if (sipConnectionManager.isSipConnected2()) {
                    Logger2.logVerbose(TAG, "[reconnectSip] handle notification");
                    pendingNotifications.remove(nextNew);
                    if (PushEvent.newCallType.equalsIgnoreCase(nextNew.getEventType())) {
                        controller.getSipCallManager().onPushNotification(
                                ((NewCallEvent) nextNew).getParams());
                        controller.onNewCallPushNotification();
                    } else if (PushEvent.uccType.equals(nextNew.getEventType())) {
                        controller.getSipCallManager().onPushNotification(
                                ((UccEvent) nextNew).getParams());
                    }
                    processNextNotification();
                } else {
                    if (controller.hasUCConfiguration()) {
                        Logger2.logVerbose(TAG, "[reconnectSip] initSIPFromPush ");
                        sipConnectionManager.addListener(this);
                        sipConnectionManager.initSipFromPush();
                    } else {
                        Logger2.logError(TAG, "[reconnectSip] initSIPFromPush - there is no cached config");
                        pendingNotifications.clear();
                    }

                }
            } else {
                Logger2.logError(TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");
                if (PushEvent.newCallType.equalsIgnoreCase(nextNew.getEventType())) {
                    String sender = ((NewCallEvent) nextNew).getSender();
                    String missedCallNumber = ((NewCallEvent) nextNew).getCallingNumber();
                    controller.showMissedCallsNotification(missedCallNumber,
                            sender);
                }
                pendingNotifications.clear();
            }
        }
    }

    @Override
    public void onSipLoginCompleted() {
        Logger2.logVerbose(TAG, "[reconnectSip] onSipLoginCompleted");
        onSipQuickLoginCompleted();
    }

    /**
     * Removes itself as listener, so each SIP start yields one callback. If still not connected
     * once the deadline has passed, the queue is dropped. Otherwise processing restarts on a new
     * thread, which calls initSipFromPush again if still disconnected. For example, with the
     * deadline 120 s after the notification, a callback at 30 s without a connection retries,
     * while one at 125 s clears the queue.
     */
    @Override
    public void onSipQuickLoginCompleted() {
        Logger2.logVerbose(TAG, "[reconnectSip] onSipQuickLoginCompleted");
        CallController controller = CallController.getInstance();
        SipConnectionManager sipConnectionManager = controller.getSipConnectionManager();
        sipConnectionManager.removeListener(this);
        if (!sipConnectionManager.isSipConnected2()
            && System.currentTimeMillis() >= reconnectDeadline) {
            Logger2.logError(TAG, "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect to server, do nothing");
            pendingNotifications.clear();
        } else {
            new Thread() {
                @Override
                public void run() {
                    processNextNotification();
                }
            }.start();
        }
    }

    /**
     * Stops listening and clears restore info; queued events are left in place.
     */
    @Override
    public void onSipLogoutCompleted() {
        Logger2.logVerbose(TAG, "[reconnectSip] onSipLogoutCompleted");
        CallController controller = CallController.getInstance();
        controller.getSipConnectionManager().removeListener(this);
        controller.clearRestoreInfo();
    }

    @Override
    public void onCallFunctionalityAvailable() {
        Logger2.logVerbose(TAG, "[reconnectSip] onCallFunctionalityAvailable");
    }

    @Override
    public void onCallFunctionalityUnavailable() {
        Logger2.logVerbose(TAG, "[reconnectSip] onCallFunctionalityUnavailable");
    }

}
