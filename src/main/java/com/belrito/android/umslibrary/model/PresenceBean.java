/*
 * Holds one presence record that Gson fills from JSON, where each annotated field accepts a short
 * key or a longer alternate name. getShowValue turns a "busy" show value into "dnd" when the
 * priority is 100. The nested Location2 type is either read from JSON or built from an Android
 * Address, and it formats itself for display by choosing among city, region, country and the
 * localized text. getOffsetString produces the signed "hh:mm" offset string used both to fill and
 * to compare a location's time zone.
 */
package com.belrito.android.umslibrary.model;

import android.location.Address;
import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.serialization.GsonExclude;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.TimeZone;

public class PresenceBean implements Cloneable {
	
	private static final String TAG = "PresenceBean";
	
	public static final int PRIORITY_AVAILABLE = -10;
	public static final int PRIORITY_AWAY = -30;
	public static final int PRIORITY_DND = 100;
	/**
	 * Gson accepts either "jid" or "fullJid" when reading and writes "jid"; the other annotated
	 * fields follow the same rule with their own names.
	 */
	@SerializedName(value = "jid", alternate = "fullJid")
	private String jid;
	private String show;
	@SerializedName(value = "text", alternate = "freeText")
	private String status;

	@SerializedName(value = "pri", alternate = "priority")
	private int priority;
	private long timestamp;
	@SerializedName(value="expiration", alternate = "expTime")
	private String expTime;
	
	@SerializedName(value = "loc", alternate = "location")
	private Location2 location;
	@SerializedName("res")
	private String res;
	@SerializedName("alertMeFirst")
	private AlertMeFirst alertMeFirst;
	
	
	public String getShowValue() {
		return getShowValue(show);
	}
	
	/**
	 * Uses the passed show text but this bean's own priority, so a caller can map a value other
	 * than the stored one.
	 */
	public String getShowValue(String show2) {
		String showValue = show2;
	
		// The literal 100 equals PRIORITY_DND. For example, show "Busy" with priority 100 gives
		// "dnd", while "busy" with priority -10 stays "busy"; any other show value, null included,
		// is returned unchanged.
		if("busy".equalsIgnoreCase(show2) && priority == 100) {
			showValue = "dnd";
		}
		return showValue;
	}
	
	public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}
	
	private boolean attendedNumberEnabled = false;

	/**
	 * @return the attendedNumberEnabled
	 */
	public boolean isAttendedNumberEnabled() {
		return attendedNumberEnabled;
	}

	/**
	 * @param attendedNumberEnabled the attendedNumberEnabled to set
	 */
	public void setAttendedNumberEnabled(boolean attendedNumberEnabled) {
		this.attendedNumberEnabled = attendedNumberEnabled;
	}
	
	public enum PresenceState {
		PRESENCE_OFFLINE,
		PRESENCE_ONLINE,
		PRESENCE_AWAY,
		PRESENCE_BUSY,
		PRESENCE_CALL,
		PRESENCE_DND,
		PRESENCE_MEETING,
		PRESENCE_PENDING,
		PRESENCE_UNAVAILABLE,
		PRESENCE_TRAINING,
		PRESENCE_VACATION,
        PRESENCE_TEMP_OUT,
        PRESENCE_OUT_OF_OFFICE,
        PRESENCE_LUNCH,
        PRESENCE_GONE_FOR_DAY,
        PRESENCE_BUSINESS_TRIP,
		PRESENCE_AUTOMATIC;
	}

	public static class Location2 {
	
		@SerializedName("loctext")
		private String localizedText;
		@SerializedName(value = "cntry", alternate = "cnty")
		private String country;
		@SerializedName(value = "tz")
		private String timeZone;
		@GsonExclude
		private String countryCode;
		@SerializedName(value = "city", alternate = "lclt")
		private String city;
		@SerializedName(value = "reg")
		private String region;
		
		public Location2() {
			Logger2.logDebug(TAG, "Location Created");
		}
		
		/**
		 * Within this class countryCode is assigned only by the Address constructor, so other
		 * instances can match only through the country name.
		 */
		private boolean isUnitedStates() {
			return "US".equalsIgnoreCase(countryCode) || "United States".equalsIgnoreCase(country) || "USA".equalsIgnoreCase(country);
		}

		/**
		 * Leads with the city, else the region. For example, city "Austin", region "Texas",
		 * country "USA" gives "Austin, Texas"; city "Lyon", country "France" gives "Lyon, France";
		 * only country "France" gives "France"; with none of these the localized text is returned,
		 * which may be null.
		 */
		@Override
		public String toString() {
			String locationText = null;
			locationText = getCity();
			if(TextUtils.isEmpty(locationText)) {
				locationText = getRegion();
			}
			if(!TextUtils.isEmpty(locationText)) { // City or State available.
				if(isUnitedStates() || TextUtils.isEmpty(getCountry())) { // For the US or an unknown country, show the region instead of the country
					// Leaves out the region when it is already the lead text, so with no city and
					// region "Texas" the result is "Texas" and not "Texas, Texas".
					if(!TextUtils.isEmpty(getRegion()) && !locationText.equals(getRegion())) { // Check if city and region are different - then add it both.
						locationText += ", " + getRegion();
					}
					return locationText;
				} else {
					return locationText + ", " + getCountry();
				}
			} else if (!TextUtils.isEmpty(getCountry())){
				return getCountry();
			}
			return getLocalizedText();
		}

		public String getLocalizedText() {
			return localizedText;
		}

		public void setLocalizedText(String localizedText) {
			this.localizedText = localizedText;
		}

		public String getCountry() {
			return country;
		}
		
		public String getCity() {
			return city;
		}

		public String getRegion() {
			return region;
		}
		
		public String getTimeZone() {
			return timeZone;
		}
		
		public void setTimeZone(String timeZone) {
			this.timeZone = timeZone;
		}

		/**
		 * The time zone comes from the device default, not from the address. If an exception is
		 * thrown it is logged, and fields not yet assigned stay null.
		 */
		public Location2(Address address) {
			try {
				country = address.getCountryName();
				countryCode = address.getCountryCode();
				region = findAddressPart(address, 0);
				city = findAddressPart(address, 2);
				timeZone = getOffsetString(TimeZone.getDefault());
			}catch (Exception e){
				Logger2.logException(TAG,e.getMessage(),e);
			}
		}

		/**
		 * Walks admin area, sub-admin area, locality and sub-locality while keeping the last
		 * non-empty part seen, and returns it once the index reaches the level. Example at level
		 * 2: admin "State", sub-admin "County", locality empty gives "County". It returns null
		 * only when all four parts are empty.
		 */
		private String findAddressPart(Address address,int level) {
			String[] parts =  new String[] {
					address.getAdminArea(),
					address.getSubAdminArea(),
					address.getLocality(),
					address.getSubLocality(),
			};
			String locationText = null;
			for(int i =0 ; i < parts.length ; i++) {
				String locationTmp = parts[i];
				if(!TextUtils.isEmpty(locationTmp)) {
					locationText = locationTmp;
				}
				if(!TextUtils.isEmpty(locationText) && level <= i) {
					return locationText;
				}
			}
			return null;
		}
		
		/**
		 * Compares country, region and city case-insensitively, and compares the device's current
		 * offset with the stored timeZone. A null country, region or city on the new instance
		 * throws; the exception is caught and logged, and the result stays false.
		 */
		public boolean matchesAddress(Address address) {
			boolean result = false;
			try {
				Location2 tmp = new Location2(address);
				result =  tmp.country.equalsIgnoreCase(country) &&
						(getOffsetString(TimeZone.getDefault())).equalsIgnoreCase(timeZone) &&
						
						tmp.region.equalsIgnoreCase(region) &&
						tmp.city.equalsIgnoreCase(city);
			}catch (Exception e){
				Logger2.logException(TAG,e.getLocalizedMessage(),e);
			}
			return result;
			
		}
		
		
		
	}

	private String attendantNumber;
	/**
	 * Boxed, so isRingSplash returns null until a value is set.
	 */
	private Boolean ringSplash;
	private int type;
	private Date scfDate;
	public PresenceBean() {
		Logger2.logDebug(TAG, "PresenceBean");
	}
	
	/**
	 * Neither this constructor nor the next one logs, and both leave priority at 0, so
	 * getShowValue keeps "busy" until a priority is set.
	 */
	public PresenceBean(String show) {
		this.show = show;
	}
	
	public PresenceBean(String presence, int type) {
		this.show = presence;
		this.type = type;
	}

	public Date getScfDate() {
		return scfDate;
	}

	public void setScfDate(Date scfDate) {
		this.scfDate = scfDate;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getShow() {
		return show;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Location2 getLocation() {
		return location;
	}

	public void setLocation(Location2 sourceLocation) {
		this.location = sourceLocation;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getExpTime() {
		return expTime;
	}

	public void setExpTime(String expTime) {
		this.expTime = expTime;
	}

	public String getAttendantNumber() {
		return attendantNumber;
	}

	public void setAttendantNumber(String attendantNumber) {
		this.attendantNumber = attendantNumber;
	}

	public Boolean isRingSplash() {
		return ringSplash;
	}

	public void setRingSplash(Boolean value) {
		ringSplash = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	private boolean paEnabled;
	/**
	 * @return the paEnabled
	 */
	public boolean isPaEnabled() {
		return paEnabled;
	}

	/**
	 * @param paEnabled the paEnabled to set
	 */
	public void setPaEnabled(boolean paEnabled) {
		this.paEnabled = paEnabled;
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the same Location2, Date and
	 * AlertMeFirst objects.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public AlertMeFirst getAlertMeFirst() {
		return alertMeFirst;
	}

	public void setAlertMeFirst(AlertMeFirst alertMeFirst) {
		this.alertMeFirst = alertMeFirst;
	}

	/**
	 * Returns null for a null zone. Otherwise it takes the zone's offset at the current moment,
	 * daylight time included, converts it to minutes and formats sign, hours and minutes. Example:
	 * -18000000 ms gives -300 minutes, which gives "-05:00"; 19800000 ms gives "+05:30"; zero
	 * gives "+00:00".
	 */
	public static String getOffsetString(TimeZone timezone) {
		StringBuilder sb = new StringBuilder();
		if(timezone == null) {
			return null;
		}
		
		long millis = timezone.getOffset(System.currentTimeMillis());
		millis /= 60000;
		// The sign is recorded and the minutes made positive first, so the division and remainder
		// below give non-negative hours and minutes.
		if(millis < 0) {
			millis = - millis;
		    sb.append('-');
		} else {
			sb.append('+');
		}
		long hrs = millis / 60, mins = millis % 60;
		
		return String.format("%c%02d:%02d", sb.charAt(0), hrs, mins);
		
	}
}
