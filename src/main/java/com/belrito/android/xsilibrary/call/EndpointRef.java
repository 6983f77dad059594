package com.belrito.android.xsilibrary.call;

/**
 * A Meet-Me conference on a bridge ({@link DialEntry}): its id, title, type, whether it is active,
 * start time, XSI path and PINs.
 */
public class EndpointRef
{
  private final DialEntry bridge;
  private final String id;
  private final String title;
  private final String type;
  private final boolean registered;
  private final String startTime;
  private final String path;
  private String moderatorPin;
  private String securityPin;

  public EndpointRef(DialEntry bridge, String id, String title, String type, boolean registered, String startTime, String path)
  {
    this.bridge = bridge;
    this.id = id;
    this.title = title;
    this.type = type;
    this.registered = registered;
    this.startTime = startTime;
    this.path = path;
  }

  public String getTitle()
  {
    return title;
  }

  public String getPath()
  {
    return path;
  }

  public boolean isRegistered()
  {
    return registered;
  }

  public String getBridgeId()
  {
    return bridge.getUri();
  }

  public String getRoomId()
  {
    return id;
  }

  public String getConfCallId()
  {
    return id;
  }

  public String getPin()
  {
    return moderatorPin;
  }

  public void setModeratorPin(String moderatorPin)
  {
    this.moderatorPin = moderatorPin;
  }

  public void setSecurityPin(String securityPin)
  {
    this.securityPin = securityPin;
  }

  /**
   * @return the dial-in data of the conference: the bridge's number, the conference id and PIN.
   */
  public ConferenceInfo getConferenceInfo()
  {
    ConferenceInfo info = new ConferenceInfo();
    info.setNumber(bridge.getDisplayName());
    info.setConfType(type);
    info.setRoomId(id);
    info.setBridgeId(bridge.getUri());
    info.setPin(moderatorPin);
    return info;
  }
}
