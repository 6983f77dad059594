/*
 * Brings the server-side call routing for the device's own number into line with whether the
 * device is active, then reports the outcome in a short toast. syncCallSettings works out one
 * target state and applies it in turn to three places: the mobility or identity settings, the
 * matching Anywhere location and the matching remote office. Each place is looked up through one
 * of the getMatching helpers, using the XsiClient from CallController. Each step has its own try
 * block, so a failure in one still lets the later ones run. The static notificationSent flag lives
 * across calls, so the "no locations" toast is shown once until a change or a disable re-arms it.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallPreferences;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.belrito.android.xsilibrary.core.IdentityData;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

import org.belrito.app.res.AppResources.ResourceStrings;

import java.util.Iterator;
import java.util.List;

/**
 * Holds only static members; no instance state is used.
 */
public class PushCallSettingsSync {
    
    
    private static final String TAG = Logger2.buildCcTag(PushCallSettingsSync.class);
    /**
     * Set after the "no locations" toast is shown. It is cleared whenever a run changes a
     * location, finds one already on, or targets the disabled state, so repeated runs with nothing
     * configured toast only once.
     */
    private static boolean notificationSent = false;

	/**
	 * Does nothing unless three things hold: location sync is on in the UC configuration, audio is
	 * enabled, and push is either connected or enabled.
	 */
	public static void syncCallSettings() {
        final CallController callController = CallController.getInstance();
        if (!callController.getUCConfiguration().isLocationSyncEnabled()) {
            return;
        }
        final Context context = callController.getContext();
        // runs only with audio enabled and push connected or enabled
        if (callController.isAudioEnabled() && (
                callController.arePNConnected()
                        || callController.getUCConfiguration().isPushEnabled())) {
            
            // The enclosing check already requires push to be connected or enabled, so the first
            // operand is false here and the target reduces to !DeviceStatus.isActive(). An
            // inactive device yields true, which turns locations on, and an active device yields
            // false.
            boolean enabled = (!(callController.arePNConnected()
                || callController.getUCConfiguration().isPushEnabled())
                    || !DeviceStatus.isActive());
            // With no own number nothing can be matched, so all updates are skipped and only the
            // final else may show the "no locations" toast.
            final String curNumber = CallSettings.getInstance().getOwnPhoneNumber();
            if (!TextUtils.isEmpty(curNumber)) {
                XsiClient xsiRequestManager = callController.getXsiRequestManager();
                // Each flag records one outcome and together they pick the toast: a mobility or
                // identity change, a remote office change, an Anywhere change, or a location
                // already on while the target is on. isAnywhereDisabled is set on a change in
                // either direction.
                boolean mobilityUpdate = false;
                boolean remoteOfficeUpdate = false;
                boolean locationUpdate = false;
                boolean isAnywhereDisabled = false;
                


        	    // Catches any Exception, runtime ones included, so a mobility failure does not
        	    // stop the Anywhere and remote office steps.
        	    try {
                    // Mobility is handled only when the controller's call settings data reports
                    // feature 208.
                    if (CallController.getInstance()
                            .getCallSettingsData().isFeatureSupported(208)) {
                        // The BroadWorks version is fetched from the server once and kept in
                        // CallSettings, because the version checks below depend on it.
                        if (!CallSettings.getInstance()
                                .hasBroadworksVersion()) {
                            CallSettings.getInstance()
                                    .setBroadWorksVersion(
                                            xsiRequestManager
                                                    .getBroadWorksVersion());
                        }

                        // Above version 21, auto-answer in the mobility data only gates the work,
                        // and the per-number switch is the identity's enabled flag rather than
                        // auto-answer itself.
                        if (CallSettings.getInstance()
                                .isBroadWorksVersionAbove21()) {
                            CallPreferences mobilityPrefs = xsiRequestManager.getMobilityData(true);
                            if (mobilityPrefs.isAutoAnswer()) {
                                Iterator<IdentityData> iterator = xsiRequestManager.getIdentities().iterator();
                                while (iterator.hasNext()) {
                                    IdentityData identityData = iterator.next();
                                    // Every identity is visited. A matching number whose state
                                    // differs is updated on the server and in CallSettings.
                                    // Otherwise any identity that is already enabled while the
                                    // target is on, matched or not, sets locationUpdate.
                                    if (StringUtils
                                            .isPhoneNumberMatch(identityData.getPhoneNumber(),
                                                    curNumber)
                                            && identityData.isEnabled() != enabled) {
                                        xsiRequestManager.setIdentityEnabled(identityData.getPhoneNumber(), enabled);
                                        CallSettings.getInstance().setIdentityEnabled(enabled);
                                        mobilityUpdate = true;
                                    } else if (!locationUpdate && enabled && identityData.isEnabled()) {
                                        locationUpdate = true;
                                    }
                                }
                            }
                        } else {
                            // Older servers keep the switch in the mobility data itself.
                            // Auto-answer is flipped and written back, then the mobility data is
                            // read again so CallSettings caches what the server returns.
                            boolean isBroadWorksVersion20 = CallSettings
                                    .getInstance().isBroadWorksVersionAbove20();
                            CallPreferences prefs = getMatchingMobilityData(curNumber);
                            if (prefs != null) {
                                if (prefs.isAutoAnswer() != enabled) {
                                    prefs.setAutoAnswer(enabled);
                                    xsiRequestManager.setMobilityData(prefs, isBroadWorksVersion20);
                                    CallPreferences updatedPrefs = xsiRequestManager
                                            .getMobilityData(isBroadWorksVersion20);
                                    CallSettings.getInstance()
                                            .setMobilityData(updatedPrefs);
                                    mobilityUpdate = true;
                                } else if (enabled && prefs.isAutoAnswer()) {
                                    locationUpdate = true;
                                }
                            }
                        }
                    }
        	    } catch (Exception ex) {
        	        Logger2.logException(TAG, "Can't handle mobility data", ex);
        	    }

        	    try {
                    // Only XsiException is caught here, so a runtime exception from this step
                    // leaves syncCallSettings and skips the remote office step and the toast.
                    DirectoryEntry entry = getMatchingAnywhereLocation(curNumber);
                    if (entry != null) {
                        if (entry.isFavorite() != enabled) {
                            // The Anywhere entry's favorite flag acts as its on/off state. After
                            // writing it by name, the whole Anywhere list is fetched again to
                            // refresh the cached copy.
                            entry.setFavorite(enabled);
                            xsiRequestManager.setAnywhereLocation(entry.getName(), entry);
                            ContactList contactList = xsiRequestManager.getAnywhereData();
                            CallSettings.getInstance().setAnywhereData(contactList);
                            isAnywhereDisabled = true;
                        } else if (enabled && entry.isFavorite()) {
                            locationUpdate = true;
                        }
                    }
                } catch (XsiException ex) {
                    Logger2.logException(TAG, "Can't handle anywhere data", ex);
                }
        	    
        	    // Skipped entirely when the controller says to ignore remote office, which leaves
        	    // remoteOfficeUpdate false.
        	    if (!callController.ignoreRemoteOffice()) {
        	    
	                try {
	                    RemoteOfficeData remoteOffice = getMatchingRemoteOffice(curNumber);
	                    if (remoteOffice != null) {
	                        if (remoteOffice.isEnabled() != enabled) {
	                            // This inner try lets a failed write be logged without setting
	                            // remoteOfficeUpdate. Errors from the lookup fall through to the
	                            // outer catch instead.
	                            try {
	                                // The new RemoteOfficeData carries the target state but keeps
	                                // the existing number, ring splash and ring count.
	                                xsiRequestManager.setRemoteOffice(205,
	                                        new RemoteOfficeData(enabled, remoteOffice.getNumber(),
	                                                remoteOffice.isRingSplash(), remoteOffice.getRings()));
	                                remoteOfficeUpdate = true;
	                            } catch (XsiException ex) {
	                                Logger2.logException(TAG, "Can't handle remote office data", ex);
	                            }
	                        } else if (enabled && remoteOffice.isEnabled()) {
	                            locationUpdate = true;
	                        }
	                    }
	                } catch (XsiException ex) {
	                    Logger2.logException(TAG, "Can't handle remote office data", ex);
	                }
        	    }
                // Notification messages
                int allTurnedMessageId;
                int mobilityRemoteTurnedMessageId;
                int oneTurnedMessageId;
                // The target picks the enable or disable wording; the feature names are passed as
                // format arguments below.
                if (enabled) {
                    
                    allTurnedMessageId = ResourceStrings.push_notification_enable_all;
                    mobilityRemoteTurnedMessageId = ResourceStrings.push_notification_enable_both;
                    oneTurnedMessageId = ResourceStrings.push_notification_enable_one;
                } else {
                    allTurnedMessageId = ResourceStrings.push_notification_disable_all;
                    mobilityRemoteTurnedMessageId = ResourceStrings.push_notification_disable_both;
                    oneTurnedMessageId = ResourceStrings.push_notification_disable_one;
                }
                // Any change, any location found already on, or a disable target re-arms the
                // one-time "no locations" toast.
                if (isAnywhereDisabled || mobilityUpdate || remoteOfficeUpdate || locationUpdate || !enabled) {
                    notificationSent = false;
                }
                
                // Branches run from most to fewest changes, so at most one toast is shown per run.
                // For example, with mobility and remote office changed but Anywhere unchanged, the
                // second branch shows the "both" message with the mobility and remote office
                // names. Pairs that include Anywhere reuse the same "both" string. Each catch
                // falls back to the bare message if formatting throws.
                if (isAnywhereDisabled && mobilityUpdate && remoteOfficeUpdate) {
                    try {
                        ToastUtils.showShortToast(context,
                                context.getString(allTurnedMessageId,
                                        context.getString(ResourceStrings.callsettings_broadworks_anywhere),
                                        context.getString(ResourceStrings.mobility_enabled),
                                        context.getString(ResourceStrings.callsettings_remote_office)));
                    } catch (Exception ex) {
                        ToastUtils.showShortToast(context, context.getString(allTurnedMessageId));
                    }
                } else if (mobilityUpdate && remoteOfficeUpdate) {
                    try {
                        ToastUtils.showShortToast(context,
                                context.getString(mobilityRemoteTurnedMessageId,
                                        context.getString(ResourceStrings.mobility_enabled),
                                        context.getString(ResourceStrings.callsettings_remote_office)));
                    } catch (Exception ex) {
                        ToastUtils.showShortToast(context, context.getString(mobilityRemoteTurnedMessageId));
                    }
                } else if (isAnywhereDisabled && remoteOfficeUpdate) {
                    try {
                        ToastUtils.showShortToast(context,
                                context.getString(mobilityRemoteTurnedMessageId,
                                        context.getString(ResourceStrings.callsettings_broadworks_anywhere),
                                        context.getString(ResourceStrings.callsettings_remote_office)));
                    } catch (Exception ex) {
                        ToastUtils.showShortToast(context, context.getString(mobilityRemoteTurnedMessageId));
                    }
                } else if (isAnywhereDisabled && mobilityUpdate) {
                    try {
                        ToastUtils.showShortToast(context,
                                context.getString(mobilityRemoteTurnedMessageId,
                                        context.getString(ResourceStrings.callsettings_broadworks_anywhere),
                                        context.getString(ResourceStrings.mobility_enabled)));
                    } catch (Exception ex) {
                        ToastUtils.showShortToast(context, context.getString(mobilityRemoteTurnedMessageId));
                    }
                } else if (isAnywhereDisabled) {
                    try {
                        ToastUtils.showShortToast(context,
                                context.getString(oneTurnedMessageId,
                                        context.getString(ResourceStrings.callsettings_broadworks_anywhere)));
                    } catch (Exception ex) {
                        ToastUtils.showShortToast(context, context.getString(oneTurnedMessageId));
                    }
                } else if (mobilityUpdate) {
                    try {
                        ToastUtils.showShortToast(context,
                                context.getString(oneTurnedMessageId,
                                        context.getString(ResourceStrings.mobility_enabled)));
                    } catch (Exception ex) {
                        ToastUtils.showShortToast(context, context.getString(oneTurnedMessageId));
                    }
                } else if (remoteOfficeUpdate) {
                    try {
                        ToastUtils.showShortToast(context,
                                context.getString(oneTurnedMessageId,
                                        context.getString(ResourceStrings.callsettings_remote_office)));
                    } catch (Exception ex) {
                        ToastUtils.showShortToast(context, context.getString(oneTurnedMessageId));
                    }
                } else if (enabled && !locationUpdate && !notificationSent) {
                    ToastUtils.showShortToast(context, context.getString(ResourceStrings.push_notification_no_locations));
                    notificationSent = true;
                }
            } else if (enabled && !notificationSent) {
                ToastUtils.showShortToast(context, context.getString(ResourceStrings.push_notification_no_locations));
                notificationSent = true;
            }
        }
    }

    /**
     * Returns fresh mobility data from the server, using the version flag from CallSettings. It
     * does so only when the cached call settings data supports feature 208 and the mailbox matches
     * the given number; otherwise it returns null.
     */
    public static CallPreferences getMatchingMobilityData(
            String locationPhone) throws XsiException, NullPointerException {
        CallController callController = CallController.getInstance();
        CallSettingsData settingsData = callController.getCachedCallSettingsData();
        if (settingsData != null && settingsData.isFeatureSupported(208)) {

            XsiClient xsiRequestManager = callController.getXsiRequestManager();
            CallPreferences mobilityData = xsiRequestManager
                    .getMobilityData(CallSettings.getInstance()
                            .isBroadWorksVersionAbove20());
            if (mobilityData != null) {
                // Any libphonenumber result other than NO_MATCH or NOT_A_NUMBER counts, so
                // EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH all match; an example is the same
                // national number written with and without a country code. A string that cannot be
                // parsed makes isNumberMatch return NOT_A_NUMBER rather than throw.
                MatchType matchType = PhoneNumberUtil
                        .getInstance()
                        .isNumberMatch(locationPhone,
                                mobilityData.getMailbox());
                if (!(MatchType.NO_MATCH.equals(matchType) || MatchType.NOT_A_NUMBER
                        .equals(matchType))) {
                    return mobilityData;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first identity in the server list whose number matches under
     * StringUtils.isPhoneNumberMatch. It returns null when feature 208 is missing from the cached
     * data, the list is empty, or nothing matches.
     */
    public static IdentityData getMatchingIdentity(String locationPhone)
            throws XsiException, NullPointerException {

        CallController callController = CallController.getInstance();
        CallSettingsData settingsData = callController.getCachedCallSettingsData();
        if (settingsData != null && settingsData.isFeatureSupported(208)) {
            XsiClient xsiRequestManager = callController.getXsiRequestManager();
            Iterator<IdentityData> iterator = xsiRequestManager.getIdentities().iterator();
            while (iterator.hasNext()) {
                IdentityData identityData = iterator.next();
                if (StringUtils.isPhoneNumberMatch(identityData.getPhoneNumber(), locationPhone)) {
                    return identityData;
                }
            }
        }
        return null;
    }

    /**
     * Scans the server's Anywhere list in order and returns the first entry whose name matches the
     * number, using the same rule as getMatchingMobilityData. It needs feature 207 in the cached
     * data. The caller edits this entry and writes it back under its name.
     */
    public static DirectoryEntry getMatchingAnywhereLocation(
            String locationPhone) throws XsiException {
        CallController callController = CallController.getInstance();
        CallSettingsData settingsData = callController.getCachedCallSettingsData();
        if (settingsData != null && settingsData.isFeatureSupported(207)) {
            XsiClient xsiRequestManager = callController.getXsiRequestManager();
            ContactList contactList = xsiRequestManager.getAnywhereData();
            if (contactList != null) {
                List<DirectoryEntry> list = contactList.getEntries();
                for (DirectoryEntry entry : list) {
                    MatchType matchType = PhoneNumberUtil
                            .getInstance()
                            .isNumberMatch(locationPhone, entry.getName());
                    if (!(MatchType.NO_MATCH.equals(matchType) || MatchType.NOT_A_NUMBER
                            .equals(matchType))) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    
	/**
	 * Fetches the remote office under feature 205 and returns it only if its number is non-empty
	 * and matches. An empty number returns null before libphonenumber is called.
	 */
	public static RemoteOfficeData getMatchingRemoteOffice(String locationPhone) throws XsiException {
		
	    CallController callController = CallController.getInstance();
	    CallSettingsData settingsData = callController.getCachedCallSettingsData();
	    if (settingsData != null && settingsData.isFeatureSupported(205)) {
            XsiClient xsiRequestManager = callController.getXsiRequestManager();
	        RemoteOfficeData remoteOffice = xsiRequestManager.getRemoteOffice(205);
	        if (remoteOffice != null) {
	            String remoteNumber = remoteOffice.getNumber();
	            if (!TextUtils.isEmpty(remoteNumber)) {
	                MatchType matchType = PhoneNumberUtil.getInstance()
                            .isNumberMatch(locationPhone, remoteNumber);
	                if (!(MatchType.NO_MATCH.equals(matchType)
                        || MatchType.NOT_A_NUMBER.equals(matchType))) {
	                    return remoteOffice;
	                }
	            }
	        }
	    }
	    return null;
	}
}
