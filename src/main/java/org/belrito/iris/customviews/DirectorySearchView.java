/*
 * Runs a debounced contact search that merges three sources into one sectioned list: paged
 * directory results from ContactsManager, the contacts list ContactsManager passes to
 * onContactsLoaded, and device phone contacts read through a CursorLoader. Callers must set the
 * click and item-click listeners, then call setup, then search; release drops every reference at
 * the end. Each search clears shared lists, counters and the completedSources markers, and late
 * callbacks are dropped when their filter or loader URI no longer matches. Entries with an IMP id
 * are sent for presence through an RxJava pipeline, and the Retrofit response only refreshes the
 * list.
 */
package org.belrito.iris.customviews;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.android.gms.common.util.CollectionUtils;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.adapters.DirectoryAdapter;
import org.belrito.iris.adapters.NullFilterAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.listeners.ContactsListener;
import org.belrito.iris.listeners.ParticipantListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives device-contact cursors as a loader callback, ContactsManager search pages, contact
 * lists and errors as a ContactsListener, and presence replies as a Retrofit callback, all feeding
 * the same adapters.
 */
public class DirectorySearchView<T extends View> implements LoaderManager.LoaderCallbacks, ContactsListener,
        Callback<PresenceInfoResponse> {

    private static final String LOG_TAG = "DirectorySearchView";
    /**
     * Bits of the sourcesMask passed to search. The directory bit or the all bit starts the
     * ContactsManager search, and only the contact bit starts the device loader. For example, mask
     * 0x03 runs both, while 0x04 alone runs only the ContactsManager search.
     */
    private static final int SEARCH_TYPE_DIRECTORY = 0x01;
    private static final int SEARCH_TYPE_CONTACT = 0x02;
    private static final int SEARCH_TYPE_ALL = 0x04;
    /**
     * Compared against mode. In MODE_VIEW_GROUP, entries without an IMP id are dropped. When
     * presence is enabled, entries without subscriber details holding a CI id or email are dropped
     * as well.
     */
    private static final int MODE_VIEW_PARTICIPANT = 0x1;
    private static final int MODE_VIEW_GROUP = 0x3;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * object. performSearch runs there.
     */
    private Handler handler = new Handler();

    /**
     * Backs contactAdapter, not directoryAdapter, and is filled from directory search pages. Its
     * size also decides the debounce and the progress row.
     */
    private ArrayList<DirectoryEntry> directoryContacts = new ArrayList<DirectoryEntry>();
    /**
     * Backs directoryAdapter and is filled by onContactsLoaded and by the device cursor.
     */
    private ArrayList<DirectoryEntry> quickResults = new ArrayList<DirectoryEntry>();
    /**
     * Markers for the current search: 1 for onContactsLoaded, 2 for the device cursor and 3 for
     * directory pages or errors. Each source is handled once per search, and markers 1 and 2
     * decide whether quickResults is cleared before merging.
     */
    private ArrayList<Integer> completedSources = new ArrayList<Integer>();
    private DirectoryAdapter directoryAdapter;
    private DirectoryAdapter contactAdapter;
    private NullFilterAdapter concatAdapter;
    private View directoryHeader;
    private View quickResultsHeader;
    private View directoryNoMatches;
    private View quickNoMatches;
    private View progressView;
    /**
     * Trimmed filter, or empty when below AppUtils.getMinSize. Results whose filter differs from
     * it, ignoring case, are discarded.
     */
    private String query;
    /**
     * URI string of the most recent loader built with a query. Cursors from any other URI are
     * ignored in onDeviceContactsLoaded.
     */
    private String loaderUri;
    private T view;
    private Activity activity;
    private Context context;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    private ParticipantListener resultsListener;
    private Fragment fragment;
    private boolean clickListenerSet;
    private boolean itemClickListenerSet;
    /**
     * Paging state for enterprise results. recordsFetched adds up page sizes, totalRecords holds
     * the last reported total, and startIndex is the one-based start of the page in flight, or 0
     * when none is.
     */
    private int startIndex = 0;
    private int recordsFetched = 0;
    private int totalRecords = 0;

    /**
     * IMP ids already sent for presence. It is only added to, so each id is requested at most once
     * while this object lives.
     */
    private List<String> requestedNumbers = new ArrayList<>();

    // This mode is based on screen
    private int mode;
    /**
     * Column order is fixed here, but onDeviceContactsLoaded looks columns up by name, so
     * reordering does not break reading.
     */
    private final String[] projection = new String[]{
            ContactsContract.Data.CONTACT_ID, // 0
            Phone._ID, // 1
            Phone.NUMBER, // 2
            Phone.TYPE, // 3
            Phone.DISPLAY_NAME, // 4
            Phone.PHOTO_THUMBNAIL_URI // 5
    };

    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Latest debounced search. It is removed before a new one is posted, so only the last call to
     * search within the delay runs.
     */
    private Runnable pendingSearch;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Only stores its arguments. Adapters and section views are built in setup.
     */
    public DirectorySearchView(Context context, T view, int mode) {
        this.context = context;
        this.view = view;
        this.mode = mode;
    }

    /**
     * The raw LoaderCallbacks type delivers an Object, which is cast to Cursor for
     * onDeviceContactsLoaded.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDeviceContactsLoaded(loader, (Cursor) data);
    }

    /**
     * Sets up the view, adapters, and listeners after the view is created.
     */
    public void setup(Fragment frag, View layout) {
        // Both listeners are passed into the row adapters and the ListView, so setup refuses to
        // run until both setters have been called.
        if (!clickListenerSet || !itemClickListenerSet) {
            throw new IllegalStateException("Set the click listener and onItemClickListener");
        }

        fragment = frag;
        activity = fragment.getActivity();
        // Initialize the adapters
        contactAdapter = new DirectoryAdapter(context, directoryContacts, clickListener,
                touchListener, this);
        // contactAdapter shows directory results with list type 2, and directoryAdapter shows
        // quick results with list type 1.
        contactAdapter.setDisplayMode(mode);
        contactAdapter.setResultListType(2);
        directoryAdapter = new DirectoryAdapter(context, quickResults, clickListener,
                touchListener, this);
        directoryAdapter.setDisplayMode(mode);
        directoryAdapter.setResultListType(1);
        concatAdapter = new NullFilterAdapter();

        // Create the headers/footers and add them into the adapter
        directoryHeader = (View)createHeader(R.string.directory);
        quickResultsHeader = (View)createHeader(R.string.quick_results);
        quickNoMatches = createNoMatchesView();
        directoryNoMatches = createNoMatchesView();
        // The progress row reuses the no-matches layout, shown with its header hidden and its
        // spinner visible.
        progressView = createNoMatchesView();
        setSectionVisibility(progressView, false, true);
        directoryNoMatches.setVisibility(View.GONE);

        quickNoMatches.setVisibility(View.GONE);
        directoryHeader.setVisibility(View.GONE);
        quickResultsHeader.setVisibility(View.GONE);
        // Section order in the combined adapter: quick header, quick no-matches, quick list,
        // directory header, directory no-matches, directory list, then progress. The spinner
        // therefore sits under the paged directory results that loadMore extends.
        concatAdapter.addView(quickResultsHeader);
        concatAdapter.addView(quickNoMatches);
        concatAdapter.addAdapter(directoryAdapter);
        concatAdapter.addView(directoryHeader);
        concatAdapter.addView(directoryNoMatches);
        concatAdapter.addAdapter(contactAdapter);
        concatAdapter.addView(progressView);
        updateProgress(false);

        // Set the adaptar on the view
        if (view instanceof MultiAutoCompleteTextView) {
            ((MultiAutoCompleteTextView)view).setAdapter(concatAdapter);
        } else if (view instanceof ListView) {
            ((ListView)view).setAdapter(concatAdapter);
            ((ListView)view).addFooterView(new View(activity));
            ((ListView)view).setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Inflate the section headers
     *
     * @param headerTitle - resource string
     */
    private View createHeader(int headerTitle) {
        // Inflates with no parent, then applies branding colours and a left padding taken from the
        // common margin dimension.
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerLayout = (View)inflater.inflate(R.layout.directory_header, null);
        TextView headerView = (TextView)headerLayout.findViewById(R.id.directory_header);
        headerView.setTextColor(DynamicBranding.getColor(AppUtils.getAppContext(), R.color.SecondaryContentText));
        headerView.setBackgroundColor(DynamicBranding.getColor(AppUtils.getAppContext(), R.color.ContentBackground));
        headerView.setPadding((int) headerLayout.getResources().
                getDimension(R.dimen.common_left_right_margin),0,0,0);
        if (headerView != null) {
            headerView.setText(headerTitle);
        }
        return headerLayout;
    }

    /**
     * Inflate the "no matches" text
     */
    private View createNoMatchesView() {
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View matchesLayout = (View)inflater.inflate(R.layout.directory_results_nomatches, null);
        return matchesLayout;
    }

    /**
     * Shows/Hides the parts of a section.
     *
     * @param layout - view to be manipulated
     * @param showHeaderAndMatches - whether or not to show the header and nomatches views
     * @param showProgress - whether or not to show progress
     */
    public void setSectionVisibility(View layout, boolean showHeaderAndMatches,
            boolean showProgress) {
        // Show or hide each item based on visibility
        layout.setVisibility(View.VISIBLE);
        View header = layout.findViewById(R.id.directory_header);
        View progressBar = layout.findViewById(R.id.progressBar);

        if (header != null) {
            header.setVisibility((showHeaderAndMatches) ? View.VISIBLE : View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility((!showProgress) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called when the search filter is changed
     *
     * @param newFilter - The new filter query.
     * @param sourcesMask - bitmask of the sources to search
     */
    public void search(final String newFilter, final int sourcesMask) {
        // query is updated at once, even though the search itself is delayed, so pages for an
        // earlier filter are rejected from this moment on.
        query = (!TextUtils.isEmpty(newFilter) && newFilter.length() >= AppUtils.getMinSize())
                ? newFilter.trim() : "";
        ContactsManager.getInstance().refreshEnterpriseContacts();
        if (pendingSearch != null)
            handler.removeCallbacks(pendingSearch);
        // The shorter the filter, the longer the search is delayed
        long debounce = 0L; //default, no timer
        // The delay uses the untrimmed length: 2 characters wait 2000 ms, 3 wait 1000 ms, longer
        // filters wait 500 ms, and any other length waits 0. For example, "ann" with directory
        // results on screen waits 1000 ms.
        if (newFilter.length() == 2) {
            debounce = 2000L;
        } else if(newFilter.length() == 3) {
            debounce = 1000L;
        } else if(newFilter.length() > 3) {
            debounce = 500L;
        }

        // Search quickly while there are no directory results yet
        if(directoryContacts.size() == 0) {
            debounce = 100L;
        }

        pendingSearch = () -> {
            performSearch(newFilter, sourcesMask);
        };
        handler.postDelayed(pendingSearch, debounce);
    }

    /**
     * Runs the search once the debounce delay has passed.
     *
     * @param newFilter  - The new filter query.
     * @param sourcesMask - bitmask of the sources to search
     */
    private void performSearch(final String newFilter, final int sourcesMask) {
        // Set the query string in each adapter, so it is available for highlighting
        if (TextUtils.isEmpty(newFilter) || newFilter.length() < AppUtils.getMinSize()) {
            directoryAdapter.setQuery(newFilter);
            contactAdapter.setQuery(newFilter);
            quickResults.clear();
            directoryContacts.clear();
            completedSources.clear();
            startIndex = 0;
            totalRecords = 0;
            recordsFetched = 0;
            updateDirectoryVisibility();
            updateQuickResultsVisibility();
            updateProgress(false);
            if (resultsListener != null) {
                resultsListener.onParticipantsCleared();
            }
            directoryAdapter.notifyDataSetChanged();
            contactAdapter.notifyDataSetChanged();
            concatAdapter.notifyDataSetChanged();
        } else {
            int position = newFilter.indexOf(' ');
            directoryAdapter.setQuery(newFilter);
            contactAdapter.setQuery(newFilter);

            // Reset and search
            completedSources.clear();
            quickResults.clear();
            directoryContacts.clear();
            startIndex = 0;
            totalRecords = 0;
            recordsFetched = 0;
            // Shows both section headers with spinners while results are pending.
            setSectionVisibility(directoryNoMatches, true, true);
            setSectionVisibility(quickNoMatches, true, true);
            updateProgress(false);

            // Search the directory/contacts
            // SearchType is controlled by the search caller
            if ((sourcesMask & SEARCH_TYPE_DIRECTORY) == SEARCH_TYPE_DIRECTORY ||
                    (sourcesMask & SEARCH_TYPE_ALL) == SEARCH_TYPE_ALL) {
                query = newFilter.trim();
                // Requests the first page with start 0. loadMore repeats this call with false and
                // a later start index.
                ContactsManager.getInstance().startSearchWithSources(1, query,
                        getSearchSources(), this, true, 0);
            }

            // Make sure the drop down is showing
            if (view instanceof AutoCompleteTextView && !((AutoCompleteTextView)view).isPopupShowing()) {
                ((AutoCompleteTextView)view).showDropDown();
            }

            // Kicks off a separate CursorLoader to provide a distinct result list
            if ((sourcesMask & SEARCH_TYPE_CONTACT) == SEARCH_TYPE_CONTACT) {
                //Check for the permision
                PermissionManager.requestContactsPermission(activity, (ViewGroup) fragment.getView(), () -> {
                    startContactLoader(newFilter);
                });
            }
        }
    }

    /**
     * restartLoader replaces any earlier loader with id 9003, and onCreateLoader reads the query
     * back from the searchQuery key. release cancels the loader under the same id.
     */
    private void startContactLoader(String newFilter) {
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString("searchQuery", newFilter);
        fragment.getLoaderManager().restartLoader(9003, loaderArgs,this);
    }

    /**
     * Logs only; results arrive through onResultPage.
     */
    @Override
    public void onResult(ArrayList<DirectoryEntry> entries, String filter) {
        // Unused required method
        Logger2.logDebug(LOG_TAG, "onSearchCompleted");
    }

    @Override
    public void onResultPage(ArrayList<DirectoryEntry> entries, String filter,
                             DirectoryType directoryType, int totalCount) {
        Logger2.logDebug(LOG_TAG, "onSearchUpdated");
        handleSearchResults(entries, filter, directoryType, totalCount);
    }

    /**
     * Update the UI after a successful search query, ignore old results. Only executes if
     * the search query hasn't changed.
     *
     * @param entries - ArrayList of newly fetched DirectoryEntries
     * @param filter - string that the search was filtered for
     * @param type - directory the entries came from
     * @param totalRecordsCount - total number of records available
     */
    private void handleSearchResults(ArrayList<DirectoryEntry> entries, String filter,
            DirectoryType type, int totalRecordsCount) {
        // Ignore old results
        if (fragment == null || fragment.getActivity() == null
                || !filter.equalsIgnoreCase(query)) {
            return;
        }

        // Clearing startIndex when a page arrives lets loadMore ask for the next one. With 50
        // fetched, loadMore sets 51, a repeated call sees 51 equal to 50 + 1 and skips, and the
        // arriving page resets it to 0.
        startIndex = 0;
        if (!completedSources.contains(3)) {
            completedSources.add(3);
        }

        // Set the counters
        if (type != null && type == DirectoryType.ENTERPRISE) {
            totalRecords = totalRecordsCount;
            if (entries != null) {
                recordsFetched += entries.size();
            }

            Logger2.logDebug(LOG_TAG, "Total records fetched " + recordsFetched);
            Logger2.logDebug(LOG_TAG, "Remaining records to fetch is " + (totalRecords - recordsFetched));
        }
        // Update the UI with results
        activity.runOnUiThread(() -> addResults(entries));
    }

    /**
     * Called on the UI thread after a new set of DirectoryEntries has been received
     */
    private void addResults (ArrayList entries) {
        // An empty query means the search was cleared after the page was posted, so the page is
        // dropped.
        if(TextUtils.isEmpty(query))
            return;

        //Add the presence request here
        requestPresence(entries);
        // Remove the local user unless secondary is enabled
        if(!AppUtils.secondaryEnabled && entries != null && activity != null) {
            DirectoryEntry localUser = ContactsManager.getInstance().getCurrentUser();
            if(localUser != null) {
                entries.remove(localUser);
            }
        }

        // Multi-word queries report each entry that passes the group filters to
        // onParticipantAdded. Only entries whose "first last" contains the whole query, ignoring
        // case, are kept: "ann lee" keeps Ann Lee but drops Lee Ann, who was still reported.
        if (query.indexOf(' ') != -1) {
            for (DirectoryEntry contact : (ArrayList<DirectoryEntry>)entries) {
                if (mode == MODE_VIEW_GROUP) {
                    if (TextUtils.isEmpty(contact.getImpId()))
                        continue;

                    if(AppUtils.isPresenceEnabled()) {
                        SubscriberDetails subscriberDetails = AppUtils.findContact
                                (contact.getId(), contact.getImpId());

                        if(subscriberDetails == null || (TextUtils.isEmpty(subscriberDetails.getCiDetailId()) &&
                                TextUtils.isEmpty(subscriberDetails.getCiDetailEmail()))) {
                            continue;
                        }
                    }
                }
                if (resultsListener != null) {
                    resultsListener.onParticipantAdded(contact);
                }
                StringBuilder searchText = new StringBuilder();
                if (!TextUtils.isEmpty(contact.getFirstName())) {
                    searchText.append(contact.getFirstName()).append(" ");
                }
                if (!TextUtils.isEmpty(contact.getLastName())) {
                    searchText.append(contact.getLastName());
                }
                if (searchText.toString().toLowerCase().contains(query.toLowerCase())) {
                    directoryContacts.add(contact);
                }
            }
        } else {
            // Single-word queries keep every entry outside group mode. Group mode applies the
            // presence check and the IMP-id check, in that order.
            if(mode == MODE_VIEW_GROUP) {
                ArrayList<DirectoryEntry> filteredEntries = new ArrayList<DirectoryEntry>();
                if(entries != null) {
                    for (DirectoryEntry entry : (ArrayList<DirectoryEntry>) entries) {
                        if(AppUtils.isPresenceEnabled()) {
                            SubscriberDetails subscriberDetails = AppUtils.findContact
                                    (entry.getId(), entry.getImpId());

                            if (subscriberDetails == null || (TextUtils.isEmpty(subscriberDetails.getCiDetailId()) &&
                                    TextUtils.isEmpty(subscriberDetails.getCiDetailEmail()))) {
                                continue;
                            }
                        }

                        if (!TextUtils.isEmpty(entry.getImpId()))
                            filteredEntries.add(entry);
                    }
                }

                directoryContacts.addAll(filteredEntries);
            } else {
                directoryContacts.addAll(entries);
            }
        }

        // addResults already runs on the UI thread, so runOnUiThread runs updateViews at once, and
        // view.post queues the drop-down check after it.
        if (activity != null) {
            activity.runOnUiThread(() -> { updateViews(); });
            view.post(() -> { showDropDownIfNeeded(); });
        }
    }

    /**
     * Hides the spinner, refreshes the directory list and its section views, and calls
     * onParticipantsEmpty whatever the page size.
     */
    private void updateViews() {
        updateProgress(false);
        contactAdapter.notifyDataSetChanged();
        updateDirectoryVisibility();
        if (resultsListener != null) {
            resultsListener.onParticipantsEmpty();
        }
    }

    private void showDropDownIfNeeded() {
        if (view instanceof AutoCompleteTextView && !((AutoCompleteTextView)view).isPopupShowing()) {
            ((AutoCompleteTextView)view).showDropDown();
        }
    }

    /**
     * Errors are handled only while a query is live and before marker 3 is set. An error that
     * follows a delivered page, or a second error, is ignored.
     */
    @Override
    public void onError2(XsiException err) {
        // Ignore old results
        if (fragment == null || fragment.getActivity() == null || activity == null
                || TextUtils.isEmpty(query)) {
            return;
        }

        if (completedSources.contains(3)) {
            return;
        }
        completedSources.add(3);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empties the directory list. If quick results are empty too, the listener hears
                // onParticipantsEmpty, or onParticipantsCleared when the query has been cleared
                // since.
                directoryContacts.clear();
                updateProgress(false);
                contactAdapter.notifyDataSetChanged();
                updateDirectoryVisibility();
                if (directoryContacts.size() == 0 && quickResults.size() == 0) {
                    if (TextUtils.isEmpty(query)) {
                        // Clear the data and the UI
                        quickResults.clear();
                        updateQuickResultsVisibility();
                        if (resultsListener != null) {
                            resultsListener.onParticipantsCleared();
                        }
                    } else {
                        if (resultsListener != null) {
                            resultsListener.onParticipantsEmpty();
                        }
                    }
                }
            }
        });
    }

    /**
     * Stale filters are dropped before switching threads, and marker 1 is checked on the UI thread
     * so only one list per search is merged.
     */
    @Override
    public void onContactsLoaded(ArrayList<DirectoryEntry> entries, String filter) {
        // Ignore old results
        if (activity == null || !filter.equalsIgnoreCase(query)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (completedSources.contains(1)) {
                    return;
                }
                completedSources.add(1);

                // Clear old results unless the device contacts already came in
                if (!completedSources.contains(2)) {
                    quickResults.clear();
                }

                // Participant mode hands the unfiltered list to the listener. Group mode instead
                // filters entries, using the same rules as addResults, before showing them.
                if(mode == MODE_VIEW_PARTICIPANT) {
                    if (resultsListener != null)
                        resultsListener.onParticipantsLoaded(entries);
                }

                if(mode == MODE_VIEW_GROUP) {
                    // Add into the ArrayList for showing
                    ArrayList<DirectoryEntry> filteredEntries = new ArrayList<DirectoryEntry>();
                    if(entries != null) {
                        for (DirectoryEntry entry : (ArrayList<DirectoryEntry>) entries) {
                            if(AppUtils.isPresenceEnabled()) {
                                SubscriberDetails subscriberDetails = AppUtils.findContact
                                        (entry.getId(), entry.getImpId());

                                if (subscriberDetails == null || (TextUtils.isEmpty(subscriberDetails.getCiDetailId()) &&
                                        TextUtils.isEmpty(subscriberDetails.getCiDetailEmail()))) {
                                    continue;
                                }
                            }

                            if (!TextUtils.isEmpty(entry.getImpId()))
                                filteredEntries.add(entry);
                        }
                    }

                    quickResults.addAll(filteredEntries);
                } else {
                    // Add into the ArrayList for showing
                    if (entries != null) {
                        quickResults.addAll(entries);
                    }
                }
                // Presence covers all quick results, device entries included. Ids already
                // requested are removed later in the pipeline.
                requestPresence(quickResults);
                updateQuickResultsVisibility();
                directoryAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * completedSources is null after release, which ends late callbacks here. Marker 2 admits one
     * cursor per search, and the URI check rejects cursors for older queries.
     */
    public void onDeviceContactsLoaded(Loader loader, Cursor contactsCursor) {
        // Ignore old results
        if (completedSources == null || completedSources.contains(2)) {
            return;
        } else if (loaderUri != null && loader != null && loader instanceof CursorLoader) {
            // Ignore cursor loader results for old queries
            Uri uri = ((CursorLoader)loader).getUri();
            if (uri != null && !loaderUri.equalsIgnoreCase(uri.toString())) {
                return;
            }
        }

        completedSources.add(2);
        ArrayList<DirectoryEntry> deviceContacts = new ArrayList<DirectoryEntry>();
        // Keyed by contact id, so only the first row with a valid number per contact is kept. A
        // contact with a mobile and a work number yields one entry.
        Hashtable<String, DirectoryEntry> duplicateTable = new Hashtable<String, DirectoryEntry>();

        if (contactsCursor != null && !contactsCursor.isClosed()) {
            try {
                while (contactsCursor.moveToNext()) {
                    String id = contactsCursor.getString(contactsCursor
                            .getColumnIndex(Phone.CONTACT_ID));
                    String name = contactsCursor.getString(contactsCursor
                            .getColumnIndex(Phone.DISPLAY_NAME));
                    // Separators are stripped before isPhoneNumber tests the number.
                    String phoneNumber = PhoneNumberUtils.stripSeparators(contactsCursor
                            .getString(contactsCursor.getColumnIndex(Phone.NUMBER)));

                    if (AppUtils.isPhoneNumber(phoneNumber)) {
                        if (duplicateTable.get(id) == null) {
                            // Construct a PhoneNumbers entity and add to adapter
                            PhoneNumbers number = new PhoneNumbers();
                            number.setId(id);
                            number.setDisplayName(name);
                            number.setType(2);
                            number.setPhotoUri(readPhotoUri(contactsCursor));
                            deviceContacts.add(number);
                            duplicateTable.put(id, number);
                        }
                    }
                }

                // Clear the results unless the contacts search already completed
                if (!completedSources.contains(1)) {
                    quickResults.clear();
                }
                quickResults.addAll(deviceContacts);
                updateQuickResultsVisibility();
                directoryAdapter.notifyDataSetChanged();
                if (resultsListener != null) {
                    resultsListener.onParticipantsEmpty();
                }
            } finally {
                // The cursor is closed here even if reading throws. A null or closed cursor still
                // sets marker 2 but adds nothing.
                contactsCursor.close();
            }
        }
    }

    /**
     * Three states: no results and no query hides header and no-matches; no results with a query
     * shows both with the spinner off; any results show the header only. setActive and
     * setVisibility are kept in step.
     */
    private void updateQuickResultsVisibility() {
        if (quickResults.size() == 0) {
            if (TextUtils.isEmpty(query)) {
                concatAdapter.setActive(quickResultsHeader, false);
                concatAdapter.setActive(quickNoMatches, false);
                quickResultsHeader.setVisibility(View.GONE);
                quickNoMatches.setVisibility(View.GONE);
            } else {
                concatAdapter.setActive(quickResultsHeader, true);
                concatAdapter.setActive(quickNoMatches, true);
                quickResultsHeader.setVisibility(View.VISIBLE);
                setSectionVisibility(quickNoMatches, true, false);
            }
        } else {
            concatAdapter.setActive(quickResultsHeader, true);
            quickResultsHeader.setVisibility(View.VISIBLE);
            concatAdapter.setActive(quickNoMatches, false);
            quickNoMatches.setVisibility(View.GONE);
        }
    }

    /**
     * Same three states as the quick section, applied to the directory header and no-matches
     * views.
     */
    private void updateDirectoryVisibility() {
        if (directoryContacts.size() == 0) {
            if (TextUtils.isEmpty(query)) {
                concatAdapter.setActive(directoryHeader, false);
                concatAdapter.setActive(directoryNoMatches, false);
                directoryHeader.setVisibility(View.GONE);
                directoryNoMatches.setVisibility(View.GONE);
            } else {
                concatAdapter.setActive(directoryHeader, true);
                concatAdapter.setActive(directoryNoMatches, true);
                directoryHeader.setVisibility(View.VISIBLE);
                setSectionVisibility(directoryNoMatches, true, false);
            }
        } else {
            concatAdapter.setActive(directoryHeader, true);
            directoryHeader.setVisibility(View.VISIBLE);
            concatAdapter.setActive(directoryNoMatches, false);
            directoryNoMatches.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when the cursor has no thumbnail column, which getColumnIndex reports as -1.
     */
    private String readPhotoUri(Cursor contactsCursor) {
        int photoColumn = contactsCursor
                .getColumnIndex(Phone.PHOTO_THUMBNAIL_URI);
        String photoUri = null;
        if (photoColumn != -1) {
            photoUri = contactsCursor.getString(photoColumn);
        }
        return photoUri;
    }

    /**
     * The loader id is not checked. The filter URI carries the encoded query, and loaderUri
     * changes only when a query was supplied.
     */
    @Override
    public Loader onCreateLoader(int arg0, Bundle loaderArgs) {
        Uri uri;
        String searchQuery = null;
        if (loaderArgs != null) {
            searchQuery = loaderArgs.getString("searchQuery");
        }

        uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(searchQuery));
        if (searchQuery != null) {
            loaderUri = uri.toString();
        }
        return new CursorLoader(context, uri, projection, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
        // Unused required method
    }

    /**
     * Clean up all references here
     */
    public void release() {
        ContactsManager.getInstance().refreshEnterpriseContacts();
        if (fragment.getLoaderManager() != null) {
            Loader loader = fragment.getLoaderManager().
                    getLoader(9003);
            if (loader != null) {
                loader.cancelLoad();
            }
        }
        if (pendingSearch != null)
            handler.removeCallbacks(pendingSearch);
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }

        view = null;
        contactAdapter = null;
        directoryAdapter = null;
        directoryContacts = null;
        quickResults = null;
        completedSources = null;
        concatAdapter = null;
        directoryHeader = null;
        quickResultsHeader = null;
        directoryNoMatches = null;
        quickNoMatches = null;
        context = null;
        activity = null;
        query = null;
        fragment = null;
    }

    public void setResultsListener(ParticipantListener listener) {
        resultsListener = listener;
    }
    /**
     * Setting this and the item-click listener satisfies the check in setup. The touch listener is
     * optional.
     */
    public void setClickListener(View.OnClickListener listener) {
        clickListenerSet = true;
        clickListener = listener;
    }
    public void setTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListenerSet = true;
        itemClickListener = listener;
    }

    /**
     * Returns the live list backing contactAdapter, not a copy, or null after release.
     */
    public ArrayList<DirectoryEntry> getDirectoryContacts() {
        return directoryContacts;
    }

    /**
     * Fetch the next page of results for the current query
     */
    public void loadMore() {
        if (!TextUtils.isEmpty(query) && query.length() >= AppUtils.getMinSize()) {
            if ((startIndex != recordsFetched + 1) && (recordsFetched > 0) &&
                    (recordsFetched < totalRecords)) {
                startIndex = recordsFetched + 1;
                updateProgress(true);
                Logger2.logDebug(LOG_TAG, "Load more contacts, StartIndex = " + startIndex);
                ContactsManager.getInstance().startSearchWithSources(1, query,
                        getSearchSources(), this, false, startIndex);
            }
        }
    }

    /*
    * Sources to search; group mode leaves out the common and personal directories
    * */
    private List<DirectoryType> getSearchSources() {
        List<DirectoryType> searchSources =
                ContactsManager.getInstance().getDefaultSources();

        if(mode == MODE_VIEW_GROUP && searchSources != null) {
            searchSources.remove(DirectoryType.ENTERPRISE_COMMON);
            searchSources.remove(DirectoryType.PERSONAL);
            searchSources.remove(DirectoryType.GROUP_COMMON);
        }

        return searchSources;
    }

    /**
     * Forces the spinner off while the directory list is empty, so it only ever appears below
     * existing results.
     */
    private void updateProgress(boolean shown) {
        if(directoryContacts.size() == 0) shown = false;
        concatAdapter.setActive(progressView, shown);
        progressView.setVisibility((!shown) ? View.GONE : View.VISIBLE);
    }

    // Retrofit callbacks for the presence request

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        Logger2.logDebug(LOG_TAG, "onResponse");
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if(concatAdapter != null) {
            concatAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        Logger2.logException(LOG_TAG, "onFailure ", t);
    }

    /**
     * Skips when presence is absent, the network is down or the list is empty. Entries with an IMP
     * id become ids, pass through the database lookup, and reach the main thread. With no
     * subscribeOn, the lookup runs on the calling thread.
     */
    private void requestPresence(ArrayList<DirectoryEntry> entries) {
        if (!AppUtils.isPresenceComponentPresent() ||
                !ConnectivityHelper.getInstance().isNetworkConnected(context) ||
                CollectionUtils.isEmpty(entries)) {
            return;
        }

        Logger2.logDebug(LOG_TAG, "Check and do the presence request");
        disposables.add(Observable.fromIterable(entries)
                .filter(contact -> isSearchable(contact))
                .map(contact -> getPhoneNumber(contact))
                .toList()
                .map(list -> fetchPresenceDetails(list))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<String>>() {
                    @Override
                    public void onSuccess(List<String> list) {
                        requestMissingPresence(list);
                    }

                    private void requestMissingPresence(List<String> list) {
                        if (!CollectionUtils.isEmpty(list)) {
                            // Removes ids sent earlier, records the rest, and requests only those,
                            // with this object as the Retrofit callback.
                            list.removeAll(requestedNumbers);
                            if (!CollectionUtils.isEmpty(list)) {
                                requestedNumbers.addAll(list);
                                Logger2.logDebug(LOG_TAG, "Request for the presence");
                                PresenceManager2.getInstance().requestPresences(list, DirectorySearchView.this);
                            }
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        Logger2.logException(LOG_TAG, "onError", e);
                    }
                }));
    }

    /**
     * Null entries and entries without an IMP id are filtered out before mapping.
     */
    private static boolean isSearchable(DirectoryEntry entry) throws Exception {
        return (entry == null || TextUtils.isEmpty(entry.getImpId())) ?
                false: true;
    }

    private static String getPhoneNumber(DirectoryEntry contact) throws Exception {
        return contact.getImpId();
    }

    /**
     * Returns whatever getExistingContactIds gives for the ids, or null for an empty list or a
     * missing database.
     */
    private List<String> fetchPresenceDetails(List<String> list) throws Exception {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        DatabaseManager sql = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (sql != null) {
            return sql.getExistingContactIds(list);
        }

        return null;
    }
}
