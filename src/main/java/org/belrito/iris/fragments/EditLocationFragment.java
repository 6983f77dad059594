/*
 * Shows a frameless dialog where the user sets a presence location and a mood note. The dialog
 * shows a list with a mood row, an automatic-location toggle, an add-location action, a suggested
 * row built from the device location, recent locations and a clear row. toggleSlidingLayer
 * rebuilds that list from PresenceManager2 state whenever the selection changes or a location
 * broadcast arrives. Click and check handlers send the choice through PresenceManager2 callbacks,
 * then on the UI thread set the manager's location mode and call updateSelection. The fields
 * selectedItem, currentLocation, suggestedItem and clearItem link the visible rows to the current
 * choice.
 */
package org.belrito.iris.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.google.android.gms.common.api.GoogleApiClient;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.LocationListAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.image.ImageCacheManager;
import org.belrito.iris.crop.ImageCropHelper;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.datamodel.db.Location2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.BooleanListener;
import org.belrito.iris.listeners.StringListener;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.PresenceManager2.LocationMode;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment itself is the adapter's click and check listener and the context-menu item
 * listener, so every row interaction and menu choice comes back to onClick, onCheckedChanged or
 * onMenuItemClick below.
 */
public class EditLocationFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, MenuItem.OnMenuItemClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Called from onDismiss before the superclass handles the dismissal.
     */
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Receives the adapter's mood text when the toolbar Done button is tapped.
     */
    private StringListener selectionListener;

    public static final String TAG = "af";
    private RecyclerView recyclerView;
    /**
     * The one list object the adapter was built with; rebuilds clear and refill this same
     * instance, so the adapter's reference stays valid.
     */
    private List<ListRow> items;
    private LocationListAdapter adapter;
    private Paint paint = new Paint();
    /**
     * Taken from the "mood" argument only when it is non-empty, otherwise null; it becomes the
     * text of the type 8 row.
     */
    private String mood;
    /**
     * The location the user has chosen, or null for none. createItem marks a recent row selected
     * only when its Location2 is this exact object, and addSuggestedItem compares against it with
     * isSameLocation.
     */
    private Location2 currentLocation;
    /**
     * The row standing for the chosen location; onClick compares swiped rows to it by reference
     * and updateClearState uses null here to mean no location.
     */
    private ListRow selectedItem;
    /**
     * Reassigned by every rebuild that finds a device location entry, so it always points at the
     * latest built type -1 row.
     */
    private ListRow suggestedItem;
    /**
     * Recreated on each rebuild, which is why updateClearState has to run again after the list is
     * rebuilt.
     */
    private ListRow clearItem;

    private View rootView;

    /**
     * Returns the position of the first row whose type equals id, or -1. With the rows built by
     * toggleSlidingLayer the add row (type 2) sits at index 6 after spacer, mood header, mood,
     * header, automatic row and header, so indexOfId(2) + 1 = 7 inserts directly below it.
     */
    private int indexOfId(int id) {
        int pos = 0;
        for (ListRow row : items) {
            if (row.getType() == id) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /**
     * Reconnects the host HomeScreenActivity's GoogleApiClient if it is not connected; any other
     * host makes this a no-op.
     */
    private void onParticipantsCleared() {
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            GoogleApiClient apiClient = ((HomeScreenActivity) getActivity()).getGoogleApiClient();
            if (!apiClient.isConnected()) {
                apiClient.connect();
            }
        }
    }

    /**
     * Requires the host to be a HomeScreenActivity. After startLocationCheck reports the service
     * on, it shows progress and subscribes to one location fetch. On completion it either sends
     * the automatic location, which hides progress itself, or hides progress and rebuilds the
     * list. Each branch, including errors, ends with the progress dialog hidden.
     */
    private void requestDeviceLocation(final boolean sendAutomatic) {
        ((HomeScreenActivity) getActivity()).startLocationCheck(new BooleanListener() {
            @Override
            public void onStateChanged(boolean on) {
                if (on) {
                    AppUtils.showProgressDialog(getActivity(), "");
                    // The check may report on while no provider is enabled yet; then nothing is
                    // fetched and only the dialog is dismissed.
                    if (PresenceManager2.getInstance().isLocationProviderEnabled()) {
                        Logger2.logDebug(TAG, "Location::log Setting the Location immediately after the device location service is enabled.");
                        PresenceManager2.getInstance().observeLocation().subscribe(new io.reactivex.observers.DisposableObserver() {
                            @Override
                            public void onComplete() {
                                // True only from onCheckedChanged, when the user asked for
                                // automatic location before any geocoded address existed.
                                if (sendAutomatic) {
                                    sendAutomaticLocation();
                                } else {
                                    AppUtils.hideProgressDialog();
                                    // The list is rebuilt only when the manager can now build a
                                    // location entry, since the suggested and automatic rows
                                    // depend on it.
                                    if (PresenceManager2.getInstance().buildLocationEntry() != null) {
                                        updateWindowLayout();
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger2.logException(TAG, "Error while fetching location " + e.getLocalizedMessage(), e);
                                AppUtils.hideProgressDialog();
                            }

                            @Override
                            public void onNext(Object value) {
                                Logger2.logDebug(TAG, "Location fetch successful");
                            }
                        });
                    } else {
                        AppUtils.hideProgressDialog();
                    }
                } else {
                    AppUtils.hideProgressDialog();
                }
            }
        });
    }

    /**
     * Shared by the system registration for the two location-provider actions and the local
     * "iris_location_updated" registration. Broadcasts before onViewCreated has built the adapter
     * are ignored. The system actions also reconnect the API client, and every non-empty action
     * rebuilds the list.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {

                if (adapter != null) {
                    if (!"iris_location_updated".equalsIgnoreCase(action)) {
                        onParticipantsCleared();
                    }
                    updateWindowLayout();

                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME removes the dialog's own frame so the fragment's layout and
        // AppDialogTheme supply the look.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.PROVIDERS_CHANGED");
        filter.addAction("android.location.MODE_CHANGED");
        // These two registrations are paired with the two unregister calls in onDestroy; the same
        // receiver instance is used for both the system and the local broadcast manager.
        getContext().registerReceiver(receiver, filter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("iris_location_updated"));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_location, null, false);
        Analytics.getInstance().trackScreen("Set My Location");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // An empty or missing argument leaves mood null.
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("mood")))
            mood = bundle.getString("mood");
        // Order matters: bindViews assigns recyclerView, and loadCurrentLocation must set
        // currentLocation before toggleSlidingLayer so that createItem and addSuggestedItem can
        // mark the chosen row.
        bindViews(view);
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();
        setupSlidingLayer();
        loadCurrentLocation();
        // items is still null on first creation, so toggleSlidingLayer creates the list here.
        items = toggleSlidingLayer();

        adapter = new LocationListAdapter(getActivity(), items, this, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider, adapter));

        recyclerView.setAdapter(adapter);
        // Needs both the adapter and clearItem, which exist only after the two steps above.
        updateClearState();
        onParticipantsCleared();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = getActivity().getMenuInflater();
        // Only the photo view gets menu entries; the clear entry is dropped when presence is
        // enabled. Every resulting item is then routed to onMenuItemClick.
        if (view.getId() == R.id.photoId) {
            menu.setHeaderTitle(getString(R.string.change_photo));
            menuInflater.inflate(R.menu.user_profile_menu, menu);
            if (AppUtils.isPresenceEnabled()) {
                menu.removeItem(R.id.clear);
            }
        }
        int max = menu.size();

        for (int i = 0; i < max; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
        // Must mirror both registrations from onCreate; each receiver registration needs its own
        // unregister.
        getContext().unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Appends rows in a fixed order to items and returns that same list, so callers must clear it
     * first, as updateWindowLayout does. Row types used: 9 spacer, 7 and 0 headers, 8 mood, 4
     * automatic toggle, 2 add, -1 suggested, 6 recent, 3 clear.
     */
    private List<ListRow> toggleSlidingLayer() {
        if (items == null)
            items = new ArrayList<>();

        // This local shadows the field: it is the entry the manager builds from the device
        // location, not the user's chosen location.
        final Location2 currentLocation = PresenceManager2.getInstance().buildLocationEntry();
        // if no current location specified
        String locationName = currentLocation != null ? currentLocation.getName() : getString(R.string.unavailable);
        String subtitle = "";


        boolean isAutomatic = false;
        // Without either location permission, a device location request starts; its completion
        // later rebuilds the list through updateWindowLayout.
        if ((!PermissionManager.hasPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) && !PermissionManager.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION))) {
            requestDeviceLocation(false);
        }
        // isAutomatic follows whether a location provider is enabled, not the stored LocationMode,
        // and it only decides whether the type 4 row is enabled.
        if (PresenceManager2.getInstance().isLocationProviderEnabled()) {
            isAutomatic = true;
        }
        if (!isAutomatic) {
            requestDeviceLocation(false);
        }
        ListRow row;

        // spacer row
        row = new ListRow(9);
        items.add(row);

        // mood header
        row = new ListRow(7, getString(R.string.avatar_note));
        items.add(row);

        // mood row
        row = new ListRow(8, mood);
        items.add(row);

        row = new ListRow(0, getString(R.string.location_set_automatically));
        items.add(row);

        // automatic location check box row
        row = new ListRow(4, locationName, subtitle);
        // The row carries its Location2 through setNumber; handlers read it back with getNumber.
        row.setNumber(currentLocation);
        row.setEnabled(isAutomatic);
        items.add(row);

        row = new ListRow(0, getString(R.string.location_set_manually));
        items.add(row);

        // add location row
        row = new ListRow(2, getString(R.string.add_label), R.color.PrimaryContentText);
        items.add(row);

        // false appends the suggested row at the end of the list so far, that is after the add row
        // and before the recent rows.
        addSuggestedItem(items, false);
        addRecentItems(items);

        // clear location row
        clearItem = new ListRow(3, getString(R.string.clear_location));
        items.add(clearItem);

        return items;
    }

    /**
     * Adds nothing when the manager has no device location entry. Recent entries matching that
     * location are collected first and deleted after the loop, so the manager's list is not
     * changed while it is being iterated. That way the location appears once, as the suggested
     * row.
     */
    private void addSuggestedItem(List<ListRow> row, boolean insertUnderAdd) {
        Location2 currentLocation = PresenceManager2.getInstance().buildLocationEntry();

        if (currentLocation == null) {
            return;
        }
        List<Location2> mLocations = PresenceManager2.getInstance().getRecentLocations();
        ArrayList<Location2> removeItems = new ArrayList<>();

        for (Location2 loc : mLocations) {
            if (loc.isSameLocation(currentLocation)) {
                Logger2.logDebug(TAG, "Current Location is already available in recent list. Not adding suggested.");
                removeItems.add(loc);
            }
        }

        if (removeItems.size() > 0) {
            for (Location2 rl : removeItems) {
                PresenceManager2.getInstance().deleteRecentLocation(rl);
            }
        }

        // suggested row
        suggestedItem = new ListRow(-1, currentLocation.getName());

        // -1 keeps this row ahead of recent rows, whose sort order comes from their ids.
        suggestedItem.setSortOrder(-1L);
        suggestedItem.setSubtitle(currentLocation.getFormattedTime());
        // When no recent duplicate existed the row is titled as a suggestion and selected only if
        // it matches the chosen location; once selected it drops the title and becomes
        // selectedItem. When a duplicate was removed the row is always shown selected.
        if (removeItems.size() == 0) {
            suggestedItem.setTitle(getString(R.string.suggested));

            boolean isSame = currentLocation.isSameLocation(this.currentLocation);
            suggestedItem.setSelected(isSame);
            if (isSame) {
                selectedItem = suggestedItem;
                selectedItem.setTitle(null);
            }

        } else {
            suggestedItem.setSelected(true);
        }
        suggestedItem.setNumber(currentLocation);
        if (insertUnderAdd) {
            // true places the row directly under the add row; see the index example at indexOfId.
            row.add(indexOfId(2) + 1, suggestedItem);
        } else {
            row.add(suggestedItem);
        }
    }

    /**
     * Builds a type 6 row with name and formatted time. It is selected only when item is the very
     * object held in currentLocation, and then it becomes selectedItem; an equal but distinct
     * Location2 stays unselected.
     */
    private ListRow createItem(Location2 item) {
        // recent location row
        ListRow row = new ListRow(6, item.getName(), item.getFormattedTime());
        row.setNumber(item);
        boolean isSelected = item == this.currentLocation;
        row.setSelected(isSelected);
        if (isSelected) {
            selectedItem = row;
        }
        // The id is a boxed number narrowed to int for the sort order.
        row.setSortOrder(item.getId().intValue());

        return row;
    }

    /**
     * Resolves the presence's location text and time zone into currentLocation. An empty name
     * returns early and leaves the field untouched. The lookup tries findLocation, then
     * findCurrentLocation; a miss keeps any earlier value.
     */
    private void loadCurrentLocation() {
        String locationName = null;
        String timeZoneOffset = null;
        final PresenceBean presence = PresenceManager2.getInstance().getPresence();
        if (presence != null && presence.getLocation() != null) {
            locationName = presence.getLocation().getLocalizedText();
            timeZoneOffset = presence.getLocation().getTimeZone();
        }

        if (TextUtils.isEmpty(locationName)) {
            return;
        }

        Location2 location = PresenceManager2.getInstance().findLocation(locationName, timeZoneOffset);

        if (location == null) {
            location = PresenceManager2.getInstance().findCurrentLocation(locationName, timeZoneOffset);
        }

        if (location != null) {
            currentLocation = location;
        }

        // Only when nothing is known is a Location2 built by hand. For example, an offset of
        // "+05:30" gives the ID "GMT+05:30" and a priority of 19800000 ms. A null offset forms
        // "GMTnull", which TimeZone does not recognise, so it falls back to GMT with offset 0.
        if (currentLocation == null) {
            Location2 loc = new Location2();
            loc.setName(locationName);
            TimeZone timezone = TimeZone.getTimeZone("GMT" + timeZoneOffset);
            loc.setTimeZoneId(timezone.getID());
            loc.setPriority(timezone.getOffset(System.currentTimeMillis()));
            currentLocation = loc;
            // This bare row is not in items; it only makes updateClearState see a selection.
            selectedItem = new ListRow();
            selectedItem.setNumber(loc);

        }
    }

    private void addRecentItems(List<ListRow> row) {

        // A null recent list adds no rows; otherwise one row per recent location in the manager's
        // order.
        List<Location2> mLocations = PresenceManager2.getInstance().getRecentLocations();
        if (mLocations != null) {
            for (Location2 item : mLocations) {
                row.add(createItem(item));
            }
        }

    }

    /**
     * With no geocoded address no request is made and the progress dialog is closed. A response
     * with no body or with an error flag goes through onFailure with a null throwable, so both
     * paths show the same alert.
     */
    private void sendAutomaticLocation() {
        if (PresenceManager2.getInstance().getGeocodedAddress() == null) {
            Logger2.logDebug(TAG, "current location is null");
            AppUtils.hideProgressDialog();
            return;
        }

        PresenceManager2.getInstance().sendLocation(new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                final UMSResponse baseResponse = response.body();
                if (baseResponse != null && !baseResponse.isErrorResponse()) {
                    runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.hideProgressDialog();


                            // Runs on the UI thread: restores the pending location, switches to
                            // automatic mode and rebuilds the list with no selection.
                            PresenceManager2.getInstance().restorePendingLocation();
                            PresenceManager2.getInstance().setLocationMode(LocationMode.AUTOMATIC_LOCATION);
                            updateSelection(null);
                            // After updateSelection's rebuild this field refers to the newly built
                            // suggested row, so the deselection applies to the row now on screen.
                            if (suggestedItem != null) {
                                suggestedItem.setSelected(false);
                            }
                        }
                    });
                } else {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUiThreadSafely(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.hideProgressDialog();
                        ((BaseActivity) Objects.requireNonNull(getActivity())).showAlert(getString(R.string.error), getString(R.string.unable_to_process));
                    }
                });
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Disabled toggles are ignored; the automatic row is built disabled while no location
        // provider is enabled.
        if (!buttonView.isEnabled()) {
            return;
        }
        AppUtils.showProgressDialog(getActivity(), "");
        if (isChecked) {
            Logger2.logDebug(TAG, "Location::log selected Automatic Location changes");
            Analytics.getInstance().trackEvent("Presence", "Location", "automatic");

            // Without a geocoded address a device fetch runs first, with sendAutomatic true so
            // that its completion calls sendAutomaticLocation.
            if (PresenceManager2.getInstance().getGeocodedAddress() == null) {
                requestDeviceLocation(true);
            } else {
                sendAutomaticLocation();
            }
        } else {
            Logger2.logDebug(TAG, "Location::log cleared Automatic Location changes");
            Analytics.getInstance().trackEvent("Presence", "Location", "clear");
            PresenceManager2.getInstance().deleteLocation(new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    final UMSResponse baseResponse = response.body();


                    if (baseResponse != null && !baseResponse.isErrorResponse()) {
                        runOnUiThreadSafely(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.hideProgressDialog();
                                PresenceManager2.getInstance().clearLocation();
                                // This runs only in the unchecked branch, where isChecked is
                                // false, so the mode is set to NO_LOCATION.
                                PresenceManager2.getInstance().setLocationMode(isChecked ? LocationMode.AUTOMATIC_LOCATION : LocationMode.NO_LOCATION);

                                updateClearState();
                                adapter.notifyDataSetChanged();

                            }
                        });
                    } else {
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.hideProgressDialog();
                            ((BaseActivity) Objects.requireNonNull(getActivity())).showAlert(getString(R.string.error), getString(R.string.unable_to_process));
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id; for swipe and location-row clicks the clicked ListRow is
        // read from the view's tag.
        switch (v.getId()) {
            case R.id.photoId:
                Logger2.logDebug(TAG, "Onclick of avatar layout view");
                if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                    // The photo menu opens only with a network connection; offline taps do
                    // nothing.
                    AppUtils.registerContextMenu(this, v);
                }
                break;


            case R.id.toolbar_action_btn:
                Logger2.logDebug(TAG, "Onclick of Done button in Edit My Profile Screen");
                if (selectionListener != null) {
                    // Done passes the adapter's current mood text to the listener, if one is set,
                    // and then always dismisses.
                    selectionListener.onStringSelected(adapter.getMoodText());
                }
                dismiss();
                break;

            case R.id.swipeDelete:
                ListRow row = (ListRow) v.getTag();
                // Reference comparison: swiping the chosen row clears the location on the server
                // through clearLocation. Any other row is only removed from the recent list and
                // from items locally.
                if (row == selectedItem) {
                    Logger2.logDebug(TAG, "Location::log Deleting the selected Location.");
                    clearLocation(row);
                } else {
                    Logger2.logDebug(TAG, "Location::log Deleting the unselected Location.");
                    PresenceManager2.getInstance().deleteRecentLocation(row.getNumber());
                    items.remove(row);
                    adapter.notifyDataSetChanged();

                }

                break;


            case R.id.location_layout: {

                // In automatic mode taps on location rows do nothing, including the clear row.
                if (PresenceManager2.getInstance().isLocationMode(LocationMode.AUTOMATIC_LOCATION)) {
                    // No action if it is automatic currently.
                    return;
                }

                ListRow row2 = (ListRow) v.getTag();
                // Only types 3, 2, -1 and 6 react; headers, spacer, mood and the automatic row
                // fall through with no action.
                switch (row2.getType()) {
                    case 3: // clear location
                        Logger2.logDebug(TAG, "Location::log Clearing the Location by selecting No Location.");
                        clearLocation(null);
                        break;
                    case 2: // add location
                        showLocationPicker();
                        break;
                    case -1: // suggested
                        selectSuggested(row2);
                        break;
                    case 6: // recent
                        selectRecent(row2);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Sends the suggested location to the server. On success it applies the location as manual,
     * swaps the suggested row for a recent row under the add row and selects it; a missing or
     * error body shows the same alert as a failure.
     */
    private void selectSuggested(final ListRow suggestedRow) {
        AppUtils.showProgressDialog(getActivity(), "");
        final Location2 location = suggestedRow.getNumber();
        Logger2.logDebug(TAG, "Location::log Setting the suggested Location.");
        Analytics.getInstance().trackEvent("Presence", "Location", "manual");
        PresenceManager2.getInstance().sendLocationText(location, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                final UMSResponse baseResponse = response.body();

                if (baseResponse != null && !baseResponse.isErrorResponse()) {
                    runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.hideProgressDialog();
                            PresenceManager2.getInstance().applyManualLocation(location);
                            removeSuggestedItem();

                            ListRow newRow = createItem(location);
                            items.add(indexOfId(2) + 1, newRow);
                            // updateSelection rebuilds the whole list, so the inserted row is
                            // replaced. What carries over is currentLocation, from which the
                            // rebuild marks the matching row again.
                            updateSelection(newRow);

                        }
                    });
                } else {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUiThreadSafely(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.hideProgressDialog();
                        ((BaseActivity) getActivity()).showAlert(getString(R.string.error), getString(R.string.unable_to_process));
                    }
                });
            }
        });
    }

    /**
     * Removes only the first type -1 row; a missing one is ignored.
     */
    private void removeSuggestedItem() {
        int index = indexOfId(-1);
        if (index != -1) {
            items.remove(index);
        }
    }

    /**
     * Like selectSuggested, but the tapped row is already in the list, so nothing is inserted.
     * loadCurrentLocation runs first, and updateSelection then sets currentLocation from the
     * tapped row's Location2.
     */
    private void selectRecent(final ListRow clickedItem) {
        AppUtils.showProgressDialog(getActivity(), "");
        Location2 location = clickedItem.getNumber();

        Analytics.getInstance().trackEvent("Presence", "Location", "manual");
        PresenceManager2.getInstance().sendLocationText(location, new Callback<UMSResponse>() {

            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {

                final UMSResponse baseResponse = response.body();
                if (baseResponse != null && !baseResponse.isErrorResponse()) {
                    runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.hideProgressDialog();
                            PresenceManager2.getInstance().applyManualLocation(location);

                            // Remove the suggested row
                            removeSuggestedItem();
                            loadCurrentLocation();
                            updateSelection(clickedItem);

                        }
                    });
                } else {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUiThreadSafely(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.hideProgressDialog();
                        ((BaseActivity) getActivity()).showAlert(getString(R.string.error), getString(R.string.unable_to_process));

                    }
                });
            }
        });
    }

    private void clearLocation(ListRow row) {
        // With nothing selected there is nothing to clear and no request is sent.
        if (selectedItem == null) {
            return;
        }
        AppUtils.showProgressDialog(getActivity(), "");
        Analytics.getInstance().trackEvent("Presence", "Location", "clear");
        // A non-null row means the call came from a swipe on the selected row, which must also
        // leave the recent list; null comes from the clear row.
        final ListRow swipeItem = row;
        PresenceManager2.getInstance().deleteLocation(new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {

                runOnUiThreadSafely(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.hideProgressDialog();
                        // Success here is judged by the HTTP status alone; any other status shows
                        // the delete error.
                        if (response != null && response.isSuccessful()) {
                            if (swipeItem != null) {
                                PresenceManager2.getInstance().deleteRecentLocation(swipeItem.getNumber());
                                items.remove(selectedItem);
                            }
                            PresenceManager2.getInstance().setLocationMode(LocationMode.NO_LOCATION);
                            // The cached presence is cleared as well, so a later
                            // loadCurrentLocation finds no name and leaves currentLocation alone.
                            PresenceManager2.getInstance().getPresence().setLocation(null);
                            updateSelection(null);
                            currentLocation = null;
                        } else {
                            showDeleteError();
                        }

                    }
                });
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                showDeleteError();
            }

            // Shared by the non-success response path and the network failure path so that both
            // hide progress and show the same delete-error alert.
            private void showDeleteError() {
                runOnUiThreadSafely(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.hideProgressDialog();
                        ((BaseActivity) getActivity()).showAlert(getString(R.string.error), getString(R.string.error_deleting_location));
                    }
                });
            }
        });
    }

    /**
     * Opens the add-location dialog through the activity's dialog queue, and only when a base
     * activity is present. When the dialog is dismissed, the first recent location is taken as the
     * new one. If it is not the exact object behind the selected row, it becomes current and a
     * fresh row selects it.
     */
    private void showLocationPicker() {

        // Show the add location dialog
        AddLocationFragment addLocation = new AddLocationFragment();
        addLocation.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                List<Location2> mLocations = PresenceManager2.getInstance().getRecentLocations();
                // An empty or missing recent list means nothing was added, so the selection stays.
                if (mLocations == null || mLocations.size() == 0) {
                    return;
                }
                Location2 newLocation = mLocations.get(0);
                if (selectedItem == null || selectedItem.getNumber() != newLocation) {
                    currentLocation = newLocation;
                    updateSelection(createItem(newLocation));
                }


            }
        });
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.getDialogQueue().showDialog(addLocation, getChildFragmentManager(), AddLocationFragment.TAG);
        }
    }

    public void dismissOrUpdateLanding() {
    }

    public void shouldUpdateLandingPage() {
    }

    /**
     * Requires a non-null adapter. It clears and refills the same list instance that the adapter
     * holds, then notifies it.
     */
    public void updateWindowLayout() {
        items.clear();
        items = toggleSlidingLayer();
        adapter.notifyDataSetChanged();
    }

    public void setupSlidingLayer() {
    }


    /**
     * Sets selectedItem and currentLocation together, with null meaning no location. It then
     * rebuilds the list, which may reassign selectedItem through createItem or addSuggestedItem,
     * and refreshes the clear row.
     */
    private void updateSelection(ListRow newSelection) {
        selectedItem = newSelection;

        if (selectedItem != null) {
            currentLocation = selectedItem.getNumber();
        } else {
            currentLocation = null;
        }
        updateWindowLayout();
        updateClearState();
    }

    /**
     * The clear row is selected only when the mode is not automatic and nothing is selected. In
     * automatic mode selectedItem is also dropped, so no manual row counts as chosen.
     */
    private void updateClearState() {
        boolean isAutomatic = PresenceManager2.getInstance().getLocationMode() == LocationMode.AUTOMATIC_LOCATION;

        if (isAutomatic) {
            selectedItem = null;
            clearItem.setSelected(false);
        } else if (selectedItem != null) {
            clearItem.setSelected(false);
        } else {
            clearItem.setSelected(true);
        }

        adapter.notifyDataSetChanged();
    }

    public void bindViews(View rootView) {
        View actionBarLayout = rootView.findViewById(R.id.r1);
        // Colors the toolbar with the branded content background and sets the title, back icon and
        // Done button.
        actionBarLayout.setBackgroundColor(DynamicBranding.getColor(getContext(), R.color.ContentBackground));
        setTitle2(R.string.edit_my_profile);
        setCloseButtonIcon(R.drawable.action_top_nav_arrow);
        setActionButtonText(R.string.done);
        setActionButtonVisibility(View.VISIBLE);
        // 2 selects the toolbar action button
        setButtonClickListener(2, this);

        SuperRecyclerView superRecyclerView = ((SuperRecyclerView) rootView.findViewById(R.id.recycler_view));
        // The inner RecyclerView of the SuperRecyclerView is what onViewCreated configures and
        // gives the adapter.
        superRecyclerView.showRecycler();
        recyclerView = superRecyclerView.getRecyclerView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The external listener hears the dismissal before the superclass handles it.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setSelectionListener(final StringListener listener) {
        selectionListener = listener;
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera:
                ImageCropHelper.openCamera(getActivity());

                break;
            case R.id.gallery:
                ImageCropHelper.openGallery(getActivity());

                break;
            case R.id.clear:
                String path = PreferenceUtil.getUserString("VCARD_LOC", null);
                String userName = HttpManager.getInstance().getUsername();
                String fileName = userName + ".png";
                File file = new File(path, fileName);
                if (file.exists()) {
                    file.delete();
                    Analytics.getInstance().trackPhotoRemoved();
                    HttpManager.getInstance().publishOwnVCard();
                }
                ImageCacheManager.getInstance(getAppContext()).removeBitmap(userName, true);
                adapter.notifyDataSetChanged();
                break;
        }


        // The click result is whatever the superclass's onOptionsItemSelected returns for this
        // item.
        return super.onOptionsItemSelected(item);
    }
}
