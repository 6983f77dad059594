/*
 * Serializable snapshot of which call features a user has enabled and which the server supports,
 * plus the names of the services assigned to the user. Each feature is a FeatureState reached
 * through getFeature with an integer code from 200 to 223, and every enable and support getter and
 * setter goes through that lookup. Setting support for code 214 also sets it for 220 and 221. The
 * service-name helpers check membership in the list given to setServiceNames.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

public class CallSettingsData implements Serializable
{
    private static final long serialVersionUID = -1584467854534880323L;

    /**
     * Per-feature state: an enabled flag, a supported flag and an untyped data payload, which
     * toString prints for the forwarding and remote office entries. The fields are public and are
     * changed in place on the object getFeature returns.
     */
    static class FeatureState implements Serializable
    {
        private static final long serialVersionUID = -7190501076599679355L;
        public boolean bEnabled;
        public boolean bSupported;
        public Object data;
    }

    /**
     * volatile here covers only the reference; reads and writes of bEnabled, bSupported and data
     * inside a FeatureState are plain field accesses.
     */
    private volatile FeatureState dnd = new FeatureState();
    // call forwarding
    private volatile FeatureState callFwdAlways = new FeatureState();
    private volatile FeatureState callFwdNoAnswer = new FeatureState();
    private volatile FeatureState callFwdBusy = new FeatureState();
    private volatile FeatureState callFwdNotReachable = new FeatureState();
    private volatile FeatureState remoteOffice = new FeatureState();
    private volatile FeatureState callingIdBlocking = new FeatureState();
    private volatile FeatureState broadworksAnywhere = new FeatureState();
    private volatile FeatureState broadworksMobility = new FeatureState();
    private volatile FeatureState simRinging = new FeatureState();
    private volatile FeatureState callWaiting = new FeatureState();
    private volatile FeatureState voiceManage = new FeatureState();
    private volatile FeatureState voiceGreetings = new FeatureState();
    private volatile FeatureState voiceMessages = new FeatureState();
    private volatile FeatureState voiceThirdParty = new FeatureState();
    private volatile FeatureState callRecording = new FeatureState();
    private volatile FeatureState license19 = new FeatureState();
    private volatile FeatureState seqRing = new FeatureState();
    private volatile FeatureState callCenter = new FeatureState();
    private volatile FeatureState basicCallLogs = new FeatureState();
    private volatile FeatureState enhancedCallLogs = new FeatureState();
    private volatile FeatureState broadworksImrn = new FeatureState();
    
    private volatile FeatureState personalAssistant = new FeatureState();
    private volatile FeatureState callFromHiddenConfig = new FeatureState();
    
    /**
     * Stays null until setServiceNames runs, so it must be called before hasVoiceMessaging,
     * hasNWayCall, hasThreeWayCall or hasService.
     */
    private ArrayList<String> serviceNames;

    /**
     * Maps a feature code to its FeatureState. Codes do not follow field order; for example, 209
     * returns broadworksImrn and 210 returns license19. Any code outside 200 to 223 returns null.
     */
    public FeatureState getFeature(int feature)
    {
        switch (feature)
        {
        case 200:
            return dnd;
        case 201:
            return callFwdAlways;
        case 202:
            return callFwdNoAnswer;
        case 203:
            return callFwdBusy;
        case 204:
            return callFwdNotReachable;
        case 205:
            return remoteOffice;
            
        case 206:
            return callingIdBlocking;
        case 207:
            return broadworksAnywhere;
        case 208:
            return broadworksMobility;
        case 209:
            return broadworksImrn;
        case 210:
            return license19;
            
        case 211:
            return simRinging;
        case 212:
            return callWaiting;
        case 213:
            return seqRing;
            
        case 214:
            return voiceManage;
            
        case 215:
            return voiceThirdParty;
            
        case 216:
            return callCenter;
            
        case 217:
            return basicCallLogs;
        
        case 218:
            return enhancedCallLogs;
            
            
        case 219:
            return callRecording;
        case 220:
            return voiceGreetings;
        case 221:
            return voiceMessages;
        case 222:
            return personalAssistant;
        case 223: 
            return callFromHiddenConfig;
        }
        return null;
    }

    /**
     * The code must be one that getFeature maps, because its result is dereferenced directly; an
     * unmapped code raises NullPointerException. The same holds for the setters and for
     * isFeatureSupported.
     */
    public boolean isFeatureEnabled(int feature)
    {
        return getFeature(feature).bEnabled;
    }

    public void setFeatureEnabled(int feature, boolean bEnabled)
    {
        getFeature(feature).bEnabled = bEnabled;
    }

    public boolean isFeatureSupported(int feature)
    {
        return getFeature(feature).bSupported;
    }

    public void setFeatureSupported(int feature, boolean bEnabled)
    {
        getFeature(feature).bSupported = bEnabled;
        // voice management also covers greetings and messages
        if (feature == 214)
        {
            // Both get the same value, so clearing support for 214 clears 220 and 221 as well,
            // while setting 220 or 221 alone leaves 214 untouched.
            getFeature(220).bSupported = bEnabled;
            getFeature(221).bSupported = bEnabled;
        }
    }
    
    public void setServiceNames(ArrayList<String> serviceNames)
    {
        this.serviceNames = serviceNames;
    }
    
    /**
     * True if either service name is present. Matching is exact and case-sensitive, because
     * ArrayList.contains uses String.equals.
     */
    public boolean hasVoiceMessaging()
    {
        return serviceNames.contains("Voice Messaging User") || serviceNames.contains("Third-Party Voice Mail Support");
    }
                
    public boolean hasNWayCall()
    {
        return serviceNames.contains("N-Way Call");
    }
    
    public boolean hasThreeWayCall()
    {
        return serviceNames.contains("Three-Way Call");
    }
    
    public boolean hasService(String service)
    {
        return serviceNames.contains(service);
    }        

    @Override
    public String toString()
    {
        // Reports only some features: the enabled flags plus the data payloads of the four
        // forwarding entries and remote office. Supported flags and service names are not
        // included.
        return "CallSettingsData [dndEnable=" + dnd.bEnabled + ", callFwdAlwaysEnable=" +
               callFwdAlways.bEnabled + ", callFwdAlwaysTn=" + callFwdAlways.data +
               ", callFwdNoAnswerEnable=" + callFwdNoAnswer.bEnabled +
               ", callFwdNoAnswerTn=" + callFwdNoAnswer.data + ", callFwdBusyEnable=" +
               callFwdBusy.bEnabled + ", callFwdBusyTn=" + callFwdBusy.data +
               ", callFwdNotReachableEnable=" + callFwdNotReachable.bEnabled +
               ", callFwdNotReachableTn=" + callFwdNotReachable.data +
               ", remoteOfficeEnable=" + remoteOffice.bEnabled + ", remoteOffice-Tn=" +
               remoteOffice.data + ", hideNumber=" + callingIdBlocking.bEnabled + 
               ", voiceManageEnable=" + voiceManage.bEnabled + ", voiceThirdPartyEnable=" + 
               voiceThirdParty.bEnabled + ", broadworksAnywhere=" + broadworksAnywhere.bEnabled +
               ", broadworksMobility=" + broadworksMobility.bEnabled + ", broadworksImrn=" + broadworksImrn.bEnabled +
               ", license19=" + license19.bEnabled +
               " , personalAssistant=" + personalAssistant.bEnabled +
               "]";
    }
}
