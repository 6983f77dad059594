package com.belrito.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorInt;

import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.common.login.RegionInfo;
import com.belrito.android.log.AppVersion;
import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.client.AuthInfo;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.model.ServerEndpoint;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.branding.res.ui.values.AppResources;

public class AppUtils {

	private static final String logTag = "com.belrito.android.common.m.d";

	/**
	 * List of basic or advanced login region entries.
	 */
	private static List<RegionInfo> loginEntries;

	/**
	 * Indicates if there is exactly one login entry and it is not a preset.
	 * @return Only one login entry which is not a preset.
	 */
	public static boolean isSingleLoginEntry() {
		List<RegionInfo> entries = getLoginEntries();
		return entries.size() == 1 && !entries.get(0).isPreset();
	}

	/**
	 * Verifies if there is a preset entry defined.
	 * @param entries Entries to be verified.
	 * @return {@code true} If there is a preset entry defined.
	 */
	private static boolean hasUserDefinedEntry(List<RegionInfo> entries) {
		for (RegionInfo RegionInfo : entries) {
			if (RegionInfo.isPreset()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Indicates if a server is part of the defined entries.
	 * @param hostname Server to be checked.
	 * @return {@code true} If server is part of defined entries.
	 */
	public static boolean containsHostname(String hostname) {
		List<RegionInfo> entries = getLoginEntries();
		for (RegionInfo RegionInfo : entries) {
			if (hostname.equals(RegionInfo.getId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the login entries, loading them when needed.
	 * @return Login entries.
	 */
	public static List<RegionInfo> getLoginEntries() {
		if (loginEntries == null || SessionManager.getInstance().isRemembered()) {
			loadLoginEntries();
		}
		return loginEntries;
	}

	public static void updateLoginCredentials() {
		if (loginEntries == null) {
			return;
		}

		for (RegionInfo entry : loginEntries) {
			if (entry.isPreset()) {
				String credentials = SessionManager.getInstance().getSessionToken();
				String descrpiption = SessionManager.getInstance().getLoginName();
				if (!credentials.isEmpty()) {
					entry.setId(credentials);
					entry.setLoginUrl(descrpiption);
				}

				return;
			}
		}
	}

	/**
	 * Load login entries.
	 */
	private static void loadLoginEntries() {
		Locale currentLocale;

		SessionManager appData = SessionManager.getInstance();
		Resources resources = appData.getContext().getResources();

		// Clear existing entries.
		loginEntries = new ArrayList<RegionInfo>();

		// Try fetch user account.
		if (!TextUtils.isEmpty(appData.getUserId())) {
			RegionInfo RegionInfo = new RegionInfo();
			RegionInfo.setId(appData.getUserId());
			RegionInfo.setLoginUrl(appData.getPassword());
			RegionInfo.setDescription(appData.getAccountName());
			RegionInfo.setPreset(false);
			loginEntries.add(RegionInfo);
			return;
		}

		// Get basic/advanced entries.
		TypedArray loginArray = resources.obtainTypedArray(AppResources.Arrays2.loginMenu);

		// Try to force a user defined entry based on SessionManager.
		String credentialId = appData.getSessionToken();
		String credentialDescription = appData.getLoginName();

		try {
			// Each entry spans five consecutive array items.
			final int arrayEntries = 5;

			for (int i = 0; i < loginArray.length(); i = i + arrayEntries) {
				RegionInfo RegionInfo = new RegionInfo();
				RegionInfo.setLocale(loginArray.getString(resources.getInteger(AppResources.Integers.locale) + i));
				if ("user_defined".equalsIgnoreCase(RegionInfo.getLocale())) {
					RegionInfo.setPreset(true);
				}
				RegionInfo.setName(loginArray.getString(resources.getInteger(AppResources.Integers.regionName) + i));
				if (RegionInfo.isPreset() && TextUtils.isEmpty(RegionInfo.getName())) {
					RegionInfo.setName(resources.getString(AppResources.Strings.login_regions_advanced));
				}

				// For preset entries which should be prefilled with user data.
				if (RegionInfo.isPreset() && !credentialId.isEmpty()) {
					RegionInfo.setId(credentialId);
					RegionInfo.setLoginUrl(credentialDescription);
				} else {
					RegionInfo.setId(loginArray.getString(resources.getInteger(AppResources.Integers.hostname) + i));
					RegionInfo.setLoginUrl(loginArray.getString(resources.getInteger(AppResources.Integers.xsiactionsstring) + i));
				}

				RegionInfo.setDescription(loginArray.getString(resources.getInteger(AppResources.Integers.domain) + i));

				// Configured entries are added; only one preset entry is kept.
				if (RegionInfo.isConfigured()) {
					if (!RegionInfo.isPreset() || !hasUserDefinedEntry(loginEntries)) {
						loginEntries.add(RegionInfo);
					}
				}
			}
		} catch (Exception e) {
			Logger2.logException(logTag, "Exception while parsing loginMenu.", e);
		} finally {
			loginArray.recycle();
		}

		// Get current system locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			currentLocale = appData.getContext().getResources().getConfiguration().getLocales().get(0);
		} else {
			//noinspection deprecation
			currentLocale = appData.getContext().getResources().getConfiguration().locale;
		}

		// Set as first entries the entries which match the system locale.
		List<RegionInfo> entriesSameLocale = new ArrayList<RegionInfo>();
		for (Iterator<RegionInfo> it = loginEntries.listIterator(); it.hasNext(); ) {
			RegionInfo RegionInfo = it.next();
			if (RegionInfo.getLocale().equals(currentLocale.toString())) {
				entriesSameLocale.add(RegionInfo);
				it.remove();
			}
		}

		loginEntries.addAll(0, entriesSameLocale);

		// In case no list entry is found, create one with the currently logged in data.
		if (loginEntries.isEmpty()) {
			RegionInfo RegionInfo = new RegionInfo();
			RegionInfo.setId(credentialId);
			RegionInfo.setLoginUrl(credentialDescription);
			RegionInfo.setDescription(SessionManager.getInstance().getAccountName());
			RegionInfo.setPreset(true);
			loginEntries.add(RegionInfo);
		}
	}

	/**
	 * Authenticates and fetches the list of server endpoints.
	 * @param context Any context.
	 */
	public static ArrayList<ServerEndpoint> fetchDirectoryEntries(Context context) {

		ArrayList<ServerEndpoint> serviceDirectorySet = new ArrayList<ServerEndpoint>();
		SessionManager appData = SessionManager.getInstance();
		String username = appData.getSessionUser();

		try {
			AuthInfo result = XsiClient.authenticate(context, AppUtils.getUserAgent(context), username);
			if (!result.getBearer()) {
				if (result.getSso()) {
					// SSO account.
					appData.setAccountType(3);
					return serviceDirectorySet;
				}

				// Authentication failed.
				appData.setAccountType(-1);
				return serviceDirectorySet;
			}

			// Bearer authentication available.
			appData.setAccountType(2);
		} catch (XsiException e) {
			appData.setAccountType(-1);
			return serviceDirectorySet;
		}

		try {
			String endPointContext;

			if (AppUtils.isUserDefinedSso(context)) {
				// Use the domain part of the server address when it has one.
				endPointContext = username;
				int location = endPointContext.indexOf('@');
				if (location > 0 && endPointContext.length() > location + 1) {
					String tempName = endPointContext.substring(location + 1);
					if (tempName.contains(".")) {
						endPointContext = tempName;
					}
				}
			} else {
				endPointContext = context.getString(AppResources.Strings.sso_context);
			}

			String userAgent = AppUtils.getUserAgent(context);
			serviceDirectorySet = XsiClient.fetchServerEndpoints(userAgent, username, endPointContext);
		} catch (XsiException e) {
			return serviceDirectorySet;
		}

		return serviceDirectorySet;
	}

	/**
	 * Hide a soft keyboard.
	 *
	 * @param context Any context.
	 */
	public static void hideKeyboard(Context context, View view) {
		if (context == null ||
				view == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Build a user agent string.
	 *
	 * @param context Any context.
	 * @return Formatted user agent.
	 */
	public static String getUserAgent(Context context) {
		StringBuilder userAgent = new StringBuilder();
		userAgent.append("bc-uc - ");
		userAgent.append(SessionManager.getInstance().getServerUrl());
		userAgent.append(" (");
		userAgent.append(AppVersion.getAppVersion(context));
		userAgent.append(" ");

		if (isTablet(context)) {
			userAgent.append(" Android Tablet");
		} else {
			userAgent.append(" Android Mobile");
		}

		userAgent.append(")");
		return userAgent.toString();
	}

	/**
	 * Get a dimension pixel offset as integer.
	 *
	 * @param context Any context.
	 * @param id      Integer dimension ID from resources.
	 * @return Integer value.
	 */
	public static int getDimensionPixels(Context context, int id) {
		return context.getResources().getDimensionPixelOffset(id);
	}

	/**
	 * Indicates if the user defined SSO String is defined.
	 */
	public static boolean isUserDefinedSso(Context context) {
		String ssoSetting = context.getString(AppResources.Strings.sso_context);
		return "user_defined".equals(ssoSetting);
	}

	/**
	 * Test for network availability.
	 * @param context Any context.
	 * @return {@code true} if network is available.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Set android status bar color.
	 * Careful with the int color parameter. Must be a direct color not resource.
	 * Call getResources().getColor(resID) or getResources().getColor(resID, theme) before calling this method.
	 */
	public static void setStatusBarColor(Activity activity, @ColorInt int colorInt) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = activity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(colorInt);
		}
	}

	/**
	 * Show the soft keyboard for a view.
	 */
	public static void showKeyboard(Activity activity, View view) {
		if (activity == null || view == null) {
			return;
		}
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static int getDimensionPx(Context context, int id) {
		return getDimensionPixels(context, id);
	}

	public static int getDimensionPixelSize(Context context, int id) {
		return context.getResources().getDimensionPixelSize(id);
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Indicates that the device has no handset (earpiece): a device without telephony.
	 */
	public static boolean isHandsetDisabled(Context context) {
		return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Indicates that the device can place circuit switched calls: a phone with a ready SIM.
	 */
	public static boolean isMobileCapable(Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
				&& tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * The number (user part) of a SIP or tel URI ("sip:+123@domain;user=phone" gives "+123"); a plain number as it is.
	 */
	public static String extractNumber(String uri) {
		if (uri == null) {
			return null;
		}
		String number = uri.trim();
		String lower = number.toLowerCase(Locale.US);
		if (lower.startsWith("sip:") || lower.startsWith("tel:")) {
			number = number.substring(4);
		} else if (lower.startsWith("sips:")) {
			number = number.substring(5);
		}
		int end = number.length();
		for (char c : new char[]{'@', ';', '>'}) {
			int i = number.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return number.substring(0, end);
	}

	/**
	 * A number without its URI parts and visual separators, for comparing; a name stays as it is.
	 */
	public static String normalizeNumber(String number) {
		String extracted = extractNumber(number);
		if (extracted != null && PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(extracted))) {
			return PhoneNumberUtils.stripSeparators(extracted);
		}
		return extracted;
	}

	/**
	 * The contact identifier of a call party (its number or address without the URI parts).
	 */
	public static String getContactIdentifier(String party) {
		String identifier = extractNumber(party);
		return identifier == null ? "" : identifier;
	}

	/**
	 * The dial string of a number: keypad letters turned to digits, URI parts dropped.
	 */
	public static String formatDialNumber(String number) {
		return PhoneNumberUtils.convertKeypadLettersToDigits(extractNumber(number));
	}

	/**
	 * The target of a VoIP call placed from the call screen (transfer, add call).
	 */
	public static String formatForDialing(String number) {
		return PhoneNumberUtils.stripSeparators(formatDialNumber(number));
	}

	/**
	 * A call party as shown: the number of a SIP or tel URI, other text as it is.
	 */
	public static String formatDisplayText(String text) {
		String lower = text.toLowerCase(Locale.US);
		if (lower.startsWith("sip:") || lower.startsWith("sips:") || lower.startsWith("tel:")) {
			return extractNumber(text);
		}
		return text;
	}

	/**
	 * A phone number formatted for the user's country; unchanged if it can't be formatted.
	 */
	public static String formatPhoneNumber(String number) {
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return formatted != null ? formatted : number;
	}

	/**
	 * The number the SIP engine dials: separators removed, a SIP address kept as it is.
	 */
	public static String toSipNumber(String number) {
		if (number == null || number.contains("@")) {
			return number;
		}
		return PhoneNumberUtils.stripSeparators(extractNumber(number));
	}

	/**
	 * A SIP URI for a number ("sip:" + number); a SIP URI stays as it is.
	 */
	public static String toSipUri(String number) {
		if (TextUtils.isEmpty(number) || number.toLowerCase(Locale.US).startsWith("sip:")) {
			return number;
		}
		return "sip:" + toSipNumber(number);
	}

	public static String getContactName(DirectoryEntry entry) {
		return entry.getDisplayName();
	}
}
