package com.belrito.android.xsilibrary;

import java.util.HashMap;

/**
 * Maps service names to numeric feature codes, and codes back to service names. The two directions
 * are not inverses of each other.
 */
public class FeatureCodes
{

  /** Lookup hashmap for all feature codes. */
  final static HashMap<String, Integer> codesByName = new HashMap<String, Integer>()
  {
    private static final long serialVersionUID = 2759054726481952459L;

    /**
     * Construct the table.
     */
    {
      put("Do Not Disturb", 200);
      put("Call Forwarding Always", 201);
      put("Call Forwarding No Answer", 202);
      put("Call Forwarding Busy", 203);
      put("Call Forwarding Not Reachable", 204);
      put("Remote Office", 205);
      put("Calling Line ID Delivery Blocking", 206);
      put("BroadWorks Anywhere", 207);
      put("BroadWorks Mobility", 208);
      put("Simultaneous Ring Personal", 211);
      put("Call Waiting", 212);
      put("Third-Party Voice Mail Support", 215);
      put("Voice Messaging User", 214);
      put("Call Recording", 219);

      put("Client License 19", 210);

      put("Sequential Ring", 213);

      // All three call center tiers share code 216, so a code cannot be turned back into a single
      // tier name.
      put("Call Center - Basic", 216);
      put("Call Center - Standard", 216);
      put("Call Center - Premium", 216);

      put("Basic Call Logs", 217);
      put("Enhanced Call Logs", 218);

      put("Personal Assistant", 222);
    }
  };

  /**
   * Get the feature code by name.
   * @param name to lookup.
   * @return code or null if not found.
   */
  public static Integer codeFor(final String name)
  {
    // Lookup is exact and case-sensitive. An unknown name or null gives null, not a default code.
    return codesByName.get(name);
  }

  /**
   * Get the service name for a feature code.
   * 
   * @param id feature code
   * @return service name or "Unknown" if the code has none.
   */
  public static String nameFor(final int id)
  {
    // Codes 207 to 213 and 216 to 219 are in the table but have no service name here, so they give
    // "Unknown". Codes 220 and 221 have names here but no table entry.
    if (id == 200)
    {
      // "Do Not Disturb",
      return "DoNotDisturb";
    }
    else if (id == 201)
    {
      // "Call Forwarding Always",
      return "CallForwardingAlways";
    }
    else if (id == 202)
    {
      // "Call Forwarding No Answer",
      return "CallForwardingNoAnswer";
    }
    else if (id == 203)
    {
      // "Call Forwarding Busy",
      return "CallForwardingBusy";
    }
    else if (id == 204)
    {
      // "Call Forwarding Not Reachable",
      return "CallForwardingNotReachable";
    }
    else if (id == 205)
    {
      // "Remote Office",
      return "RemoteOffice";
    }
    else if (id == 206)
    {
      // "Calling Line ID Delivery Blocking",
      return "CallingLineIDDeliveryBlocking";
    }
    // This starts a new if rather than continuing the else-if chain. The effect is the same
    // because every branch above returns.
    if (id == 214)
    {
      // vvm
      return "VoiceMessaging";
    }
    else if (id == 220)
    {
      // vvm Greetings
      return "Greetings";
    }
    else if (id == 221)
    {
      // "Messages"
      return "VoiceMessagingMessages";
    }
    else if (id == 215)
    {
      // "Third-Party Voice Mail Support",
      return "ThirdpartyVoiceMailSupport";
    }
    else if (id == 222)
    {
      // "Personal Assistant",
      return "personalassistant";
    }

    return "Unknown";
  }

}
