/*
 * Sixteen integer constants grouped under a nested holder class so callers can refer to them by
 * name; the values are consecutive and rise by one in alphabetical order of their names.
 */
package com.belrito.android.xsilibrary;

public final class XsiResourceIds
{

  /**
   * Static nested class, so each constant is reached as XsiResourceIds.DefaultIds.name without an
   * instance.
   */
  public final static class DefaultIds
  {
    /**
     * First value of the run; each following constant adds one, up to default_xsi_version.
     */
    public final static int default_actions_path = 2131755348;
    public final static int default_basic_calllog_url = 2131755349;
    public final static int default_calls_url = 2131755350;
    public final static int default_device_token_url = 2131755351;
    public final static int default_device_url = 2131755352;
    public final static int default_directories_url = 2131755353;
    public final static int default_enhanced_calllog_url = 2131755354;
    public final static int default_group_path = 2131755355;
    public final static int default_imrn_url = 2131755356;
    public final static int default_mobile_identity_url = 2131755357;
    public final static int default_newcall_url = 2131755358;
    public final static int default_profile_logintoken = 2131755359;
    public final static int default_profile_url = 2131755360;
    public final static int default_services_url = 2131755361;
    public final static int default_user_path = 2131755362;
    public final static int default_xsi_version = 2131755363;
  }
}
