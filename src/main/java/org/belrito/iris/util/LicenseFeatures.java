/*
 * Reports which services and client licences the signed-in account has, through a lazily created
 * singleton. Each query goes through hasLicense. In UCaaS mode, hasLicense returns true for the
 * names in licenseNames. Otherwise it asks the XSI session's account info, and it uses a
 * per-feature default when there is no account info. Client-name queries check mobile licences
 * first and tablet ones only on request.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.CallSettingsData;

import java.util.Arrays;
import java.util.List;

import org.belrito.iris.call.XsiSessionManager;

import com.voicemanagercloud.app.android.R;

public class LicenseFeatures {
    /**
     * Not synchronized. reset() drops the instance, so the next getInstance() builds a new one.
     */
    private static LicenseFeatures instance = null;
    /**
     * Only these names are granted without the account in UCaaS mode; every other feature still
     * needs the account.
     */
    private List<String> licenseNames = Arrays.asList("Client License 17", 
	    "BroadTouch Business Communicator Mobile - Video", "BroadTouch Business Communicator Mobile - Audio",
	    "BroadTouch Business Communicator Mobile", "BroadTouch Business Communicator Tablet - Video",
	    "BroadTouch Business Communicator Tablet - Audio", "BroadTouch Business Communicator Tablet");

    public static LicenseFeatures getInstance() {
	if (instance == null) {
	    instance = new LicenseFeatures();
	}
	return instance;
    }
    
    public static void reset() {
	instance = null;
    }

    private boolean hasLicense(String licenseName, boolean defaultValue) {
	boolean result = defaultValue;
	// For example, in UCaaS mode "Client License 17" returns true without account info, while "Do
	// Not Disturb" still goes to the account.
	if (AppUtils.isUcaasMode() && licenseNames.contains(licenseName)) {
	    return true;
	}

	CallSettingsData accountInfo = XsiSessionManager.getInstance().getAccountInfo();
	// With no account info the default stands: isDoNotDisturb gives true and isCollaborateAudio
	// gives false.
	if (accountInfo != null) {
	    result = accountInfo.hasService(licenseName);
	}

	return result;
    }

    private boolean hasLicense(String licenseName) {
	return hasLicense(licenseName, false);
    }

    public boolean isCallForwardingAlways() {
	return hasLicense("Call Forwarding Always", true);
    }

    public boolean isCollaborateAudio() {
	return hasLicense("Collaborate - Audio", false);
    }
    
    public boolean isCollaborateVideo() {
	return hasLicense("Collaborate - Video", false);
    }

    public boolean isDoNotDisturb() {
	return hasLicense("Do Not Disturb", true);
    }

    public boolean isCallingLineIdBlocking() {
	return hasLicense("Calling Line ID Delivery Blocking", true);
    }
    
    /**
     * Tablet licences map to the mobile client strings. excludeBase skips the licence with no
     * audio or video suffix, so when only that licence exists the result is null.
     */
    private String getTabletClientName(boolean excludeBase) {
	if (hasLicense("BroadTouch Business Communicator Tablet - Video")) {
	    return "broadtouch business communicator mobile - video";
	} 
	else if (hasLicense("BroadTouch Business Communicator Tablet - Audio")) {
	    return "broadtouch business communicator mobile - audio";
	} 
	else if (!excludeBase && hasLicense("BroadTouch Business Communicator Tablet")) {
	    return "broadtouch business communicator mobile";
	}
	return null;
    }
    
    private String getMobileClientName(boolean excludeBase) {
	// Client License 17 counts the same as the mobile video licence.
	if (hasLicense("Client License 17") || 
		hasLicense("BroadTouch Business Communicator Mobile - Video")) {
	    return "broadtouch business communicator mobile - video";
	} 
	else if (hasLicense("BroadTouch Business Communicator Mobile - Audio")) {
	    return "broadtouch business communicator mobile - audio";
	} 
	else if (!excludeBase && hasLicense("BroadTouch Business Communicator Mobile")) {
	    return "broadtouch business communicator mobile";
	}
	return null;
    }

    public String getClientName(boolean useTablet, boolean excludeBase) {
	String clientName = getMobileClientName(excludeBase);
	// Tablet licences are checked only when useTablet is set and no mobile licence matched. For
	// example, with only a tablet video licence and useTablet false, the result is null.
	if ((TextUtils.isEmpty(clientName)) && (useTablet)) {
	    clientName = getTabletClientName(excludeBase);
	}
	return clientName;
    }

    public String getClientName(boolean useTablet) {
	return getClientName(useTablet, false);
    }

    // A client licence (mobile, or tablet on a tablet) allows VoIP calls
    public boolean isVoipLicensed() {
	// The isTablet boolean resource supplies useTablet, and excludeBase is false.
	return !TextUtils.isEmpty(getClientName(AppUtils.getAppContext().getResources().getBoolean(R.bool.isTablet)));
    }

    public boolean hasVoiceMessaging() {
	// Any one of the three names enables voice messaging, including both spellings of third-party
	// voice mail.
	return hasLicense("Voice Messaging User")
		|| hasLicense("Third-Party Voice Mail Support")
		|| hasLicense("Third Party Voice Mail Support");
    }
    
    public boolean hasBasicCallLogs() {
	return hasLicense("Basic Call Logs");
    }
    
    public boolean hasEnhancedCallLogs() {
	return hasLicense("Enhanced Call Logs");
    }
    
    public boolean hasIntegratedImp() {
	// UCaaS mode grants this without consulting the account.
	return AppUtils.isUcaasMode() || hasLicense("Integrated IMP");
    }
}
