/*
 * Keeps one shared manager that holds the user's own presence, a cache of other users' presences
 * keyed by lowercased JID, and the user's location state. Presence reads and writes go through
 * HttpManager requests. Their Retrofit callbacks fill the cache or replace the own presence on
 * success, then pass the result to the caller's callback. Location starts at subscribeLocation.
 * observeLocation asks the fused provider for the last known fix, falls back to a one-shot
 * LocationManager request with a one-minute timeout, and geocodes the fix on a background task
 * that stores geocodedAddress and locationText; completion broadcasts an update and calls
 * refreshLocation. Static helpers turn a presence's show value and priority into text, a state, a
 * color and drawables, and the location mode is kept in user preferences as an enum ordinal.
 */
package org.belrito.iris.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.branding.DateTimeFormatter;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PresenceManager2 {

    private static final String TAG = "PresenceManager";
    /**
     * Cap passed to database.trimLocations when a new name is added to the recent list;
     * re-selecting an existing name reorders the list without trimming.
     */
    private static final int MAX_RECENT_LOCATIONS = 5;

    /**
     * Created on first getInstance call and cleared by reset, after which the next getInstance
     * builds a new manager with an empty cache, no presence and no location state.
     */
    private static PresenceManager2 sInstance;

    /**
     * Application context from AppUtils.getAppContext, used for system services, the database, the
     * geocoder and string and drawable resources.
     */
    private final Context context;

    /**
     * Keys are JIDs converted with toLowerCase, so getPresenceByJid and fetchPresences find an
     * entry whatever the case of the JID passed in; a later response for the same JID overwrites
     * the earlier entry.
     */
    private Hashtable<String, PresenceBean> presenceCache;

    /**
     * The signed-in user's own presence; null until setPresence, ensurePresence or a successful
     * updatePresence, and applyManualLocation, clearLocation and restorePendingLocation
     * dereference it, so it must be set before they are called.
     */
    private PresenceBean presence;

    /**
     * Wrapped in a WeakReference, so this reference alone does not keep the passed client
     * reachable.
     */
    private WeakReference<GoogleApiClient> googleClient;

    /**
     * Null until first read; getLocationMode then loads it from the "locationEnabled" preference,
     * and setLocationMode writes both the field and the preference.
     */
    private LocationMode locationMode;
    /**
     * Text of the last successful geocode, set by LocationGeocodeTask.applyLocation; while null,
     * buildLocationEntry and findCurrentLocation return null.
     */
    private String locationText;

    /**
     * In-memory copy of the recent locations in the database, most recent first; loaded by
     * getRecentLocations and kept in step by rememberRecentLocation and deleteRecentLocation.
     */
    private List<org.belrito.iris.datamodel.db.Location2> recentLocations;
    /**
     * Only stored and returned through setRefreshPending and isRefreshPending; no logic in this
     * class acts on it.
     */
    private boolean refreshPending = false;
    private boolean paused = false;
    /**
     * Location built from geocodedAddress by the last sendLocation call; restorePendingLocation
     * copies it back onto the own presence.
     */
    private PresenceBean.Location2 pendingLocation;
    /**
     * First geocoder result that has both a locality and a country name; written on the AsyncTask
     * worker thread, and while null both refreshLocation's automatic branch and sendLocation do
     * nothing.
     */
    private Address geocodedAddress;

    /**
     * Private; instances are made only through getInstance, which passes the application context.
     */
    private PresenceManager2(Context context) {
        this.context = context;
        presenceCache = new Hashtable<>();
    }

    public void selectLocation(@NonNull final org.belrito.iris.datamodel.db.Location2 location) {
        applyManualLocation(location);
    }

    /**
     * Does nothing unless the presence component is present and the feature flags exist with
     * presence aggregation on. In automatic mode it sends the geocoded address only when it
     * differs from the location on the own presence. In the other modes it checks the server's
     * location against local entries, but only when reconcile is true. subscribeLocation passes
     * false, so after a new fix only automatic mode acts.
     */
    public void refreshLocation(boolean reconcile) {
        if (!AppUtils.isPresenceComponentPresent() || FeatureFlags.getInstance() == null || !FeatureFlags.getInstance().getPresenceAggregation()) {
            return;
        }

        if (getLocationMode() == LocationMode.AUTOMATIC_LOCATION) {
            // Example: geocodedAddress holds a city and presence has no location, so the condition
            // is true and sendLocation runs with a null callback, so its server response is not
            // handled here.
            if (geocodedAddress != null && presence != null && (presence.getLocation() == null || !presence.getLocation().matchesAddress(geocodedAddress))) {
                Logger2.logDebug(TAG, "Update automatic location");
                sendLocation(null);
            }
        } else if (reconcile) {
            reconcileLocation();
        }
    }

    /**
     * Requires presence to be set; if sendLocation has not built a pendingLocation yet, this sets
     * the presence location to null.
     */
    public void restorePendingLocation() {
        presence.setLocation(pendingLocation);
    }

    /**
     * Changes only local state: the recent list and database, the location on the own presence,
     * the "locationSelected" preference and the mode. Sending the choice to the server is done
     * separately, for example by sendLocationText.
     */
    public void applyManualLocation(@NonNull final org.belrito.iris.datamodel.db.Location2 location) {
        // Must run before location.getId() is read for the preference: when the name is already in
        // the recent list, this gives location the id of the existing row so the stored id points
        // at the row that is kept.
        rememberRecentLocation(location);
        // fetch the cached location value
        PresenceBean.Location2 locationInfo = presence.getLocation();

        // if location is empty then creating empty location object
        if (locationInfo == null)
            locationInfo = new PresenceBean.Location2();

        // The existing location object on the presence is edited in place when there is one, so
        // any other fields it already holds are kept alongside the new text and time zone.
        locationInfo.setLocalizedText(location.getName());
        // The time zone is stored as the offset string from PresenceBean.getOffsetString, the same
        // form findLocation compares against.
        locationInfo.setTimeZone(PresenceBean.getOffsetString(location.getTimeZone()));

        // remember the id of the selected location
        PreferenceUtil.setUserInt("locationSelected", location.getId().intValue());

        // set the location info on the presence
        presence.setLocation(locationInfo);
        // getInstance returns this same manager while no reset has happened; setLocationMode also
        // writes the mode to preferences.
        getInstance().setLocationMode(LocationMode.MANUAL_LOCATION);
    }

    /**
     * Moves location to the front of the recent list. Names match case-insensitively; if several
     * match, the last one wins. Example: list [Office, Home] and "home" is selected; the new
     * object takes Home's id, Home is removed, and the list becomes [home, Office] and is saved. A
     * new name is put at the front and the list is trimmed to MAX_RECENT_LOCATIONS.
     */
    private void rememberRecentLocation(org.belrito.iris.datamodel.db.Location2 location) {
        DatabaseManager database = ((IrisApp)context.getApplicationContext()).getDatabase();
        // If the list has not been loaded by getRecentLocations yet, it starts empty here and the
        // new location is just put at the front, with no name check against saved entries.
        if (recentLocations == null) {
            recentLocations = new ArrayList<>();
        } else {
            int removeIndex = -1;
            int index = 0;
            for (org.belrito.iris.datamodel.db.Location2 el : recentLocations) {
                // Entries with a null name are skipped, and a null name on location matches
                // nothing, because equalsIgnoreCase(null) is false.
                if (el.getName() != null && el.getName().equalsIgnoreCase(location.getName())) {
                    removeIndex = index;
                }
                ++index;
            }
            if (removeIndex != -1) {
                location.setId(recentLocations.get(removeIndex).getId());
                recentLocations.remove(removeIndex);
                recentLocations.add(0, location);
                // The duplicate path saves only the moved entry and returns early; the list size
                // is unchanged, so no trim is needed.
                database.saveLocation(location);
                return;
            }
        }

        recentLocations.add(0, location);

        // trimLocations returns the list that replaces the field, so the in-memory list matches
        // what the database keeps after the cap is applied.
        recentLocations = database.trimLocations(recentLocations, MAX_RECENT_LOCATIONS);
    }

    public void clearLocation() {
        // Clears the location on the local presence only; deleteLocation is the call that removes
        // it on the server.
        presence.setLocation(null);
    }

    /* Delete Location from the list and db */
    public void deleteRecentLocation(@NonNull final org.belrito.iris.datamodel.db.Location2 location) {
        // Deletes from the database first and then from the in-memory list; the list must already
        // be loaded, and removal relies on Location2.equals to find the entry.
        DatabaseManager database = ((IrisApp)context.getApplicationContext()).getDatabase();
        database.deleteLocation(location);
        recentLocations.remove(location);
    }

    /**
     * Each call subscribes a new observer to a fresh observeLocation run. The weakly held client
     * is stored before the location request starts.
     */
    public void subscribeLocation(GoogleApiClient googleClient) {
        this.googleClient = new WeakReference<>(googleClient);
        observeLocation().subscribe(new io.reactivex.observers.DisposableObserver() {
            @Override
            public void onComplete() {
                // Sent on completion whether or not geocoding found an address, so receivers
                // re-read locationText or getGeocodedAddress, which may still hold an earlier
                // value.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("iris_location_updated"));
                // Passing false means only automatic mode acts on the new fix; manual and
                // no-location modes are not reconciled here.
                refreshLocation(false);
            }

            @Override
            public void onError(Throwable t) {
                // Reached from the fused provider failure listener or from the one-minute timeout
                // in requestDeviceLocation.
                Logger2.logException(TAG, "Error while fetching location", t);
            }

            @Override
            public void onNext(Object value) {
                // The geocode task only signals onComplete, so the paths in this class do not
                // reach this method.
                Logger2.logDebug(TAG, "Location fetched");
            }
        });
    }

    /**
     * Builds the manager with the application context on the first call or the first call after
     * reset.
     */
    public static PresenceManager2 getInstance() {
        if (sInstance == null) {
            sInstance = new PresenceManager2(AppUtils.getAppContext());
        }

        return sInstance;
    }

    /**
     * Replaces the own presence and also caches it under its lowercased JID, so getPresenceByJid
     * with the user's own JID returns it; a null presence or one with an empty JID is set but not
     * cached.
     */
    public void setPresence(PresenceBean presence) {
        this.presence = presence;
        if(presence != null && !TextUtils.isEmpty(presence.getJid())) {
            presenceCache.put(presence.getJid().toLowerCase(), presence);
        }
    }

    public PresenceBean getPresence() {
        return this.presence;
    }

    /**
     * Reads the cache only, with no network request; a null or empty JID, or one never fetched,
     * gives null.
     */
    public PresenceBean getPresenceByJid(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        return presenceCache.get(jid.toLowerCase());
    }

    /**
     * Returns the cached value at once, which may be null or stale, while the request started by
     * fetchPresences runs. The callback later sees the response after the cache has been updated.
     * Returns null with no request when the presence component is absent or the JID is empty.
     */
    public PresenceBean fetchPresenceByJid(@NonNull String jid, Callback<PresenceInfoResponse> callback) {
        if (!AppUtils.isPresenceComponentPresent() || TextUtils.isEmpty(jid)) {
            return null;
        }
        List<String> jidList = new ArrayList<>();
        jidList.add(jid);
        fetchPresences(jidList, callback);
        return presenceCache.get(jid.toLowerCase());
    }

    public PresenceBean fetchContactPresence(@NonNull Contact2 contact, Callback<PresenceInfoResponse> callback) {
        // When the contact has no resolved IMP id, fetchPresenceByJid returns null and sends no
        // request.
        return fetchPresenceByJid(contact.getResolvedImpId(), callback);
    }

    /**
     * Returns, in input order, the cached presences for the given JIDs, skipping empty and
     * uncached ones. It then requests fresh data even when the list is null or empty; the new
     * results reach only the cache and the callback, not the returned list.
     */
    public List<PresenceBean> fetchPresences(List<String> jidList, Callback<PresenceInfoResponse> callback) {
        List<PresenceBean> presenceList = new ArrayList<>();
        if (jidList != null && jidList.size() > 0) {
            for (String jid : jidList) {
                if (!TextUtils.isEmpty(jid) && presenceCache.containsKey(jid.toLowerCase())) {
                    presenceList.add(presenceCache.get(jid.toLowerCase()));
                }
            }
        }

        requestPresences(jidList, callback);

        return presenceList;
    }

    /**
     * On a response, every returned user is cached under its lowercased JID before the caller's
     * callback runs, so the callback can read fresh values through getPresenceByJid. The caller's
     * callback gets every response and failure, and a null callback is allowed.
     */
    public void requestPresences(List<String> jidList, Callback<PresenceInfoResponse> externalCallback) {
        HttpManager.getInstance().getPresenceInfo(jidList, new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                PresenceInfoResponse bean = response.body();
                // Retrofit gives a null body for unsuccessful HTTP responses, so nothing is cached
                // in that case, but the external callback still receives the response.
                if (bean != null && bean.getUsers() != null && bean.getUsers().size() > 0) {
                    ArrayList<PresenceBean> list = (ArrayList<PresenceBean>) bean.getUsers();
                    if (list != null) {
                        for (PresenceBean presence : list) {
                            // Same lowercasing as setPresence and getPresenceByJid, so all cache
                            // writes and reads use one key form.
                            presenceCache.put(presence.getJid().toLowerCase(), presence);
                        }
                    }
                }
                if (externalCallback != null) {
                    externalCallback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                if (externalCallback != null) {
                    externalCallback.onFailure(call, t);
                }
            }
        });
    }

    /**
     * Returns null with no request when the presence component is absent.
     */
    public List<PresenceBean> requestPresence(@NonNull List<Contact2> contactList, Callback<PresenceInfoResponse> callback) {
        if (!AppUtils.isPresenceComponentPresent()) {
            return null;
        }
        List<String> jidList;
        // Uses each contact's resolved IMP id, or its contact id when that is null; blockingGet
        // over fromIterable runs synchronously on the calling thread.
        jidList = Observable.fromIterable(contactList).map(contact -> (contact.getResolvedImpId() == null) ? contact.getContactId() : contact.getResolvedImpId()).toList().blockingGet();

        return fetchPresences(jidList, callback);
    }

    /**
     * Version 4 selects SuperPresenceV4, version 3 SuperPresenceV3, and any other value, for
     * example 2, the base SuperPresence request.
     */
    public void sendPresence(final int version, final PresenceBean presenceBean, final Callback<UMSResponse> callback) {
        if (version == 4) {
            HttpManager.getInstance().showSuperPresence(HttpManager.PresenceVersion.SuperPresenceV4, presenceBean, callback);
        } else if (version == 3) {
            HttpManager.getInstance().showSuperPresence(HttpManager.PresenceVersion.SuperPresenceV3, presenceBean, callback);
        } else {
            HttpManager.getInstance().showSuperPresence(HttpManager.PresenceVersion.SuperPresence, presenceBean, callback);
        }
    }

    /* Send location*/
    public void sendLocation(final Callback<UMSResponse> callback) {
        // Without a geocoded address nothing is sent and the callback is never called.
        if (geocodedAddress != null) {
            // Stored in pendingLocation before the request, so restorePendingLocation can later
            // copy the same object onto the presence.
            pendingLocation = new PresenceBean.Location2(geocodedAddress);
            if (pendingLocation == null)
                pendingLocation = new PresenceBean.Location2();

            HttpManager.getInstance().setSuperPresenceLocation(pendingLocation, callback);
        }
    }

    /**
     * Sends only the location's name and its time zone as an offset string; local presence and
     * mode are left unchanged.
     */
    public void sendLocationText(@NonNull final org.belrito.iris.datamodel.db.Location2 location, final Callback<UMSResponse> callback) {
        LocationTextRequest locationTextRequest = new LocationTextRequest();
        locationTextRequest.setText(location.getName());
        locationTextRequest.setTimeZone(PresenceBean.getOffsetString(location.getTimeZone()));
        HttpManager.getInstance().setSuperPresenceLocationText(locationTextRequest, callback);
    }

    public void deleteLocation(final Callback<UMSResponse> callback) {
        HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeleteLocation, callback);
    }

    public void setStatusMessage(String status, final Callback<UMSResponse> callback) {
        HttpManager.getInstance().setSuperPresenceFreeText(status, callback);
    }

    public void clearStatusMessage(final Callback<UMSResponse> callback) {
        HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeleteFreeText, callback);
    }

    /**
     * Only versions 2, 3 and 4 send a request; any other version does nothing, and the callback is
     * never called.
     */
    public void deletePresence(final int version, final Callback<UMSResponse> callback) {
        if (version == 2) {
            HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresence, callback);
        } else if (version == 3) {
            HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresenceV3, callback);
        } else if (version == 4) {
            HttpManager.getInstance().deleteSuperPresence(HttpManager.PresenceDeleteType.DeletePresenceV4, callback);
        }
    }

    /**
     * Drops the shared instance and with it the cache, own presence and location state; callers
     * still holding the old object keep using it.
     */
    public static void reset() {
        sInstance = null;
    }

    /**
     * Picks display text from the show value, matched case-insensitively against the internal
     * status strings, and for online, away and DND uses the priority to choose a more specific
     * text. Example: away with priority 105 gives the capitalized out-of-office text; online with
     * priority -10 gives the mobile text. An unmatched show value gives offline. presence must be
     * non-null.
     */
    public static String getStatusText(PresenceBean presence) {
        Context context = AppUtils.getAppContext();
        int priority = presence.getPriority();
        String internalStatus = presence.getShowValue();
        if (context.getString(R.string.internal_status_automatic).equalsIgnoreCase(internalStatus)) {
            return AppUtils.capitalize(context.getString(R.string.status_automatic));
        } else if (context.getString(R.string.internal_status_online).equalsIgnoreCase(internalStatus)) {
            if (priority == -10) {
                return AppUtils.capitalize(context.getString(R.string.status_mobile));
            }
            return AppUtils.capitalize(context.getString(R.string.status_online));
        } else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(internalStatus)) {
            if (priority == -100) {
                return AppUtils.capitalize(context.getString(R.string.status_away_mobile));
            } else if (priority == 109) {
                return AppUtils.capitalize(context.getString(R.string.status_vacation));
            } else if (priority == 106) {
                return AppUtils.capitalize(context.getString(R.string.status_temp_out));
            } else if (priority == 105) {
                return AppUtils.capitalize(context.getString(R.string.status_out_of_office));
            } else if (priority == 103) {
                return AppUtils.capitalize(context.getString(R.string.status_lunch));
            } else if (priority == 102) {
                return AppUtils.capitalize(context.getString(R.string.status_gone_for_day));
            } else if (priority == 101) {
                return AppUtils.capitalize(context.getString(R.string.status_business_trip));
            }

            // For away with no specific priority, the last-active time is shown when presence data
            // is available and the presence has an SCF date; otherwise the plain away text is
            // used.
            if (AppUtils.isPresenceAvailable() && presence.getScfDate() != null) {
                return DateTimeFormatter.formatLastActive(context, presence.getScfDate());
            }

            return AppUtils.capitalize(context.getString(R.string.status_away));
        } else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(internalStatus)) {
            if (priority == 80 || priority == 78) {
                return AppUtils.capitalize(context.getString(R.string.status_call));
            } else if (priority == 60 || priority == 58) {
                return AppUtils.capitalize(context.getString(R.string.status_meeting));
            } else if (priority == 128) {
                return AppUtils.capitalize(context.getString(R.string.status_presenting));
            } else if (priority == -75) {
                return AppUtils.capitalize(context.getString(R.string.status_offline_call));
            } else if (priority == 107) {
                return AppUtils.capitalize(context.getString(R.string.status_training));
            } else if (priority == 104) {
                return AppUtils.capitalize(context.getString(R.string.status_advance_meeting));
            } else if (priority == 108) {
                return AppUtils.capitalize(context.getString(R.string.status_unavailable));
            }
            // Return the time the user went DND if it exists, otherwise say "busy"
            if (AppUtils.isPresenceAvailable() && presence.getScfDate() != null) {
                return context.getString(R.string.scf_presence_dnd_until, DateTimeFormatter.formatTime(presence.getScfDate()));
            } else {
                return AppUtils.capitalize(context.getString(R.string.status_busy));
            }
        } else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(internalStatus)) {
            return AppUtils.capitalize(context.getString(R.string.status_pending));
        } else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(internalStatus)) {
            return AppUtils.capitalize(context.getString(R.string.status_unavailable));
        }
        return AppUtils.capitalize(context.getString(R.string.status_offline));
    }

    // Returns the internal state that may be different from the status shown
    public static String getInternalStatus(PresenceBean presence) {
        Context context = AppUtils.getAppContext();

        int priority = presence.getPriority();
        switch (priority) {
            case 109:
            case 106:
            case 105:
            case 103:
            case 102:
            case 101:
                return context.getString(R.string.internal_status_away);
            case 107:
            case 104:
            case 108:
                return context.getString(R.string.internal_status_dnd);
        }

        if (context.getString(R.string.status_online).equalsIgnoreCase(presence.getShow())) {
            return context.getString(R.string.internal_status_online);
        } else if (context.getString(R.string.status_away).equalsIgnoreCase(presence.getShow())) {
            return context.getString(R.string.internal_status_away);
        } else if (context.getString(R.string.status_busy).equalsIgnoreCase(presence.getShow())) {
            return context.getString(R.string.internal_status_busy);
        }

        return presence.getShow();
    }

    /**
     * Null gives white. Online is green, away orange, and call, busy, DND and meeting red;
     * offline, pending, unavailable and automatic fall to the default and stay white.
     */
    public static int getStatusColor(PresenceBean presenceBean) {
        if (presenceBean == null) {
            return Color.WHITE;
        }

        Context context = AppUtils.getAppContext();
        int color = Color.WHITE;
        PresenceBean.PresenceState state = PresenceManager2.getPresenceState(presenceBean);
        switch (state) {
            case PRESENCE_ONLINE:
                color = ContextCompat.getColor(context, R.color.SymbolicGreen);
                break;
            case PRESENCE_AWAY:
                color = ContextCompat.getColor(context, R.color.SymbolicOrange);
                break;
            case PRESENCE_CALL:
            case PRESENCE_BUSY:
            case PRESENCE_DND:
            case PRESENCE_MEETING:
                color = ContextCompat.getColor(context, R.color.SymbolicRed);
                break;
            default:
                break;
        }
        return color;
    }

    @Nullable
    public static Drawable getStatusIcon(PresenceBean presenceBean) {
        Context context = AppUtils.getAppContext();
        PresenceBean.PresenceState state = PresenceManager2.getPresenceState(presenceBean);
        switch (state) {
            case PRESENCE_ONLINE:
                return context.getResources().getDrawable(R.drawable.available_12);
            case PRESENCE_AWAY:
                return context.getResources().getDrawable(R.drawable.away_12);
            case PRESENCE_CALL:
            case PRESENCE_BUSY:
            case PRESENCE_DND:
            case PRESENCE_MEETING:
            case PRESENCE_UNAVAILABLE:
                return context.getResources().getDrawable(R.drawable.busy_12);
            case PRESENCE_PENDING:
                return null;
            case PRESENCE_OFFLINE:
                return context.getResources().getDrawable(R.drawable.offline_12);
            case PRESENCE_AUTOMATIC:
                return context.getResources().getDrawable(R.drawable.automatic_12);
            default:
                return null;
        }
    }
    /**
     * Matches the show value case-insensitively, first against the internal status strings and
     * then against the display texts, and the first match wins. DND is refined by priority: 80 or
     * 78 gives call, 60, 58 or 104 gives meeting, -75 gives offline, and 107 or 108 gives busy.
     * Unmatched or null input gives offline. Display texts such as vacation or training map to
     * away or busy, so the vacation, training and similar states listed in getPresenceLabel are
     * never returned here.
     */
    public static PresenceBean.PresenceState getPresenceState(PresenceBean presenceBean) {
        if (presenceBean == null) {
            return PresenceBean.PresenceState.PRESENCE_OFFLINE;
        }
        Context context = AppUtils.getAppContext();
        String status = presenceBean.getShow();
        int priority = presenceBean.getPriority();
        if (context.getString(R.string.internal_status_online).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_ONLINE;
        } else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.internal_status_busy).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.internal_status_call).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(status)) {
            if (priority == 80 || priority == 78) {
                return PresenceBean.PresenceState.PRESENCE_CALL;
            } else if (priority == 60 || priority == 58 || priority == 104) {
                return  PresenceBean.PresenceState.PRESENCE_MEETING;
            } else if (priority == -75) {
                return PresenceBean.PresenceState.PRESENCE_OFFLINE;
            } else if (priority == 107 || priority == 108) {
                return PresenceBean.PresenceState.PRESENCE_BUSY;
            } else {
                return PresenceBean.PresenceState.PRESENCE_DND;
            }
        } else if (context.getString(R.string.internal_status_meeting).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_PENDING;
        } else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(status)) {
            if (priority == 108) {
                return PresenceBean.PresenceState.PRESENCE_BUSY;
            }
            return PresenceBean.PresenceState.PRESENCE_UNAVAILABLE;
        } else if (context.getString(R.string.status_online).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_ONLINE;
        } else if (context.getString(R.string.status_away).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_busy).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_call).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_dnd).equalsIgnoreCase(status)) {
            // Same -75 rule as the internal DND branch above, so a DND show value with that
            // priority is shown as offline whichever string form it uses.
            if (presenceBean.getPriority() == -75) {
                return PresenceBean.PresenceState.PRESENCE_OFFLINE;
            }
            return PresenceBean.PresenceState.PRESENCE_DND;
        } else if (context.getString(R.string.status_meeting).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_pending).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_PENDING;
        } else if (context.getString(R.string.status_unavailable).equalsIgnoreCase(status)) {
            if (priority == 108) {
                return PresenceBean.PresenceState.PRESENCE_BUSY;
            }
            return PresenceBean.PresenceState.PRESENCE_UNAVAILABLE;
        } else if (context.getString(R.string.status_business_trip).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_gone_for_day).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_lunch).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_out_of_office).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_temp_out).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_training).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_vacation).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_automatic).equalsIgnoreCase(status)) {
            return PresenceBean.PresenceState.PRESENCE_AUTOMATIC;
        }

        return PresenceBean.PresenceState.PRESENCE_OFFLINE;
    }

    /**
     * Unlike getPresenceState, which maps null to offline, a null presence here gives no drawable.
     */
    public static Drawable getStatusDrawable(PresenceBean presence, int indicatorSize) {
        if (presence == null) {
            return null;
        }
        PresenceBean.PresenceState state = getPresenceState(presence);
        return getPresenceDrawable(state, indicatorSize);
    }

    /**
     * The null check does nothing for a null presence, which getStatusText dereferences. With
     * expiration set and a non-empty expiry time, the text becomes status plus ", " plus the
     * formatted expiration.
     */
    public void showStatus(@NonNull TextView statusView, PresenceBean presence, boolean expiration) {
        if (statusView != null) {
            if (expiration && !TextUtils.isEmpty(presence.getExpTime())) {
                statusView.setText(getStatusText(presence) + ", " + TimeUtils.formatExpiration(context, presence.getExpTime()));
            } else {
                statusView.setText(getStatusText(presence));
            }
        }
    }

    /**
     * Always makes the view visible and shows the status without its expiration.
     */
    public void bindPresenceText(@NonNull TextView statusView, PresenceBean presence) {
        statusView.setVisibility(View.VISIBLE);
        showStatus(statusView, presence, false);
    }

    // Shows the presence indicator at the start of the view, large or small
    public void bindPresenceIndicator(@NonNull TextView statusView, PresenceBean presence, boolean large) {
        // The size reaches the drawable as its level: 1 when large, 0 otherwise; the indicator
        // goes in the start slot and the other three slots are cleared.
        statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(getStatusDrawable(presence, large ? 1 : 0), null, null, null);
    }

    // A contact whose presence is unavailable shows none
    public boolean isPresenceHidden(PresenceBean presence) {
        // A null presence maps to offline, so it is not hidden.
        return getPresenceState(presence) == PresenceBean.PresenceState.PRESENCE_UNAVAILABLE;
    }

    /**
     * Unavailable, automatic and any other state without a case give null, so the level is not set
     * and the caller's indicator slot is cleared.
     */
    private static Drawable getPresenceDrawable(PresenceBean.PresenceState state, int indicatorSize) {
        Context context = AppUtils.getAppContext();
        Drawable drawable = null;
        switch (state) {
            case PRESENCE_ONLINE:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_online);
                break;
            case PRESENCE_AWAY:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_away);
                break;
            case PRESENCE_CALL:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_incall);
                break;
            case PRESENCE_DND:
            case PRESENCE_BUSY:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_busy);
                break;
            case PRESENCE_MEETING:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_inmeeting);
                break;
            case PRESENCE_PENDING:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_pending);
                break;
            case PRESENCE_OFFLINE:
                drawable = ContextCompat.getDrawable(context, R.drawable.presence_offline);
        }

        if (drawable != null) {
            // The level is set on the drawable from ContextCompat, so the size chosen here applies
            // to that object.
            drawable.setLevel(indicatorSize);
        }

        return drawable;
    }

    /**
     * Every state without its own case, including unavailable and automatic, gets the unavailable
     * text.
     */
    public static String getPresenceLabel(PresenceBean.PresenceState state) {
        Context context = AppUtils.getAppContext();
        switch (state) {
            case PRESENCE_ONLINE:
                return context.getString(R.string.status_online);
            case PRESENCE_AWAY:
                return context.getString(R.string.status_away);
            case PRESENCE_CALL:
                return context.getString(R.string.status_call);
            case PRESENCE_DND:
                return context.getString(R.string.status_dnd);
            case PRESENCE_BUSY:
                return context.getString(R.string.status_busy);
            case PRESENCE_MEETING:
                return context.getString(R.string.status_meeting);
            case PRESENCE_PENDING:
                return context.getString(R.string.status_pending);
            case PRESENCE_OFFLINE:
                return context.getString(R.string.status_offline);
            case PRESENCE_VACATION:
                return context.getString(R.string.status_vacation);
            case PRESENCE_TRAINING:
                return context.getString(R.string.status_training);
            case PRESENCE_TEMP_OUT:
                return context.getString(R.string.status_temp_out);
            case PRESENCE_OUT_OF_OFFICE:
                return context.getString(R.string.status_out_of_office);
            case PRESENCE_LUNCH:
                return context.getString(R.string.status_lunch);
            case PRESENCE_GONE_FOR_DAY:
                return context.getString(R.string.status_gone_for_day);
            case PRESENCE_BUSINESS_TRIP:
                return context.getString(R.string.status_business_trip);
            default:
                return context.getString(R.string.status_unavailable);
        }
    }

    /**
     * Returns the location's text, plus a space and the formatted time zone offset when both are
     * non-empty; null when the presence has no location. presence must be non-null.
     */
    public String formatLocation(PresenceBean presence) {
        PresenceBean.Location2 location = presence.getLocation();

        String text = null;
        if (location != null) {
            text = location.toString();
            String timeZoneOffset = location.getTimeZone();
            if (!TextUtils.isEmpty(text) && timeZoneOffset != null) {
                String timeZoneDisplay = TimeUtils.formatTimeZoneOffset(timeZoneOffset, context);
                if (!TextUtils.isEmpty(timeZoneDisplay)) {
                    text += " " + timeZoneDisplay;
                }
            }
        }

        return text;
    }

    /**
     * Only a non-null, non-error body replaces the own presence with the sent bean; unlike
     * setPresence, it is not added to the JID cache. The caller's callback gets the response in
     * every case and must not be null.
     */
    public void updatePresence(final int version, final PresenceBean presenceBean, final Callback callback) {
        Logger2.logVerbose(TAG, "Setting New Presence");
        getInstance().sendPresence(version, presenceBean, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse bean = response.body();
                if (bean == null || bean.isErrorResponse()) {
                    Logger2.logDebug(TAG, "Error in set presence : " + response.code() + "::" + response.message());
                } else {
                    presence = presenceBean;
                }
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * Sends the body to the observer with onNext, or calls onError when the body is null or the
     * request fails; onComplete is never called, so the observer stays open after onNext.
     */
    public void fetchPersonalAssistant(final io.reactivex.observers.DisposableObserver observer) {
        Logger2.logVerbose(TAG, "Setting New Presence");

        HttpManager.getInstance().getPersonalAssistantData(new Callback<UMSPersonalAssistantData>() {
            @Override
            public void onResponse(Call<UMSPersonalAssistantData> call, Response<UMSPersonalAssistantData> response) {
                UMSPersonalAssistantData bean = response.body();
                if (bean != null) {
                    observer.onNext(bean);
                } else {
                    observer.onError(new Exception(response.errorBody().toString()));
                }
            }

            @Override
            public void onFailure(Call<UMSPersonalAssistantData> call, Throwable t) {
                observer.onError(new Exception(t.getMessage()));
            }
        });
    }

    /**
     * On a failed delete, the caller's callback gets the delete response. On success it instead
     * gets the response of a follow-up getUserPresence request, so the raw Callback must handle
     * that response type. A network failure is forwarded as is.
     */
    public void deletePresenceAndRefresh(final int version, final Callback callback) {
        getInstance().deletePresence(version, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse bean = response.body();
                if (bean == null || bean.isErrorResponse()) {
                    Logger2.logDebug(TAG, "Error in Delete presence : " + response.code() + "::" + response.message());
                    callback.onResponse(call, response);
                }
                else {
                    HttpManager.getInstance().getUserPresence(callback);

                    Logger2.logDebug(TAG, "Delete Presence Successful");
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * Reads the mode as an enum ordinal, with NO_LOCATION's ordinal as the default, and keeps it
     * in memory after the first read. Stored values depend on the order of the LocationMode
     * constants.
     */
    public LocationMode getLocationMode() {
        if (locationMode == null) {
            locationMode = LocationMode.values()[PreferenceUtil.getUserInt("locationEnabled", LocationMode.NO_LOCATION.ordinal())];
        }
        return locationMode;
    }

    /**
     * Writes both the in-memory mode and the preference, so getLocationMode after a reset returns
     * the same value.
     */
    public void setLocationMode(LocationMode value) {
        locationMode = value;
        // save Value for locationmode
        PreferenceUtil.setUserInt("locationEnabled", locationMode.ordinal());
    }

    @SuppressLint("MissingPermission")
    private void requestDeviceLocation(final Emitter callback) {
        if (!isLocationProviderEnabled()) {
            Logger2.logDebug(TAG, "Location service not enabled");
            return;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Logger2.logException(TAG, "Error while checking GPS provider enabled", ex);
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Logger2.logException(TAG, "Error while checking Network provider enabled", ex);
        }

        // With neither provider on, nothing is requested and no timer starts, so the emitter gets
        // no signal.
        if (!gpsEnabled && !networkEnabled) {
            return;
        }

        // The timeout runs on the Timer's own thread, not the thread that registered the listener.
        final Timer timer = new Timer();
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                Logger2.logDebug(TAG, "Location request on result");
                // The geocode task completes the same emitter once geocoding ends.
                new LocationGeocodeTask(callback).execute(location);
                timer.cancel();
                timer.purge();
                // Cancelling the timer and removing the listener makes this a single fix: later
                // updates are not delivered, and the timeout no longer sends onError.
                locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        // The delay is 60 * 1000 ms, 60,000 ms. If no fix arrives in that time, updates stop and
        // the emitter gets onError.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger2.logDebug(TAG, "Location request timeout");
                locationManager.removeUpdates(locationListener);
                if (callback != null) {
                    callback.onError(new Exception("request time out"));
                }
            }
        }, 60 * 1000); // 1 minute

        Logger2.logDebug(TAG, "Location request");
        // The network provider is preferred: with both on, network is used, and GPS only when
        // network is off.
        final String locationProvider = networkEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        // Zero minimum time and distance ask for the first fix as soon as one is available.
        locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
    }

    private boolean hasLocationPermission() {
        // Both fine and coarse location must be granted; with only one granted, this returns
        // false.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The Observable is cold: every subscribe runs fetchLastKnownLocation again and starts a new
     * lookup.
     */
    public Observable observeLocation() {
        return Observable.create(emitter -> fetchLastKnownLocation(emitter));
    }

    @SuppressLint("MissingPermission")
    private void fetchLastKnownLocation(@NonNull final ObservableEmitter emitter) throws Exception {
        Logger2.logDebug(TAG, "fetch latest location");
        if (!hasLocationPermission()) {
            Logger2.logDebug(TAG, "Location permission not granted");
            return;
        }

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                handleLocation((Location) o);
            }

            public void handleLocation(final Location location) {
                if (location != null) {
                    Logger2.logDebug(TAG, "latest location fetched");
                    new LocationGeocodeTask(emitter).execute(location);
                } else {
                    // ObservableEmitter extends Emitter, so the same emitter carries the fallback
                    // request's completion or timeout error.
                    requestDeviceLocation((Emitter) emitter);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger2.logDebug(TAG, "Error while getting latest location");
                if (emitter != null) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Builds a new entry that is not saved, from the last geocoded text and the device's default
     * time zone. The priority field gets the current offset in milliseconds, for example 7,200,000
     * at UTC+2; a time zone with daylight time gives a different value in summer and winter.
     */
    public org.belrito.iris.datamodel.db.Location2 buildLocationEntry() {
        // do not create location entry if location text null
        if (locationText == null) return null;

        org.belrito.iris.datamodel.db.Location2 location = new org.belrito.iris.datamodel.db.Location2();
        location.setName(locationText);
        TimeZone timeZone = TimeZone.getDefault();
        long nowMillis = System.currentTimeMillis();
        int timeZoneOffsetMillis =  timeZone.getOffset(nowMillis);
        location.setTimeZoneId(timeZone.getID());
        location.setPriority(timeZoneOffsetMillis);

        return location;
    }

    /**
     * Checks only the network provider, and only when coarse location is granted; without that
     * permission, or when the check throws and the error is logged, it returns false.
     */
    public boolean isLocationProviderEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            Logger2.logException(TAG, ex.getLocalizedMessage(), ex);
        }
        return false;
    }

    /**
     * Loads from the database on first use, with null turned into an empty list. It returns the
     * list held in this manager, so callers that change it change this state.
     */
    public List<org.belrito.iris.datamodel.db.Location2> getRecentLocations() {
        if (recentLocations == null) {
            DatabaseManager database = ((IrisApp)context.getApplicationContext()).getDatabase();
            recentLocations = database.getLocations();
            if (recentLocations == null) {
                recentLocations = new ArrayList<>();
            }
        }
        return recentLocations;
    }

    public boolean isLocationMode(LocationMode mode) {
        // Goes through getInstance and getLocationMode, so it loads the stored mode on first use.
        return getInstance().getLocationMode() == mode;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * Returns false when the personal assistant is disabled or the priority is one of the twelve
     * listed values; true for any other priority. presence must be non-null.
     */
    public boolean isPresenceVisible(PresenceBean presence) {
        if (!AppUtils.isPersonalAssistantEnabled()) {
            return false;
        }

        int priority = presence.getPriority();
        switch (priority) {
            case -128:
            case -100:
            case -75:
            case -30:
            case -10:
            case 0:
            case 58:
            case 60:
            case 78:
            case 80:
            case 98:
            case 100:
                return false;
        }

        return true;
    }

    /**
     * Priorities 103, 104 and 106 give the time 60 minutes from now; 101, 102 and 107 give the end
     * of today; 105, 108 and 109 give a fixed option string; any other priority gives null.
     */
    public String getDurationLabel(int priority) {
        switch (priority) {
            case 103:
            case 104:
            case 106:
                return TimeUtils.formatTime(TimeUtils.addMinutes(60, new Date()));
            case 101:
            case 102:
            case 107:
                return TimeUtils.formatTime(TimeUtils.getEndOfDay());
            case 105:
            case 108:
            case 109:
                return context.getString(R.string.presence_nordic_duration_option_1);
        }

        return null;
    }

    // Only show status if it isn't simply the default presence
    public void setStatusVisibility(TextView statusText, PresenceBean presenceBean) {
        String status = getStatusText(presenceBean);
        if (TextUtils.isEmpty(status) || isDefaultStatus(status)) {
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isDefaultStatus(String status) {
        Context context = AppUtils.getAppContext();
        return status.equalsIgnoreCase(context.getString(R.string.status_online)) ||
                 status.equalsIgnoreCase(context.getString(R.string.status_offline)) ||
                 status.equalsIgnoreCase(context.getString(R.string.status_away)) ||
                 status.equalsIgnoreCase(context.getString(R.string.status_busy)) ||
                 status.equalsIgnoreCase(context.getString(R.string.status_pending));
    }

    public Address getGeocodedAddress() {
        return geocodedAddress;
    }

    /**
     * Returns the first recent entry, most recent first, whose name matches case-insensitively and
     * whose time zone matches: both null, or the given offset string equal to the entry's time
     * zone after getOffsetString. text must be non-null.
     */
    public org.belrito.iris.datamodel.db.Location2 findLocation(String text, String timeZone) {
        for (org.belrito.iris.datamodel.db.Location2 el : getRecentLocations()) {
            if (text.equalsIgnoreCase(el.getName()) &&
                    ((timeZone == null && el.getTimeZone() == null) || (timeZone != null && el.getTimeZone() != null && timeZone.equals(PresenceBean.getOffsetString(el.getTimeZone()))))
                    ) {
                return el;
            }
        }
        return null;
    }

    // Check if the given location matches the current location
    public org.belrito.iris.datamodel.db.Location2 findCurrentLocation(String text, String timeZone) {
        // Uses the same match as findLocation, against a new entry built from the last geocoded
        // text; null while nothing has been geocoded.
        org.belrito.iris.datamodel.db.Location2 current = PresenceManager2.getInstance().buildLocationEntry();
        if (current != null && text.equalsIgnoreCase(current.getName()) &&
                ((timeZone == null && current.getTimeZone() == null) || (timeZone != null && current.getTimeZone() != null && timeZone.equals(PresenceBean.getOffsetString(current.getTimeZone()))))
                ) {
            return current;
        }
        return null;
    }

    /**
     * Does nothing in automatic mode or when no own presence is set. An empty server location
     * clears the selected preference and switches to NO_LOCATION. A server location found among
     * recent entries or matching the current geocoded place changes nothing. Any other server
     * location clears the selection and switches to MANUAL_LOCATION.
     */
    private void reconcileLocation() {
        if (getLocationMode() == PresenceManager2.LocationMode.AUTOMATIC_LOCATION) {
            return;
        }

        if (presence != null) {
            String location = null;
            String tz = null;

            if (presence.getLocation() != null) {
                location = presence.getLocation().getLocalizedText();
                tz = presence.getLocation().getTimeZone();
            }

            if (TextUtils.isEmpty(location)) {
                // no location is set from server
                Logger2.logDebug(TAG, "No Location is set from server");

                // remove the location from the preference
                PreferenceUtil.removeUserValue("locationSelected");

                // Now location mode is "No location"
                getInstance().setLocationMode(PresenceManager2.LocationMode.NO_LOCATION);
            } else {
                // Checks the saved recent entries first, then the entry built from the current
                // geocoded text.
                org.belrito.iris.datamodel.db.Location2 current = findLocation(location, tz);
                if (current == null) {
                    current = findCurrentLocation(location, tz);
                }
                if (current == null) {
                    Logger2.logDebug(TAG, "Server location not found");

                    // Remove selected location
                    PreferenceUtil.removeUserValue("locationSelected");

                    getInstance().setLocationMode(LocationMode.MANUAL_LOCATION);
                }
            }
        }
    }

    /**
     * Fills in a placeholder presence built from the offline label only when none is set, so
     * methods that dereference presence can run; an existing presence is kept.
     */
    public void ensurePresence() {
        if (presence == null) {
            presence = new PresenceBean(getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
        }
    }

    /**
     * Inner class, so the worker thread writes the outer geocodedAddress and onPostExecute, run on
     * the main thread, writes locationText and completes the emitter.
     */
    class LocationGeocodeTask extends AsyncTask<Location, Void, PresenceBean.Location2> {

        private final Emitter callback;

        public LocationGeocodeTask(Emitter callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(PresenceBean.Location2 locationInfo) {
            super.onPostExecute(locationInfo);

            applyLocation(locationInfo);
        }

        @Override
        protected PresenceBean.Location2 doInBackground(Location... params) {
            // Only the first location passed to execute is used; a null location skips geocoding
            // and returns null.
            Location location = params[0];
            if (location == null) {
                return null;
            }
            List<Address> addresses = null;
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                // get list of addresses for locations
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 25);
            } catch (Exception ex) {
                Logger2.logException(TAG, ex.getMessage(), ex);
            }

            if (addresses != null && addresses.size() > 0) {
                for (Address address : addresses) {
                    Logger2.logDebug(TAG, "Location::address :" + address.toString());
                    // use the first address that has both a locality and a country name
                    if (!TextUtils.isEmpty(address.getLocality()) && !TextUtils.isEmpty(address.getCountryName())) {
                        // Set on the worker thread before the result reaches onPostExecute;
                        // subscribeLocation's onComplete, and so refreshLocation, run after this
                        // write.
                        geocodedAddress = address;
                        return new PresenceBean.Location2(address);
                    }
                }
            }

            // With no qualifying address, locationText and geocodedAddress keep their earlier
            // values.
            return null;
        }

        /**
         * Completes the emitter even when geocoding found nothing, so subscribers refresh with
         * whatever location state was already held.
         */
        protected void applyLocation(PresenceBean.Location2 location) {
            if (location != null) {
                locationText = location.toString();
            }
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Stored by ordinal in the "locationEnabled" preference, so adding constants at the end keeps
     * stored values valid, while reordering changes their meaning.
     */
    public enum LocationMode {
        NO_LOCATION,
        AUTOMATIC_LOCATION,
        MANUAL_LOCATION
    }
}
