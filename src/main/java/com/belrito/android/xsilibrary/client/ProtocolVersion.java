/*
 * Works out, from a server's VersionInfo2, which newer protocol version strings to send, and hands
 * them out through getters that fall back to "20.0". Until updateFromServerInfo runs, every flag
 * is false, so each version getter returns "20.0". Each flag comes from the server's major/minor
 * version and can also be switched on when a matching service item name appears under a known
 * service group path.
 */
package com.belrito.android.xsilibrary.client;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.ServiceGroup;
import com.belrito.android.xsilibrary.core.ServiceItem;
import com.belrito.android.xsilibrary.core.VersionInfo2;

/**
 * Protocol Version
 */
public class ProtocolVersion {
    /**
     * Each flag is assigned only in updateFromServerInfo, which overwrites all six together.
     */
    private boolean supports21_2Enterprise = false;
    private boolean supports21_1 = false;
    private boolean supports21_7 = false;
    private boolean supports21_5Enterprise = false;
    private boolean supports22Enterprise = false;
    private boolean supports22_5 = false;
    
    public ProtocolVersion() {
    }
    
    public String getVersionFor21_1() {
        return (supports21_1) ? "21.1" : "20.0";
    }
    
    public String getVersionFor21_7() {
        return (supports21_7) ? "21.7" : "20.0";
    }
    
    /**
     * Only the ENTERPRISE directory type gets a newer version. The checks run newest first, so a
     * 22.x server returns "22.0" even though its 21.5 and 21.2 flags are also true. Any other type
     * returns "20.0".
     */
    public String getEnterpriseVersion(DirectoryType directoryType) {
        if (supports22Enterprise && DirectoryType.ENTERPRISE == directoryType)
            return "22.0";
        if (supports21_5Enterprise && DirectoryType.ENTERPRISE == directoryType)
            return "21.5";
        else if (supports21_2Enterprise && DirectoryType.ENTERPRISE == directoryType)
            return "21.2";
        else
            return "20.0";
    }

    public String getVersionFor22_5() {
        return (supports22_5) ? "22.5" : "20.0";
    }

    public boolean getSupports21_5Enterprise() {
        return supports21_5Enterprise;
    }
    
    public void updateFromServerInfo(VersionInfo2 versionInfo) {
        // Worked example: a server reporting 21.5 gives oneWaySync false, perDeviceConfig true,
        // newEnterpriseDir true, perDeviceRegistrations false, feature2_1 true and feature2_5
        // false. So getEnterpriseVersion(ENTERPRISE) returns "21.5" and getVersionFor21_7 returns
        // "20.0".
        boolean oneWaySync = versionInfo.getMajor() > 21;
    	boolean perDeviceConfig = ((versionInfo.getMajor() > 21) || (versionInfo.getMajor() == 21 && versionInfo.getMinor() >= 5));
        boolean newEnterpriseDir = ((versionInfo.getMajor() > 21) || (versionInfo.getMajor() == 21 && versionInfo.getMinor() > 1)); 
        boolean perDeviceRegistrations = ((versionInfo.getMajor() > 21) || (versionInfo.getMajor() == 21 && versionInfo.getMinor() > 6));
        boolean feature2_1 = ((versionInfo.getMajor() > 21) || (versionInfo.getMajor() == 21 && versionInfo.getMinor() > 0));
        // feature2_5 needs 22.5 or later, and its group scan below is skipped once the version
        // number already grants it.
        boolean feature2_5 = ((versionInfo.getMajor() > 22) || (versionInfo.getMajor() == 22 && versionInfo.getMinor() > 4));

        // Scan the advertised service groups for newer API versions
        
        for(ServiceGroup group : versionInfo.getGroups()) {
            // Service items can only switch flags on, so a server that advertises a newer item
            // than its numeric version is treated as supporting it. oneWaySync and feature2_1 come
            // from the version number alone.
            if (group.getName().equals("/v2.0/user/%userid%/directories/enterprise")) {
                for(ServiceItem item : group.getServices()) {
                    if (item.getName().equals("21.2")) {
                        newEnterpriseDir = true;
                    }
                    if (item.getName().equals("21.5")) {
                        perDeviceConfig = true;
                    }
                }
            }
            else if (group.getName().equals("/v2.0/user/%userid%/profile")) {
                for(ServiceItem item : group.getServices()) {
                    if (item.getName().equals("21.7")) {
                        perDeviceRegistrations = true;
                    }
                }
            }
            else if (!feature2_5 && group.getName().equals("/v2.0/user/%userid%/voicemessagingmessages/refresh")) {
                for(ServiceItem item : group.getServices()) {
                    if (item.getName().equals("22.5")) {
                        feature2_5 = true;
                    }
                }
            }
        }
        
        // The flags are assigned only after the whole scan, so each call replaces the results of
        // an earlier update instead of merging with them.
        supports21_2Enterprise = newEnterpriseDir;
        supports21_5Enterprise = perDeviceConfig;
        supports22Enterprise = oneWaySync;
        supports21_1 = feature2_1;
        supports21_7 = perDeviceRegistrations;
        supports22_5 = feature2_5;
    }

    public String getDefaultVersion() {
        return "20.0";
    }

    public String getVersionForAuth(boolean bearerToken) {
        return bearerToken ? "20.0" : "19.0";
    }

    public String getFallbackVersion21() {
        return "21.0";
    }

    public String getBaseVersion21() {
        return "21.0";
    }

}
