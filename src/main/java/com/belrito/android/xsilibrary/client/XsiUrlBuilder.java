package com.belrito.android.xsilibrary.client;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.FeatureCodes;
import com.belrito.android.xsilibrary.XsiResourceIds;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.call.DialEntry;
import com.belrito.android.xsilibrary.call.EndpointRef;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class XsiUrlBuilder
{
	
	private static final String TAG = "d";

	private String serverUrl;
	
	/**
	 * The base url to which various endpoint paths will be appended. 
	 * This includes the actions path and the XSI version path.
	 */
    private String baseUrl;

    /**
     * The XSI actions url without the version path.
     */
    private String rootUrl;

    /** Request components */
    private Context context;
    private String userName;
    
    /**
	 * Constructor
	 * 
	 * @param context - The application context.
	 * @param userName - The username that will be appended to all user endpoint paths
	 * @param serverUrl - The base url to which all endpoint paths will be appended. XSI Version is included to ensure compatibility
	 * @param actionsUrl - The actions path; the default one is used when empty.
	 */
    public XsiUrlBuilder(Context context, String userName, String serverUrl, String actionsUrl)
    {
    	String actionsPath;
    	this.context = context;
		this.userName = userName;
		this.serverUrl = serverUrl;
		
       if(TextUtils.isEmpty(actionsUrl))
       {
    	   actionsPath = context.getString(XsiResourceIds.DefaultIds.default_actions_path);
       }
       else
       {
    	   // A custom actions path is normalised to "/path/", so it joins the slash-stripped base
    	   // and the version needs no separator.
    	   if(!actionsUrl.startsWith("/"))actionsUrl="/"+actionsUrl;
    	   if(!actionsUrl.endsWith("/"))actionsUrl=actionsUrl+"/";
    	   actionsPath = actionsUrl;
       }
       
	   
       // The actions path is cut from the server url first, so that the check further down does
       // not see it and add it twice. serverUrl keeps this stripped form for the account and
       // endpoint urls.
       if(null != this.serverUrl && this.serverUrl.contains("/com.belrito.xsi-actions"))
       {
		   //ensure that the server url does not contain the actions path - it will be added automatically.
		   this.serverUrl = this.serverUrl.substring(0,this.serverUrl.indexOf("/com.belrito.xsi-actions"));
       }
	   this.baseUrl = this.serverUrl;

	   if(this.baseUrl != null)
	   {
		   //strip user path from the endpoint
		   if(this.baseUrl.endsWith("/user"))
		   {
			   this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - "/user".length());
		   }
		   //the actions path brings its own leading slash
		   if(this.baseUrl.endsWith("/"))this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
		   //append actions path if baseUrl doesn't contain it
		   if(!this.baseUrl.contains(actionsPath))
		   {
			   this.baseUrl = this.baseUrl + actionsPath;
		   }
		   // rootUrl is captured before the version is appended, so appendToRootUrl targets
		   // unversioned endpoints. Both stay null when serverUrl is null.
		   this.rootUrl = this.baseUrl;
		   String xsiVersion = context.getString(XsiResourceIds.DefaultIds.default_xsi_version);
		   // The endsWith check keeps the version from being appended twice when the url already
		   // ends with it.
		   if(!this.baseUrl.endsWith(xsiVersion))
		   {
			   this.baseUrl = this.baseUrl + xsiVersion;
		   }
	   }
    	
    }
    
    public StringBuilder directoryImpIdUrl(String impId)
    {
    	return buildUrl(directoriesPath()).append(DirectoryType.ENTERPRISE.getUrlPath()).append("?impId=").append(encodeUrlValue(impId)).append("/i");
    }

    public StringBuilder directoryUserIdUrl(String userId)
    {
    	return buildUrl(directoriesPath()).append(DirectoryType.ENTERPRISE.getUrlPath()).append("?userId=").append(encodeUrlValue(userId));
    }

	public StringBuilder directoryNumberUrl(String number, DirectoryType type, boolean exactSearch)
	{
		StringBuilder sb = buildUrl(directoriesPath()).append(type.getUrlPath());

		number = encodeSearchTerm(number, exactSearch);
		
		//truncate queries longer than 22 characters
		if(number.length() > 22)
		{
			number = number.substring(0, 21);
		}
		sb = sb.append("?number=").append(number);
		
		// Only the enterprise directory also matches extension and mobile number, with any field
		// matching.
		if(type == DirectoryType.ENTERPRISE)
		{
			if(number.length() <= 22)sb = sb.append("&extension=").append(number);
			sb = sb.append("&mobileNo=").append(number);
			sb = sb.append("&searchCriteriaModeOr=true");
		}
		return sb;
	}
	
	/**
	 * Enterprise directories take either the broad search or the name search. Every other type
	 * gets the name and number search.
	 */
	public StringBuilder directorySearchUrl(String searchTerm, String sortOrder, boolean exactSearch, DirectoryType type, boolean enterpriseSearch, boolean applySearchWildcard)
	{
		switch(type)
		{
		case ENTERPRISE: 
			if(enterpriseSearch) return enterpriseSearchUrl(searchTerm, sortOrder, exactSearch, applySearchWildcard);
			return enterpriseNameSearchUrl(searchTerm, applySearchWildcard);
		default: return scopedSearchUrl(searchTerm, type, applySearchWildcard);
		}
	}
	
	

	private StringBuilder enterpriseSearchUrl(String searchTerm, String sortOrder, boolean exactSearch, boolean applySearchWildcard)
	{
		StringBuilder sb = buildUrl(directoriesPath()).append(DirectoryType.ENTERPRISE.getUrlPath());

		// An empty term or a lone "*" adds no query, which requests the unfiltered enterprise
		// directory.
		if(!TextUtils.isEmpty(searchTerm) && !"*".equals(searchTerm))
		{
			searchTerm = encodeSearchTerm(searchTerm, applySearchWildcard);
			sb = sb.append("?name=").append(searchTerm).append("/i");
			// Each field is added only while the encoded term fits its length limit: number 25,
			// extension 22, mobileNo 30. Wildcards count, so "1234" is measured as "*1234*", 6
			// characters.
			if (exactSearch && searchTerm.length() <= 25)sb = sb.append("&number=").append(searchTerm);
			if (exactSearch && searchTerm.length() <= 22)sb = sb.append("&extension=").append(searchTerm);
			if (exactSearch && searchTerm.length() <= 30)sb = sb.append("&mobileNo=").append(searchTerm);
			sb = sb.append("&emailAddress=").append(searchTerm).append("/i");
			sb = sb.append("&impId=").append(searchTerm).append("/i");
			sb = sb.append("&userId=").append(searchTerm).append("/i");
			sb = sb.append("&searchCriteriaModeOr=true");
			
			if(null != sortOrder){ sb = sb.append("&sortColumn=").append(sortOrder);}
		}
		
		return sb;
	}

	private StringBuilder enterpriseNameSearchUrl(String searchTerm, boolean applySearchWildcard)
	{
		StringBuilder sb = buildUrl(directoriesPath()).append(DirectoryType.ENTERPRISE.getUrlPath());

		// searchTerm must not be null here, because indexOf is called before any emptiness check.
		int idxSeparator = searchTerm.indexOf(' ', 0);
		if(idxSeparator != -1)
		{
			String firstName = encodeSearchTerm(searchTerm.substring(0, idxSeparator).trim(), applySearchWildcard);
			// Everything after the first space is the last name, so "Ann Marie Smith" searches
			// first "Ann" and last "Marie Smith". Both must match, because the mode is not OR.
			String lastName = encodeSearchTerm(searchTerm.substring(idxSeparator, searchTerm.length()).trim(), applySearchWildcard);
			
			sb = sb.append("?firstName=").append(firstName).append("/i");
			sb = sb.append("&lastName=").append(lastName).append("/i");
			sb = sb.append("&searchCriteriaModeOr=false");
		}
		else if(!TextUtils.isEmpty(searchTerm) && !"*".equals(searchTerm))
		{
			searchTerm = encodeSearchTerm(searchTerm, applySearchWildcard);
			sb = sb.append("?firstName=").append(searchTerm).append("/i");
			sb = sb.append("&lastName=").append(searchTerm).append("/i");
			if (searchTerm.length() <= 25)sb = sb.append("&number=").append(searchTerm);
			if (searchTerm.length() <= 22)sb = sb.append("&extension=").append(searchTerm);
			if (searchTerm.length() <= 30)sb = sb.append("&mobileNo=").append(searchTerm);
			sb = sb.append("&emailAddress=").append(searchTerm).append("/i");
			sb = sb.append("&impId=").append(searchTerm).append("/i");
			sb = sb.append("&userId=").append(searchTerm).append("/i");
			sb = sb.append("&searchCriteriaModeOr=true");
		}
		
		return sb;
	}

	private StringBuilder scopedSearchUrl(String searchTerm, DirectoryType type, boolean applySearchWildcard)
	{

		StringBuilder sb = buildUrl(directoriesPath()).append(type.getUrlPath());

		if(!TextUtils.isEmpty(searchTerm) && !"*".equals(searchTerm))
		{
			searchTerm = encodeSearchTerm(searchTerm, applySearchWildcard);
			sb = sb.append("?name=").append(searchTerm).append("/i");
			sb = sb.append("&number=").append(searchTerm);
			sb = sb.append("&searchCriteriaModeOr=true");
		}
		
		return sb;
	}

	/**
	 * When the flag is true the key is only encoded. Otherwise any '*' is stripped and the key is
	 * wrapped, so "jo*hn" becomes "*john*". URLEncoder leaves '*' as is and turns a space into
	 * '+'.
	 */
	private String encodeSearchTerm(String key, boolean exactSearch)
	{
		if(exactSearch)
		{
			return encodeUrlValue(key);
		}
		else
		{
			return encodeUrlValue("*" + key.replace("*", "") + "*");
		}
	}
	/**
	 * Creates and returns the endpoint for /user/imrn. 
	 * @param source The source address from which the call originated.
	 * @param dest The destination to be called.
	 * @param conference The id associated with the conference.
	 * @param pin The pin needed to enter the conference; only sent when the conference is not sent as a room id.
	 * @param anonymous - If true, the conference id is sent as a room id.
	 * @return The imrn endpoint.
	 */
	public String imrnCallUrl(String source, String dest, String conference, String pin, boolean anonymous)
	{
		StringBuilder sb = buildUrl(imrnPath());
		sb=sb.append("?callingPartyAddress=").append(encodeUrlValue(source))
				.append("&calledPartyAddress=").append(encodeUrlValue(dest));
		// The conference goes as roomId when anonymous. Otherwise it goes as conferenceId, and
		// only then is the pin sent.
		if (!TextUtils.isEmpty(conference))
		{
			if(anonymous)
			{
				sb=sb.append("&roomId=").append(encodeUrlValue(conference));
			}
			else
			{

				sb=sb.append("&conferenceId=").append(encodeUrlValue(conference));
				if (!TextUtils.isEmpty(pin)) {
					sb=sb.append("&pin=").append(encodeUrlValue(pin));
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Creates and returns the endpoint for /user/newcall. 
	 * @param dest The destination to be called.
	 * @param conference The id associated with the conference.
	 * @param pin The pin needed to enter the conference; only sent when the conference is not sent as a room id.
	 * @param intercomInitiate - Not used.
	 * @param anonymous - If true, the conference id is sent as a room id.
	 * @return The newcall endpoint.
	 */
	public String newCallUrl(String dest, String conference, String pin, boolean intercomInitiate, boolean anonymous)
	{
		StringBuilder sb = buildUrl(newCallPath());
		sb=sb.append("?address=").append(encodeUrlValue(dest) );
		// The conference goes as roomId when anonymous. Otherwise it goes as conferenceId, and
		// only then is the pin sent.
		if (!TextUtils.isEmpty(conference))
		{
			if(anonymous)
			{
				sb=sb.append("&roomId=").append(encodeUrlValue(conference));
			}
			else
			{

				sb=sb.append("&conferenceId=").append(encodeUrlValue(conference));
				if (!TextUtils.isEmpty(pin)) {
					sb=sb.append("&pin=").append(encodeUrlValue(pin));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Create and returns the endpoint for /user/device.
	 * @return The device endpoint.
	 */
	public String deviceUrl()
	{
		return buildUrl(devicePath()).toString();
	}

	public String deviceTokenUrl(String user, String deviceId)
	{
		// Uri.Builder encodes the query values itself, so they are passed raw rather than through
		// encodeUrlValue.
		Uri.Builder builder = Uri.parse(buildUrl(deviceTokenPath()).toString()).buildUpon();
		builder.appendQueryParameter("deviceName", user);
		builder.appendQueryParameter("deviceLevel", deviceId);
		
		return builder.toString();
	}

	public String remoteOfficeUrl()
	{
		return buildUrl(servicesPath()).append("RemoteOffice").toString();
	}
	
	public String mobilityUrl()
	{
		return buildUrl(servicesPath()).append("BroadWorksMobility").toString();
	}
	
	public String mobilityIdentityUrl(String identity)
	{
		return buildUrl(servicesPath()).append("BroadWorksMobility").append(context.getString(XsiResourceIds.DefaultIds.default_mobile_identity_url)).append(identity).toString();
	}

	/**
	 * Appends the value of the given path to the XSI actions root and returns that value i.e. http://[XSI Server]/com.belrito.xsi-actions/[PATH]
	 * @param path - The path appended to the XSI root endpoint - this should start with a '/'.
	 * @return The full endpoint path.
	 */
	public String appendToRootUrl(String path)
	{
		StringBuilder url = new StringBuilder(this.rootUrl);
		String builtUrl = url.toString();
		if(builtUrl.endsWith("/")) url.deleteCharAt(url.length()-1);
		return url.append(path).toString();
	}
	
	public String loginTokenUrl()
	{
		return buildUrl(loginTokenPath()).toString();
	}
	
	public String voiceMessageUrl(String id)
	{
		StringBuilder url = buildUrl("/VoiceMessagingMessages");
		// A null id gives the url of the whole message list.
		if(null != id)
		{
			url.append("/").append(id);
		}
		
		return url.toString();

	}
	
	public String voiceMessageRefreshUrl()
	{
		StringBuilder url = buildUrl("/VoiceMessagingMessages");

		return url.append("/").append("Refresh").toString();
	}
	
	public String messageSummaryUrl()
	{
		return buildUrl("/calls/MessageSummary").toString();
	}

	public String logoutUrl()
	{
		return buildUrl("/j_logout").toString();
	}

	public String anywhereUrl()
	{
		return buildUrl(servicesPath()).append("BroadWorksAnywhere").toString();
	}
	
	public String callRecordingUrl()
	{
		return buildUrl(servicesPath()).append("CallRecording").toString();
	}
	
	public String facUrl()
	{
		return buildUrl(profilePath()).append("FAC").toString();
	}
	
	public String servicesUrl()
	{
		return buildUrl(servicesPath()).toString();
	}

	public String serviceUrl(int serviceType)
	{
		String serviceName = FeatureCodes.nameFor(serviceType);
		return buildUrl(servicesPath()).append(serviceName).toString();
	}
	
	public String profileUrl()
	{
		return buildUrl(profilePath()).toString();
	}


	public String locationUrl(String name)
	{
		return anywhereLocationBuilder().append(name).toString();
	}

	public String basicCallLogUrl()
	{
		return buildUrl(basicCallLogPath()).toString();
	}
	
	public String callLogUrl(CallLog callLog)
	{
		// received is checked before missed, and anything else is treated as placed.
		StringBuilder callLogEndpoint = callLog.isEnhanced() ? buildUrl(enhancedCallLogPath()) : buildUrl(basicCallLogPath());
		if(callLog.isReceived()) callLogEndpoint.append("received");
		else if (callLog.isMissed()) callLogEndpoint.append("missed");
		else callLogEndpoint.append("placed");
			
		return callLogEndpoint.append("/").append(callLog.getId()).toString();
	}

	public String enhancedCallLogUrl()
	{
		return buildUrl(enhancedCallLogPath()).toString();
	}
	
	/**
	 * Only 64, 32 and 128 add a suffix. Any other value returns the bare enhanced call log path.
	 */
	public  String callLogTypeUrl(int callLogType)
	{
		StringBuilder sb = buildUrl(enhancedCallLogPath());
		if (64 == callLogType)
		{
			sb = sb.append("received");
		}
		else if (32 == callLogType)
		{
			sb = sb.append("missed");
		}
		else if (128 == callLogType)
		{
			sb = sb.append("placed");
		}
		return sb.toString();
	}

	public String anywhereLocationBaseUrl()
	{
		return anywhereLocationBuilder().toString();
	}
	
	public String locationPathUrl(String name)
	{
		return anywhereLocationBuilder().append(name).toString();
	}

	public String personalAssistantUrl()
	{
		return buildUrl(servicesPath()).append("personalassistant").toString();
	}

	public String meetMeConferenceUrl()
	{
		return buildUrl(servicesPath()).append("meetmeconference").toString();
	}

	public String accountUrl(DialEntry e)
	{
		// Built from the stripped server url, not baseUrl. The note is appended without encoding.
		return serverUrl + e.getNote();
	}

	public String accountConferenceUrl(DialEntry e)
	{
		return serverUrl + e.getNote() + "/conference";
	}

	/**
	 * Built from the stripped server url, so the path must carry its own actions and version
	 * segments.
	 */
	public String endpointUrl(EndpointRef e)
	{
		return serverUrl + e.getPath();
	}

	public String passwordPortalUrl()
	{
		return buildUrl(profilePath()).append("Password/Portal").toString();
	}

	private StringBuilder anywhereLocationBuilder()
	{
		return buildUrl(servicesPath()).append("BroadWorksAnywhere").append("/Location/");
	}

	public String callsUrl()
	{
		return buildUrl(callsPath()).toString();
	}

	public String detachedCallUrl(String id)
	{
		return buildUrl(callsPath()).append("/").append(id).append("?allowDetached=true").toString();
	}

	/**
	 * Versions hang off the versioned base directly, with no user segment.
	 */
	public String versionsUrl()
	{
		return new StringBuilder(this.baseUrl).append("/").append("versions").toString();
	}

	public String collaborateUrl()
	{
		return buildUrl(servicesPath()).append("collaborate").toString();
	}
	
	/**
	 * Builds the user endpoint: base url, user path, encoded user name and the given path.
	 * @param path - The path appended after the user name.
	 * @return The builder holding the endpoint.
	 */
	private StringBuilder buildUrl(String path)
	{
		return new StringBuilder().append(this.baseUrl).append(userPath()).append(encodeUrlValue(userName)).append(path);
	}
	
	/**
	 * Returns an empty string if UTF-8 encoding throws, so a failed value yields an empty
	 * parameter rather than an exception.
	 */
	private String encodeUrlValue(String value)
	{
		String encoded = "";
		try
		{
			encoded = URLEncoder.encode(value, "UTF-8");
		} catch(UnsupportedEncodingException e)
		{
			Logger2.logException(TAG, "", e);
		}
		return encoded;
	}
	
	private String newCallPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_newcall_url);
	}

	private String servicesPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_services_url);
	}

	private String devicePath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_device_url);
	}

	private String deviceTokenPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_device_token_url);
	}
	
	private String basicCallLogPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_basic_calllog_url);
	}

	private String userPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_user_path);
	}
	
	private String enhancedCallLogPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_enhanced_calllog_url);
	}

	private String imrnPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_imrn_url);
	}

	private String directoriesPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_directories_url);
	}

	private String profilePath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_profile_url);
	}

	private String callsPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_calls_url);
	}

	private String loginTokenPath()
	{
		return context.getString(XsiResourceIds.DefaultIds.default_profile_logintoken);
	}

	public String anywherePortalUrl()
	{
		return buildUrl(directoriesPath()).append("broadworksanywhereportal").toString();
	}
}
