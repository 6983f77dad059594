/*
 * Holds process-wide call settings in a lazily created singleton: outgoing call option, own
 * number, VoIP-over-cellular flag, server version and a ContactsState of service data. The
 * constructor seeds values from persisted preferences; `setOutgoingCallOption` and
 * `setOwnPhoneNumber` write back. `getOutgoingCallOption` turns the stored choice into the
 * effective one through configuration checks and `canCallBack`/`canCallThrough`. Those combine
 * service data, server major version, telephony hardware and whether SIP calls exist. `clear`
 * drops the instance, so the next `getInstance` reloads the persisted values.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.DeviceStatus;
import com.belrito.android.common.config.EmergencyLocationPrefs;
import com.belrito.android.common.permission.PermissionChecker;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.CallPreferences;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.ContactsState;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.belrito.android.xsilibrary.core.VersionInfo2;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.belrito.app.resources.AppResources.ResourceStrings;

import java.util.ArrayList;

public class CallSettings {

    /**
     * Volatile is required for the double-checked locking in `getInstance`, so no thread sees a
     * partly built instance.
     */
    private static volatile CallSettings            instance;
    /**
     * -1 means no option has been chosen.
     */
    private int                                     outgoingCallOption             = -1;
    /** used when no outgoing call option has been chosen */
    private int                                     outgoingCallOptionDefault      = 4;
    private boolean                                 isMyTelephoneNumberShown       = true;
    private boolean                                 voipOverCellularStateEnabled   = true;
    private ContactsState                           serviceInfo                    = new ContactsState();

    private boolean                                 isIdentityEnabled              = false;
    private VersionInfo2                            version;

    private String                                  ownPhoneNumber;

    private CallSettings() {
        outgoingCallOption = EmergencyLocationPrefs.getOutgoingCallOption();
        ownPhoneNumber = DeviceStatus.getOwnPhoneNumber();
        voipOverCellularStateEnabled = DeviceStatus.isVoipOverCellularEnabled();
    }

    public static CallSettings getInstance() {
        if (instance == null) {
            synchronized (CallSettings.class) {
                if (instance == null) {
                    instance = new CallSettings();
                }
            }
        }
        return instance;
    }

    public static void clear() {
        if (instance != null) {
            synchronized (CallSettings.class) {
                if (instance != null) {
                    instance = null;
                }
            }
        }
    }

    /**
     * Steps: the stored value becomes the default when the feature is disabled or nothing was
     * chosen. Then 3 becomes 4 if the cellular option is off, 1 becomes 4 if call-back is
     * impossible, and 0 becomes 4 if call-through is impossible. Example: stored -1, default 4 → 4
     * and returned. Stored 1 with `canCallBack()` false → 4. A default set to 0, 1 or 3 passes
     * through the same checks.
     */
    public int getOutgoingCallOption() {
        int outgoingCallOption = this.outgoingCallOption;

        if (!CallController.getInstance().getUCConfiguration().isOutgoingCallOptionEnabled()) {
            outgoingCallOption = outgoingCallOptionDefault;
        } else if (outgoingCallOption == -1) {
            outgoingCallOption = outgoingCallOptionDefault;
        }

        if (!CallController.getInstance().getUCConfiguration().isCellularCallOptionEnabled() && outgoingCallOption == 3) {
            outgoingCallOption = 4;
        } else if (!canCallBack() && outgoingCallOption == 1) {
            outgoingCallOption = 4;
        } else if (!canCallThrough() && outgoingCallOption == 0) {
            outgoingCallOption = 4;
        }

        return outgoingCallOption;
    }

    public void setOutgoingCallOption(int outgoingCallOption) {
        this.outgoingCallOption = outgoingCallOption;
        EmergencyLocationPrefs.setOutgoingCallOption(outgoingCallOption);
    }

    /**
     * Kept only in memory and lost on `clear()`, unlike the chosen option.
     */
    public void setOutgoingCallOptionDefault(int outgoingCallOptionDefault) {
        this.outgoingCallOptionDefault = outgoingCallOptionDefault;
    }

    /**
     * If no number is stored and the phone permission is granted, TelephonyManager's line number
     * is read on every call without being cached. Android may return null or an empty string
     * there.
     */
    public String getOwnPhoneNumber() {
        if (TextUtils.isEmpty(ownPhoneNumber) && PermissionChecker.hasPhonePermission())
            return ((TelephonyManager) CallController.getInstance().getContext()
                .getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        else
            return ownPhoneNumber;
    }

    public String getVOIPOverCellularState(Context context) {
        if (voipOverCellularStateEnabled) {
            return context.getString(ResourceStrings.voip_over_celluar_on);
        } else {
            return context.getString(ResourceStrings.voip_over_celluar_off);
        }
    }

    /**
     * Also pushes the new flag to CallController; the flag itself is not persisted here.
     */
    public void setVOIPOverCellularState(boolean voipOverCellularState) {
        voipOverCellularStateEnabled = voipOverCellularState;
        CallController.getInstance().setVOIPOverCellularState(voipOverCellularState);
    }

    /**
     * Persists the value; an empty value makes `getOwnPhoneNumber` fall back to TelephonyManager
     * when permitted.
     */
    public void setOwnPhoneNumber(String originator) {
        ownPhoneNumber = originator;
        DeviceStatus.setOwnPhoneNumber(originator);
    }

    public void setIdentityEnabled(boolean isIdentityEnabled) {
        this.isIdentityEnabled = isIdentityEnabled;
    }

    /**
     * Reads the loaded flag of `serviceInfo`, which `setHasRemoteOffice` writes.
     */
    public boolean hasRemoteOffice() {
        return serviceInfo.isLoaded();
    }

    private boolean hasAnywhere() {
        return serviceInfo.isContactListEnabled();
    }

    /**
     * Compares each contact's name with the own number and stops at the first match; a null or
     * empty list gives false.
     */
    private boolean isCapableOfAnywhereCallThrough() {
        boolean canThrough = false;
        ArrayList<DirectoryEntry> contacts = serviceInfo.getContacts();
        if (contacts != null && !contacts.isEmpty()) {
            for (DirectoryEntry directoryEntry : contacts) {
                canThrough = StringUtils.isPhoneNumberMatch(directoryEntry.getName(), getOwnPhoneNumber());
                if (canThrough) {
                    break;
                }
            }
        }

        return canThrough;
    }

    public boolean hasMobility() {
        return serviceInfo.isAutoAnswerEnabled();
    }

    /**
     * Requires `hasMobility()`. With server major version 21 or higher, the `isIdentityEnabled`
     * setting decides. With a lower version, or none set, the result is true; for example, major
     * 20 with mobility enabled gives true whatever the setting.
     */
    private boolean isMobilityIdentityEnabled() {
        boolean isIdentityEnabled = false;
        if (hasMobility()) {
            if (isBroadWorksVersionAbove21()) {
                isIdentityEnabled = this.isIdentityEnabled;
            } else {
                isIdentityEnabled = true;
            }
        }
        return isIdentityEnabled;
    }

    /**
     * With major version 20 or higher, either mobility identity or an anywhere match is enough;
     * otherwise only mobility identity counts. In both cases the own number must be shown, the
     * device must have telephony, call options must be enabled, and no SIP calls may exist. &&
     * stops at the first false term.
     */
    public boolean canCallThrough() {
        return (isBroadWorksVersionAbove20() ? isMobilityIdentityEnabled() || isCapableOfAnywhereCallThrough()
            : isMobilityIdentityEnabled())
            && isMyTelephoneNumberShown
            && hasPhoneCapabilities(CallController.getInstance().getContext())
            && CallController.getInstance().getUCConfiguration().isCallOptionsEnabled()
            && !CallController.getInstance().getSipCallManager().hasCalls();
    }

    /**
     * Needs any one of mobility identity, anywhere or remote office, plus call options enabled and
     * no SIP calls.
     */
    public boolean canCallBack() {
        return (isMobilityIdentityEnabled() || hasAnywhere() || hasRemoteOffice())
            && CallController.getInstance().getUCConfiguration().isCallOptionsEnabled()
            && !CallController.getInstance().getSipCallManager().hasCalls();
    }

    /**
     * PHONE_TYPE_NONE is what TelephonyManager reports on devices without a telephony radio.
     */
    private boolean hasPhoneCapabilities(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public boolean hasVoiceMail() {
        return serviceInfo.isSyncing();
    }

    public boolean hasAnywhereLoactions() {
        return serviceInfo.hasContacts();
    }

    public void setServiceInfo(ContactsState serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public boolean hasMobilityCallControl() {
        return serviceInfo.getPreferences().isNotify();
    }

    /**
     * Any match type other than NO_MATCH and NOT_A_NUMBER counts, so a SHORT_NSN_MATCH also
     * counts. The result is the first matching entry's `isHidden` value. If the contact list is
     * disabled or nothing matches, it returns false.
     */
    public boolean hasAnywhereCallControl(String callerId) {
        boolean isCallControlEnable = false;
        if (serviceInfo.isContactListEnabled()) {
            for (DirectoryEntry entry : serviceInfo.getContacts()) {
                PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(callerId,
                    entry.getName());
                boolean nsnMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType)
                    && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType);
                if (nsnMatch) {
                    isCallControlEnable = entry.isHidden();
                    break;
                }
            }
        }
        return isCallControlEnable;
    }

    public void setHasRemoteOffice(boolean hasRemoteOffice) {
        serviceInfo.setLoaded(hasRemoteOffice);
    }

    public void setHasVoiceMail(boolean hasVoiceMail) {
        serviceInfo.setSyncing(hasVoiceMail);
    }

    public void setBroadWorksVersion(VersionInfo2 versionInfo) {
        this.version = versionInfo;
    }

    /**
     * Both version checks return false until `setBroadWorksVersion` supplies a non-null version.
     */
    public boolean isBroadWorksVersionAbove20() {
        return hasBroadworksVersion() && version.getMajor() >= 20;
    }

    public boolean hasBroadworksVersion() {
        return version != null;
    }

    public boolean isBroadWorksVersionAbove21() {
        return hasBroadworksVersion() && version.getMajor() >= 21;
    }

    public void addLocation(DirectoryEntry contact) {
        serviceInfo.getContacts().add(contact);
    }

    /**
     * Replaces the first entry whose name equals `oldNumber` by plain String.equals, with no
     * phone-number matching; otherwise appends. `oldNumber` must not be null.
     */
    public void updateLocation(String oldNumber, DirectoryEntry newContact) {
        boolean contactIsUpdated = false;
        ArrayList<DirectoryEntry> contacts = serviceInfo.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            String contactNumber = contacts.get(i).getName();
            if (oldNumber.equals(contactNumber)) {
                contacts.set(i, newContact);
                contactIsUpdated = true;
                break;
            }
        }

        if (!contactIsUpdated) {
            addLocation(newContact);
        }
    }

    public void setMobilityData(CallPreferences mobilityData) {
        serviceInfo.setPreferences(mobilityData);
    }

    public void setAnywhereData(ContactList contactList) {
        serviceInfo.setContactList(contactList);
    }

    /**
     * The stored number is blanked, and persisted as "", only when it is hidden and CallController
     * says not to show it on login.
     */
    public void setMyTelephoneNumberShown(boolean isMyTelephoneNumberShown) {
        this.isMyTelephoneNumberShown = isMyTelephoneNumberShown;
        if (!isMyTelephoneNumberShown && !CallController.getInstance().toShowNumberOnLogin()) {
            setOwnPhoneNumber("");
        }
    }

    public String getMobilityPhoneNumber() {
        return serviceInfo.getPreferences().getMailbox();
    }
}
