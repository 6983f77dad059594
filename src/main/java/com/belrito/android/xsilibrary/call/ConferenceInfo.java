package com.belrito.android.xsilibrary.call;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.util.StringUtils;

import java.io.Serializable;

/**
 * Contains the Conference information. Conference Type: UVS, Meet-me or other.
 */
public class ConferenceInfo implements Serializable
{

  private static final long serialVersionUID = -3195579974795664073L;
  /**
   * Conference Number the phone dials to join the conference.
   */
  private String number = "";
  /**
   * Conference type - UVS, Meet-me or Other
   */
  private String confType = "Other";
  /**
   * Room id of the conference
   */
  private String roomId = "";
  /**
   * Conference Bridge Id
   */
  private String bridgeId = "";
  /**
   * PIN required to join the conference
   */
  private String pin = "";
  /**
   * Conference number formatted like vCard. (number;roomId;pin)
   */
  private String vCardNumber = "";

  /**
   * The pilot number dialled before the conference, and the digits dialled once connected.
   */
  private String pilotNumber = "";
  private String callToDialString = "";

  public ConferenceInfo()
  {

  }

  /**
   * Get conference number phone dials to join the conference.
   * 
   * @return conference number
   */
  public String getNumber()
  {
    return number;
  }

  /**
   * Set the conference number. The value is normalized before being stored.
   * 
   * @param number Conference number
   */
  public void setNumber(String number)
  {
    // Number, room id, bridge id and pin pass through StringUtils.normalize. Type, pilot number
    // and dial string are stored as given.
    this.number = StringUtils.normalize(number);
  }

  /**
   * Get the conference type.
   * 
   * @return conference type
   */
  public String getConfType()
  {
    return confType;
  }

  /**
   * Set the conference type.
   * 
   * @param confType UVS, Meet-me, etc...
   */
  public void setConfType(String confType)
  {
    this.confType = confType;
  }

  public String getRoomId()
  {
    return roomId;
  }

  public void setRoomId(String roomId)
  {
    this.roomId = StringUtils.normalize(roomId);
  }

  public void setBridgeId(String bridgeId)
  {
    this.bridgeId = StringUtils.normalize(bridgeId);
  }

  public String getPin()
  {
    return pin;
  }

  public void setPin(String pin)
  {
    this.pin = StringUtils.normalize(pin);
  }

  public String getPilotNumber()
  {
    return pilotNumber;
  }

  public void setPilotNumber(String pilotNumber)
  {
    this.pilotNumber = pilotNumber;
  }

  public String getCallToDialString()
  {
    return callToDialString;
  }

  public void setCallToDialString(String callToDialString)
  {
    this.callToDialString = callToDialString;
  }

  public String getVCardNumber()
  {
    return vCardNumber;
  }

  @Override
  /**
   * Compare this conference info to another one..
   */
  public boolean equals(Object o)
  {
    if (o == null) return false;
    if (!(o instanceof ConferenceInfo)) return false;

    ConferenceInfo cInfo = (ConferenceInfo) o;

    // vCardNumber takes part, so two objects with identical fields compare unequal until
    // buildVCardNumber has run on both or on neither. pilotNumber and callToDialString are
    // ignored.
    return sameValue(number, cInfo.number) && sameValue(confType, cInfo.confType)
        && sameValue(roomId, cInfo.roomId) && sameValue(bridgeId, cInfo.bridgeId)
        && sameValue(pin, cInfo.pin) && sameValue(vCardNumber, cInfo.vCardNumber);
  }

  private boolean sameValue(String one, String other)
  {
    // Null and empty count as the same value.
    if (TextUtils.isEmpty(one)) return TextUtils.isEmpty(other);

    return one.equals(other);
  }

  @Override
  public int hashCode()
  {

    // Requires every field here to be non-null. They all start as empty strings.
    return number.hashCode() + 13 + confType.hashCode() + roomId.hashCode() + bridgeId.hashCode()
        + pin.hashCode() + vCardNumber.hashCode();
  }

  /**
   * Stores number;roomId[;pin] in vCardNumber, leaving the pin out for UVS. For example, number
   * 5551000, room 42, pin 9 gives "5551000;42;9", or "5551000;42" for UVS. The setters never
   * refresh vCardNumber, so call this after them.
   */
  public void buildVCardNumber()
  {

    StringBuilder builder = new StringBuilder();

    builder.append(this.number);
    builder.append(";");
    builder.append(this.roomId);

    if (!TextUtils.isEmpty(this.pin) && !"UVS".equalsIgnoreCase(this.confType))
    {
      builder.append(";");
      builder.append(this.pin);
    }
    this.vCardNumber = builder.toString();
  }

  /**
   * Get the dial string used to join conference call.
   * 
   * @return formatted conference number as 'conference number;roomId;pin'
   */
  public String getDialString()
  {
    // Unlike the vCard form, separators are stripped and the bridge id is used when there is no
    // number. With neither, the result starts with ";".
    StringBuilder builder = new StringBuilder();
    if (!TextUtils.isEmpty(this.number))
    {
      builder.append(PhoneNumberUtils.stripSeparators(this.number));
    }
    else if (!TextUtils.isEmpty(this.bridgeId))
    {
      builder.append(this.bridgeId);
    }

    builder.append(";");
    builder.append(this.roomId);

    if (!TextUtils.isEmpty(this.pin) && !"UVS".equalsIgnoreCase(this.confType))
    {
      builder.append(";");
      builder.append(this.pin);
    }
    return builder.toString();
  }

  /**
   * Build the SIP URI for the UVS type conference. sip:phoneNumber;
   * roomid=numeric_or_string[@hostname]
   * 
   * @return SIP URI
   */
  private String buildUvsSipUri()
  {
    // The part of the bridge id before "@" becomes the user part, and the part from "@" on is
    // added after the room id. For example, bridge "700@host" and room 12 give
    // "sip:700;roomid=12@host". The host is added only when the bridge id, not the number,
    // supplied the user part.
    StringBuffer buffer = new StringBuffer();
    boolean bridgeIdAdded = false;

    buffer.append("sip:");

    if (!TextUtils.isEmpty(this.number))
    {
      buffer.append(PhoneNumberUtils.stripSeparators(this.number));
    }
    else if (!TextUtils.isEmpty(this.bridgeId))
    {
      if (this.bridgeId.contains("@"))
      {
        buffer.append(this.bridgeId.substring(0, this.bridgeId.indexOf("@")));
      }
      else
      {
        buffer.append(this.bridgeId);
      }
      bridgeIdAdded = true;

    }

    // roomid is written even when the room id is empty.
    buffer.append(";roomid=");
    buffer.append(this.roomId);

    if (bridgeIdAdded && this.bridgeId.contains("@"))
    {
      buffer.append(this.bridgeId.substring(this.bridgeId.indexOf("@")));
    }
    return buffer.toString();
  }

  /**
   * Build the SIP URI for Meet-Me Bridge type conference. Example: sip:phoneNumber;
   * confid=numeric_or_string[;pin=pin][@hostname]
   * 
   * @return SIP URI
   */
  private String buildMeetMeSipUri()
  {
    StringBuffer buffer = new StringBuffer();
    boolean bridgeIdAdded = false;

    buffer.append("sip:");

    if (!TextUtils.isEmpty(this.number))
    {
      buffer.append(PhoneNumberUtils.stripSeparators(this.number));
    }
    else if (!TextUtils.isEmpty(this.bridgeId))
    {
      if (this.bridgeId.contains("@"))
      {
        buffer.append(this.bridgeId.substring(0, this.bridgeId.indexOf("@")));
      }
      else
      {
        buffer.append(this.bridgeId);
      }
      bridgeIdAdded = true;
    }


    // Unlike UVS, confid and pin are added only when present, and the pin is kept for Meet-me.
    if (!TextUtils.isEmpty(this.roomId))
    {
      buffer.append(";confid=");
      buffer.append(this.roomId);
    }

    if (!TextUtils.isEmpty(this.pin))
    {
      buffer.append(";pin=");
      buffer.append(this.pin);
    }

    if (bridgeIdAdded && this.bridgeId.contains("@"))
    {
      buffer.append(this.bridgeId.substring(this.bridgeId.indexOf("@")));
    }
    return buffer.toString();
  }

  /**
   * Build the dial URI for Plain number type conference: number;roomId;pin, with a '#' after a
   * room id or pin that ends in a digit.
   * 
   * @return dial URI
   */
  private String buildPlainSipUri()
  {
    StringBuffer buffer = new StringBuffer();

    // Only the number is used here; the bridge id is ignored. A '#' follows a room id or pin
    // ending in a digit. For example, number 5551000, room 42, pin 7 gives "5551000;42#;7#".
    buffer.append(PhoneNumberUtils.stripSeparators(this.number));

    if (!TextUtils.isEmpty(this.roomId))
    {
      buffer.append(";");
      buffer.append(this.roomId);
      if (Character.isDigit(buffer.charAt(buffer.length() - 1)))
      {
        buffer.append("#");
      }
    }

    if (!TextUtils.isEmpty(this.pin))
    {
      buffer.append(";");
      buffer.append(this.pin);
      if (Character.isDigit(buffer.charAt(buffer.length() - 1)))
      {
        buffer.append("#");
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the SIP URI for this conference, built according to the conference type.
   * 
   * @return SIP URI
   */
  public String getSipUri()
  {
    // The type match ignores case. Any other value, including the default "Other", builds the
    // plain form.
    if ("UVS".equalsIgnoreCase(this.confType))
    {
      return this.buildUvsSipUri();
    }
    else if ("Meet-me".equalsIgnoreCase(this.confType))
    {
      return this.buildMeetMeSipUri();
    }
    else
    {
      return this.buildPlainSipUri();
    }
  }

  /**
   * This method will check if the given uri matches with this conference's built sip uri. If they
   * match, that mean the conference uris are same. Only UVS and Meet-me conferences can match.
   * 
   * @param uri
   * @return true if the uri matches
   */
  public boolean matchesSipUri(String uri)
  {
    // Plain conferences never match. The comparison is exact and case-sensitive, and uri must not
    // be null.
    if ("UVS".equalsIgnoreCase(this.confType))
    {
      return uri.equals(this.buildUvsSipUri());
    }
    else if ("Meet-me".equalsIgnoreCase(this.confType))
    {
      return uri.equals(this.buildMeetMeSipUri());
    }
    else
    {
      return false;
    }
  }
}
