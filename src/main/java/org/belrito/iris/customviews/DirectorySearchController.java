/*
 * Drives a RecyclerView of people found from a search box by merging three sources: a directory
 * search run through ContactsManager, a database lookup reported through onContactsLoaded, and
 * device phone contacts read with a CursorLoader. startSearch debounces typing and posts
 * runSearch, which resets state and sends the query to each source. Each source later calls back,
 * its results are stored by type in resultsByType, and updateItems rebuilds displayedItems, the
 * list that the adapter and the sticky header adapter share. completedSources records which
 * sources have finished for the current query and, together with the sentinel entries, decides
 * which placeholder rows appear. attachToFragment must run before any search, and release nulls
 * the fields so most later callbacks return early.
 */
package org.belrito.iris.customviews;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.android.gms.common.util.CollectionUtils;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.adapters.DirectoryRecyclerAdapter;
import org.belrito.iris.adapters.StickyHeaderAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.listeners.ContactsListener;
import org.belrito.iris.listeners.ParticipantListener;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the loader callback for phone contacts, the ContactsListener for directory and database
 * results, and the Retrofit callback for presence requests.
 */
public class DirectorySearchController
      implements LoaderManager.LoaderCallbacks, ContactsListener, Callback<PresenceInfoResponse> {
   private Context context;
   private Activity activity;
   private RecyclerView recyclerView;
   private DirectoryRecyclerAdapter adapter;
   private StickyHeaderAdapter headerAdapter;
   private StickyHeaderDecoration decoration;

   private Fragment fragment;

   private ParticipantListener resultsListener;
   /**
    * Passed to the adapter only when attachToFragment builds it, so setClickListener has an effect
    * only if it is called before that.
    */
   private View.OnClickListener clickListener;

   /**
    * Holds the directory results gathered for the current query. applyResults appends each page to
    * it, so it grows across pages until the next search clears it.
    */
   private ArrayList<DirectoryEntry> searchResults = new ArrayList<>();
   private ArrayList<DirectoryEntry> dbResults = new ArrayList<>();
   private ArrayList<DirectoryEntry> phoneResults = new ArrayList<>();
   private ArrayList<DirectoryEntry> displayedItems = new ArrayList<>();
   
   /**
    * Holds the latest copy of each source's list under its type key: 1 for database results, 2 for
    * phone contacts and 4 for directory results. updateItems always reads all three keys, so one
    * source's results stay on screen while another source updates.
    */
   private Hashtable<Integer, java.util.List<DirectoryEntry>> resultsByType = new Hashtable<>();

   /**
    * Codes 1, 2 and 3 mark the database, phone and directory sources as finished for the current
    * query. It is cleared whenever a new search starts.
    */
   private ArrayList<Integer> completedSources = new ArrayList<>();

   /**
    * Passed to the adapter as its display mode. Mode 2 makes the placeholder wait for phone
    * contacts, and mode 3 filters multi-word queries by IMP id.
    */
   private int listMode;
   private String query;
   private int offset = 0;
   
   /**
    * Tracks paging through saved contacts while the query is empty. It is created only when the
    * saved contact count is positive.
    */
   private ContactsManager.PageCounter pagingState;

   /**
    * Every IMP id already sent for presence. In this class it is only ever added to, so each id is
    * requested at most once per controller.
    */
   private List<String> requestedPresence = new ArrayList<>();
   private String selection = null;
   private String[] selectionArgs;
   private String likePattern;
   /**
    * Set to the phone content URI when a loader is created with a query. onPhoneContactsLoaded
    * ignores loads from any other URI.
    */
   private String uriFilter;

   /**
    * Created on the thread that builds the controller. Debounced searches are posted to that
    * thread's looper.
    */
   private Handler handler = new Handler();
   private Runnable pendingSearch;
   private DividerItemDecoration dividerDecoration;
   private final String[] projection = new String[]{
         ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone._ID,
         ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
         ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
         ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
   };

   /**
    * Placeholder rows that updateItems mixes into the list. Each gets a distinct negative id in
    * the constructor, so with stable ids they never collide with each other.
    */
   private DirectoryEntry sentinelNone = new DirectoryEntry();
   private DirectoryEntry sentinelEmpty = new DirectoryEntry();
   private DirectoryEntry sentinelWaiting = new DirectoryEntry();
   private DirectoryEntry sentinelSpinner = new DirectoryEntry();

   private View headerNoMatches, footerNoMatches;
   private CompositeDisposable presenceSubscription = new CompositeDisposable();

   @Override
   public void onLoadFinished(Loader loader, Object data) {
      // Loader results arrive untyped because the raw LoaderCallbacks is implemented. The cast
      // assumes the only loader, id 9003, delivers a Cursor.
      onPhoneContactsLoaded(loader, (Cursor) data);
   }

   public DirectorySearchController(Context context, RecyclerView recycler, int mode) {
      this.context = context;
      this.recyclerView = recycler;
      this.listMode = mode;

      sentinelNone.setId("-100");
      sentinelEmpty.setId("-200");
      sentinelWaiting.setId("-300");
      sentinelSpinner.setId("-400");
   }

   /**
    * Must be called before startSearch, which uses headerAdapter and decoration without null
    * checks. It creates the adapter over displayedItems, the sticky header decoration and the
    * scroll listener that drives paging.
    */
   public void attachToFragment(Fragment fragment) {
      this.fragment = fragment;
      this.activity = this.fragment.getActivity();

      if (dividerDecoration == null) {
         dividerDecoration = new DividerItemDecoration(context, R.drawable.list_divider);
      }

      // Empty lists for all three source types, so updateItems never gets null for these keys.
      resultsByType.put(1, new ArrayList<DirectoryEntry>());
      resultsByType.put(2, new ArrayList<DirectoryEntry>());
      resultsByType.put(4, new ArrayList<DirectoryEntry>());

      adapter = new DirectoryRecyclerAdapter(this.context, displayedItems, clickListener);
      adapter.setDisplayMode(listMode);
      // Stable ids are why the sentinel rows need their own distinct ids.
      adapter.setHasStableIds(true);
      adapter.setResultListType(1);

      recyclerView.setAdapter(adapter);

      final RecyclerView.LayoutManager manager = new LinearLayoutManager((context));
      recyclerView.setLayoutManager(manager);

      DecorationBuilder builder = new DecorationBuilder();
      builder.setAdapter(adapter);
      builder.setRecyclerView(recyclerView);

      // Shares the same displayedItems instance as the adapter, so both see every rebuild without
      // being handed a new list.
      headerAdapter = new StickyHeaderAdapter(displayedItems);

      builder.setHeaderAdapter(headerAdapter);

      decoration = builder.build();
      recyclerView.addItemDecoration(decoration);

      // Spacing decoration sized from the sticky header height, so it must be added after the
      // header decoration is built.
      recyclerView.addItemDecoration(
            new DividerItemDecoration(
                  context,
                  R.color.transparent,
                  R.dimen.left_right_margin,
                  decoration.getHeaderHeight()
            )
      );

      footerNoMatches = createNoMatchesView();
      headerNoMatches = createNoMatchesView();
      headerNoMatches.setVisibility(View.GONE);
      footerNoMatches.setVisibility(View.GONE);

      final LinearLayoutManager scrollManager = (LinearLayoutManager) manager;

      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int currentOffset = scrollManager.findLastVisibleItemPosition();
            int itemCount = scrollManager.getItemCount();
            int visibleCount = scrollManager.getChildCount();

            // Triggers when the last visible position plus the visible child count reaches the
            // item count. For example, with 20 items, last visible 15 and 6 children, 20 <= 21 and
            // more are loaded. It fires on every scroll callback near the end, and appendMorePages
            // guards against repeats.
            if (itemCount <= (currentOffset + visibleCount)) {
               if (query != null) {
                  loadMoreIfNeeded();
               }

            }
         }
      });
   }

   private View createNoMatchesView() {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View footerView = inflater.inflate(R.layout.directory_results_nomatches, null);
      return footerView;
   }

   /**
    * Starts a search for the given text.
    *
    * @param newQuery - The text currently in the search box.
    * @param mode     - A bitmask - 1 or 4 = directory search, 2 = local phone contacts
    */
    public void startSearch(String newQuery, int mode) {
      // A query of at least the minimum size is trimmed and kept; a lone "*" is kept as is;
      // anything else becomes "". The empty string later selects the saved contacts view in
      // appendMorePages.
      query = (TextUtils.isEmpty(newQuery) == false && newQuery.length() >= AppUtils.getMinSize()) ? newQuery.trim()
            : newQuery.equalsIgnoreCase("*") ? "*" : "";
      ContactsManager.getInstance()
            .refreshEnterpriseContacts();
      // Cancels a search still waiting out its debounce, so only the latest keystroke runs.
      if (pendingSearch != null) {
         handler.removeCallbacks(pendingSearch);
      }

      headerAdapter.setFilter(newQuery);
      decoration.invalidateHeaders();

      ContactsManager.SearchManager2 manager = ContactsManager.getInstance()
            .getSearchManager(1);

      // An empty box shows the first page of saved contacts instead of searching. It returns at
      // once after release, when searchResults is null.
      if (newQuery.length() == 0) {
         if (searchResults == null) {
            return;
         }
         searchResults.clear();
         offset = 0;

         final int total = ContactsManager.getInstance()
               .getSavedContactCount();
         if (total > 0) {
            pagingState = new ContactsManager.PageCounter(total);
            searchResults = ContactsManager.getInstance()
                  .getSavedContacts(offset);
            requestPresence(searchResults, 4);
         }

         AppUtils.hideProgressDialog();

         // Replaces the list only when more than one saved contact came back. Otherwise the
         // listener hears that participants were cleared, if nothing is shown.
         if (searchResults != null && searchResults.size() > 1) {
            displayedItems.clear();
            completedSources.clear();

            DirectoryEntry contact = ContactsManager.getInstance()
                  .getCurrentUser();
            // The signed-in user is removed before the loaded count is recorded, so paging counts
            // only the rows shown.
            searchResults.remove(contact);

            pagingState.setLoadedCount(searchResults.size());
            displayedItems.addAll(searchResults);
            // Marks the directory source as finished, because no directory search runs for an
            // empty query.
            completedSources.add(3);

            ContactsManager.getInstance()
                  .sortUsers(displayedItems);

            if (resultsListener != null) {
               resultsListener.onParticipantsEmpty();
            }
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            if (resultsListener != null && (displayedItems == null || displayedItems.size() == 0)) {
               resultsListener.onParticipantsCleared();
            }

            AppUtils.hideProgressDialog();
         }
      } else {
         // The wait shrinks as the query grows: 2 characters wait 2000 ms, 3 wait 1000 ms, 4 or
         // more wait 500 ms, and a single character does not wait. An empty list overrides all of
         // these with 100 ms, so the first results come quickly.
         long delay = 0;
         if (newQuery.length() == 2) {
            delay = 2000;
         } else if (newQuery.length() == 3) {
            delay = 1000;
         } else if (newQuery.length() > 3) {
            delay = 500;
         }

         if (displayedItems.size() == 0) {
            delay = 100;
         }

         if (searchResults == null) {
            return;
         }
         searchResults.clear();
         completedSources.clear();

         offset = 0;

         if (manager != null) {
            manager.clearProgress();
         }

         // Captures newQuery, manager and mode, so the delayed run uses the values from this
         // keystroke.
         pendingSearch = () -> runSearch(newQuery, manager, mode);

         handler.postDelayed(pendingSearch, delay);
      }
   }

   private void runSearch(String newQuery, ContactsManager.SearchManager2 manager, int mode) {
      // Repeats the length check because the query may be a short non-"*" text that startSearch
      // still scheduled. Such a query takes the else branch and clears the list.
      if (TextUtils.isEmpty(newQuery) == false && (newQuery.length() >= AppUtils.getMinSize() || newQuery.equalsIgnoreCase("*"))) {
         query = newQuery.trim();

         adapter.setQuery(newQuery);

         completedSources.clear();
         phoneResults.clear();
         dbResults.clear();
         searchResults.clear();
         offset = 0;

         if (manager != null) {
            manager.clearProgress();
         }

         // Redraws from the lists stored in resultsByType before any source answers. A null result
         // stores nothing, and type -1 makes requestPresence skip.
         updateItems(null, -1);

         // Bits 1 and 4 both start the same directory search; bit 2 starts the phone contact
         // loader once the contacts permission is granted.
         if ((mode & 1) == 1 || (mode & 4) == 4) {
            ContactsManager.getInstance()
                  .startSearch(1, query, this);
         }
         if ((mode & 2) == 2) {
            PermissionManager.requestContactsPermission(
                  activity,
                  (ViewGroup) fragment.getView(),
                  () -> startLoader(newQuery)
            );
         }

         Logger2.logDebug("DirectorySearchRecyclerView", "search COMPLETED");
      }
      else {
         query = "";
         if (adapter != null) {
            adapter.setQuery(newQuery);

            dbResults.clear();
            searchResults.clear();
            displayedItems.clear();
            completedSources.clear();
            offset = 0;

            if (manager != null) {
               manager.clearProgress();
            }

            if (resultsListener != null && (displayedItems == null || displayedItems.size() == 0)) {
               resultsListener.onParticipantsCleared();
            }

            recyclerView.getRecycledViewPool()
                        .clear();
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Cancels any running load with id 9003 and restarts it with the new query. The earlier query's
    * cursor is then replaced, and the URI check in onPhoneContactsLoaded filters stray loads.
    */
   private void startLoader(String newQuery) {
      final Bundle args = new Bundle();
      args.putString("searchQuery", newQuery);
      Loader loader = fragment.getLoaderManager()
            .getLoader(9003);
      if (loader != null) {
         loader.cancelLoad();
      }
      fragment.getLoaderManager()
            .restartLoader(9003, args, this);
   }

   private void loadMoreIfNeeded() {
      recyclerView.post(() -> appendMorePages());
   }


   /**
    * Posted from the scroll listener so the list changes outside the scroll callback. A null
    * query, as after release, stops it.
    */
   private void appendMorePages() {
      if (query == null) {
         return;
      }

      if (query.length() == 0) {
         // Loads the next saved contacts page, drops the signed-in user and adds the rows. The
         // loaded count grows by the rows actually added.
         if (pagingState != null && pagingState.hasMore()) {
            ArrayList<DirectoryEntry> results = ContactsManager.getInstance()
                  .getSavedContacts(pagingState.nextPage());
            requestPresence(results, 4);
            results.remove(ContactsManager.getInstance()
                  .getCurrentUser());
            displayedItems.addAll(results);
            pagingState.setLoadedCount(pagingState.getLoadedCount() + results.size());
            adapter.notifyDataSetChanged();
         }
      }
      else {
         ContactsManager.SearchManager2 manager = ContactsManager.getInstance()
               .getSearchManager(1);

         if (manager != null && adapter != null && manager.hasMoreResults()) {
            // Adds the spinner row only once, even though scrolling can call this many times
            // before the next page arrives.
            if (!displayedItems.contains(sentinelSpinner)) {
               displayedItems.add(sentinelSpinner);
               adapter.notifyItemInserted(adapter.getItemCount() - 1);
            }

            manager.loadMoreResults();
         }
      }
   }


   /**
    * Implementation of ContactsListener
    */

   @Override
   public synchronized void onResult(ArrayList<DirectoryEntry> results, String searchQuery) {
      // Final callback of a directory search. The spinner row is removed before the list is
      // rebuilt.
      Logger2.logDebug("DirectorySearchRecyclerView", "onSearchCompleted ");

      if (displayedItems != null && displayedItems.size() > 0) {
         displayedItems.remove(sentinelSpinner);
      }

      // Placing sentinelEmpty in displayedItems acts as a flag. updateItems checks for it and
      // shows the empty row instead of the spinner when there are no directory results.
      if (searchResults == null || searchResults.size() == 0) {
         displayedItems.add(sentinelEmpty);
      }

      if (activity != null) {
         activity.runOnUiThread(() -> showSearchResults());
      }
   }

   private void showSearchResults() {
      updateItems(searchResults, 4);
   }

   @Override
   public synchronized void onResultPage(ArrayList<DirectoryEntry> results, String searchQuery, DirectoryType dirType, int totalSize) {
      if (fragment == null || fragment.getActivity() == null) {
         return;
      }

      // Pages for an older query are ignored by comparing them, ignoring case, with the current
      // query.
      if (searchQuery.equalsIgnoreCase(query) && recyclerView != null) {
         Logger2.logDebug("DirectorySearchRecyclerView", "onSearchUpdated ");
         offset = 0;

         ContactsManager.SearchManager2 manager = ContactsManager.getInstance()
               .getSearchManager(1);
         if (manager != null) {
            Logger2.logDebug("DirectorySearchRecyclerView", "Total records fetched " + manager.totalLoaded());
            Logger2.logDebug("DirectorySearchRecyclerView",
                             "Remaining records to fetch is " + (manager.totalExpected() - manager.totalLoaded()));
         }

         if (!completedSources.contains(3)) {
            completedSources.add(3);
         }

         // In UCaaS mode, a search that expects and has loaded nothing goes straight to the empty
         // state through onResult.
         if (AppUtils.isUcaasMode() && manager != null && manager.totalExpected() == 0 && manager.totalLoaded() == 0) {
            searchResults.clear();
            onResult(results, searchQuery);
            return;
         }

         activity.runOnUiThread(() -> applyResults(searchQuery, results));
      }
   }

   /**
    * Runs later on the UI thread, so it checks again that the fragment still exists and that the
    * query has not changed since the page arrived.
    */
   private void applyResults(String searchQuery, ArrayList results) {
      if (fragment == null || fragment.getActivity() == null || !searchQuery.equalsIgnoreCase(query) ||
          recyclerView == null) {
         Logger2.logDebug("DirectorySearchRecyclerView", "Fragment Removed");
         return;
      }
      if (results != null) {
         // The signed-in user is hidden from results unless secondaryEnabled is set.
         if (!AppUtils.secondaryEnabled) {
            if (activity != null) {
               DirectoryEntry contact = ContactsManager.getInstance()
                     .getCurrentUser();
               if (contact != null) {
                  results.remove(contact);
               }
            }
         }
      }
      // Queries without a space keep every entry of the page. Pages accumulate in searchResults,
      // and the whole list is stored as type 4.
      if (query == null || query.indexOf(' ') == -1) {
         searchResults.addAll(results);
      }
      else {
         // In mode 3 a multi-word query keeps only entries that have an IMP id
         if (listMode == 3) {
            Iterator<DirectoryEntry> itr = results.iterator();
            while (itr.hasNext()) {
               DirectoryEntry item = itr.next();
               if (TextUtils.isEmpty(item.getImpId())) {
                  continue;
               }
               searchResults.add(item);
            }
         }
         else {
            searchResults.addAll(results);
         }
      }

      updateItems(searchResults, 4);
   }

   @Override
   public synchronized void onError2(XsiException err) {
      // A failure marks the directory source finished the first time. If the source had already
      // finished, the list is only refreshed.
      if (fragment == null || fragment.getActivity() == null) {
         return;
      }

      if (activity != null && TextUtils.isEmpty(query) == false && recyclerView != null) {
         // Removes the spinner row so a failed page load does not leave it showing.
         displayedItems.remove(sentinelSpinner);
         Logger2.logDebug("DirectorySearchRecyclerView", "onSearchFailed");

         if (completedSources.contains(3)) {
            activity.runOnUiThread(() -> notifyAdapter());
         }
         else {
            completedSources.add(3);

            if (searchResults != null) {
               activity.runOnUiThread(() -> showNoResultsIfEmpty());
            }
         }
      }
   }

   private void notifyAdapter() {
      adapter.notifyDataSetChanged();
   }

   /**
    * Shows the empty row only when the search manager loaded nothing in total. Pages loaded before
    * the failure stay on screen.
    */
   private void showNoResultsIfEmpty() {
      final int totalLoaded = ContactsManager.getInstance()
            .getSearchManager(1)
            .totalLoaded();

      if (totalLoaded == 0) {
         searchResults.clear();
         displayedItems.add(sentinelEmpty);

         updateItems(searchResults, 4);
      }
   }

   @Override
   public void onContactsLoaded(ArrayList<DirectoryEntry> result, String searchQuery) {
      if (activity != null && searchQuery.equalsIgnoreCase(query) && recyclerView != null) {
         Logger2.logDebug("DirectorySearchRecyclerView", "onDBSearchCompleted ");
         activity.runOnUiThread(() -> applyDbResults(result));
      }
   }

   /**
    * Accepts only the first database answer for each search, since completedSources lacks 1 only
    * until then. The results are sorted before they are stored as type 1.
    */
   private void applyDbResults(ArrayList result) {
      if (!completedSources.contains(1)) {
         completedSources.add(1);
         dbResults.clear();

         if (result != null) {
            ContactsManager.getInstance()
                  .sortUsers(result);
            dbResults.addAll(result);
         }

         updateItems(dbResults, 1);
      }
   }

   /**
    * The sticky header decoration is rebuilt from scratch on every update, so the headers match
    * the new contents of displayedItems.
    */
   private void rebuildDecoration() {
      if (decoration != null) {
         recyclerView.removeItemDecoration(decoration);
      }
      DecorationBuilder builder = new DecorationBuilder();
      builder.setAdapter(adapter);
      builder.setRecyclerView(recyclerView);
      builder.setHeaderAdapter(headerAdapter);

      decoration = builder.build();
      recyclerView.addItemDecoration(decoration);
   }

   /**
    * Builds the list in a fixed order: database rows, phone rows, one placeholder if both are
    * empty, then directory rows or a trailing placeholder. For example, if the database finished
    * with nothing in list mode 1 and the directory has not answered, the list is sentinelNone
    * followed by sentinelSpinner. The result is copied before storing, so later appends to
    * searchResults do not change the stored list.
    */
   private void updateItems(ArrayList<DirectoryEntry> result, int type) {
      if (fragment == null) {
         return;
      }
      if (result != null) {
         resultsByType.put(type, new ArrayList<>(result));
      }

      final ArrayList<DirectoryEntry> itemList = new ArrayList<>();
      final List<DirectoryEntry> orgResults = resultsByType.get(1);
      // This local shadows the phoneResults field and reads the stored type 2 copy.
      final List<DirectoryEntry> phoneResults = resultsByType.get(2);
      final List<DirectoryEntry> cacheResults = resultsByType.get(4);

      requestPresence(result, type);

      if (orgResults != null && !orgResults.isEmpty()) {
         itemList.addAll(orgResults);
      }
      if (phoneResults != null && !phoneResults.isEmpty()) {
         itemList.addAll(phoneResults);
      }
      // sentinelNone appears only once the database has finished and, in list mode 2, phone
      // contacts have too. Until then an empty top section shows sentinelWaiting.
      if (completedSources.contains(1) && (completedSources.contains(2) || listMode != 2)) {
         if (itemList.size() == 0) {
            itemList.add(sentinelNone);
         }
      }
      else {
         if (itemList.size() == 0) {
            itemList.add(sentinelWaiting);
         }
      }

      if (cacheResults != null && !cacheResults.isEmpty()) {
         ContactsManager.getInstance()
               .sortUsers(cacheResults);
         itemList.addAll(cacheResults);
      }
      else {
         // With no directory rows, sentinelEmpty is carried over from the previous list if
         // onResult or showNoResultsIfEmpty placed it there; otherwise a spinner shows.
         if (displayedItems.contains(sentinelEmpty)) {
            itemList.add(sentinelEmpty);
         }
         else {
            itemList.add(sentinelSpinner);
         }
      }

      displayedItems.clear();
      displayedItems.addAll(itemList);

      rebuildDecoration();
      adapter.notifyDataSetChanged();

      if (resultsListener != null) {
         resultsListener.onParticipantsEmpty();
      }
   }

   /**
    * Exits when the controller has been released, when phone results are already in for this
    * search, or when the loader's URI differs from the recorded one.
    */
   public void onPhoneContactsLoaded(Loader loader, Cursor cursor) {
      if (completedSources == null) {
         return;
      }
      if (completedSources.contains(2)) {
         return;
      }
      if (uriFilter != null && loader instanceof CursorLoader) {
         CursorLoader curLoader = (CursorLoader) loader;
         Uri currentUri = curLoader.getUri();

         if (uriFilter.equalsIgnoreCase(currentUri.toString()) == false) {
            return;
         }
      }

      // Marked before the cursor is read, so a second delivery for the same search is ignored.
      completedSources.add(2);
      final ArrayList<DirectoryEntry> resultList = new ArrayList<>();
      final Hashtable<String, PhoneNumbers> contacts = new Hashtable<>();
      String id = null;

      if (cursor != null && cursor.isClosed() == false) {
         try {
            while (cursor.moveToNext()) {
               id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
               String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
               String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
               number = PhoneNumberUtils.stripSeparators(number);
               // Keeps only the first number seen for each contact id. For example, a contact with
               // a mobile and a work number becomes one row carrying the first row's number.
               if (contacts.get(id) == null) {
                  PhoneNumbers person = new PhoneNumbers();
                  person.setId(id);
                  person.setDisplayName(name);
                  person.setNumber(number);
                  person.setType(2);
                  person.setPhotoUri(contactUri(id));
                  resultList.add(person);
                  contacts.put(id, person);
               }
            }

            phoneResults.clear();
            phoneResults.addAll(resultList);

            updateItems(phoneResults, 2);
         } finally {
            // The cursor is closed even if reading a column throws.
            cursor.close();
         }
      }
   }

   /**
    * Builds the contact's content URI by appending the numeric id. An id that does not parse as a
    * long is logged and yields null.
    */
   private String contactUri(String id) {
      String uri = null;
      try {
         Uri contactUri = ContentUris.withAppendedId(
               ContactsContract.Contacts.CONTENT_URI,
               Long.parseLong(id)
         );
         if (contactUri != null) {
            uri = contactUri.toString();
         }
      } catch (Exception e) {
         Logger2.logException("DirectorySearchRecyclerView", e.getMessage(), e);
      }
      return uri;
   }

   @Override
   public Loader onCreateLoader(int id, Bundle args) {
      String filter = null;
      if (args != null) {
         filter = args.getString("searchQuery");
      }

      Uri contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
      if (filter != null) {
         this.uriFilter = contentUri.toString();
      }
      // The query is bound as arguments rather than joined into the SQL. It matches rows whose
      // display name, number or normalized number contains the text, so "ann" gives the pattern
      // "%ann%" for all three columns.
      this.selection =
            ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?"
                  + " OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?"
                  + " OR " + ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?";
      this.likePattern = "%" + filter + "%";
      this.selectionArgs = new String[]{likePattern, likePattern, likePattern};
      return new CursorLoader(
            this.context,
            contentUri,
            projection,
            this.selection,
            this.selectionArgs,
            null
      );
   }

   public void refresh() {
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onLoaderReset(Loader loader) {

   }

   /**
    * Cancels the loader, the pending debounced search and the presence subscriptions, then nulls
    * the fields. Most callbacks and helpers check these fields and return early afterwards.
    */
   public synchronized void release() {
      ContactsManager.getInstance()
            .refreshEnterpriseContacts();
      if (fragment.getLoaderManager() != null) {
         Loader loader = fragment.getLoaderManager()
               .getLoader(9003);
         if (loader != null) {
            loader.cancelLoad();
         }
      }

      if (pendingSearch != null) {
         handler.removeCallbacks(pendingSearch);
      }
      if (presenceSubscription != null && !presenceSubscription.isDisposed()) {
         presenceSubscription.dispose();
      }

      recyclerView = null;
      adapter = null;
      searchResults = null;
      dbResults = null;
      completedSources = null;
      headerNoMatches = null;
      footerNoMatches = null;
      context = null;
      activity = null;
      query = null;
      fragment = null;
   }

   public void setResultsListener(ParticipantListener resultsListener) {
      this.resultsListener = resultsListener;
   }

   /**
    * Returns null after release, when the adapter is gone.
    */
   public DirectoryEntry getItem(int position) {
      if (adapter != null) {
         return (DirectoryEntry) adapter.getItemAt(position);
      }
      return null;
   }

   public void setClickListener(View.OnClickListener clickListener) {
      this.clickListener = clickListener;
   }

   public void updatePresence(String query, HashMap<String, Contact2> activeItems) {
      if (adapter != null) {
         adapter.setSelection(query, activeItems);
      }
   }

   public boolean hasItem(DirectoryEntry currentPerson) {
      if (adapter != null) {
         return adapter.isFavorite(currentPerson);
      }
      return false;
   }

   /**
    * Placeholder sentinel rows count as items, so a list showing only a spinner is not empty.
    */
   public boolean isEmpty() {
      return displayedItems == null || displayedItems.size() <= 0;
   }

   /**
    * A presence answer only redraws the list. The adapter reads the updated presence itself, and
    * the redraw is skipped once the activity is finishing or the controller has been released.
    */
   @Override
   public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
      Logger2.logDebug("DirectorySearchRecyclerView", "onResponse");
      if (activity != null && !activity.isFinishing() && recyclerView != null) {
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   @Override
   public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
      Logger2.logException("DirectorySearchRecyclerView", "onFailure ", t);
   }

   /**
    * Requests presence for the entries with an IMP id that are known contacts
    * and have not been requested before.
    */
   private void requestPresence(ArrayList<DirectoryEntry> results, final int searchType) {
      // Presence is requested only for database and directory results, types 1 and 4, and only
      // while the presence component is present and the network is connected.
      if (AppUtils.isPresenceComponentPresent() && ConnectivityHelper.getInstance()
            .isNetworkConnected(context) && !CollectionUtils.isEmpty(
            results) && (searchType == 1 || searchType == 4)) {
         Logger2.logDebug("DirectorySearchRecyclerView", "Check and do the presence request");
         // Reduces the entries to their IMP ids, then lookupPresence keeps those the database
         // knows. With no subscribeOn, that lookup runs on the thread that calls requestPresence,
         // and only onSuccess moves to the main thread.
         final Observable<DirectoryEntry> itemObservable = Observable.fromIterable(results);
         final Observable<DirectoryEntry> filterObservable = itemObservable.filter(DirectorySearchController::hasDisplayableName);
         final Observable<String> displayNameObservable
               = filterObservable.map(DirectorySearchController::getItemKey);
         final Single<List<String>> existingContactsObservable
                     = displayNameObservable
                     .toList()
                     .map(this::lookupPresence);
         presenceSubscription.add(existingContactsObservable
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .subscribeWith(
                                            new DisposableSingleObserver<List<String>>() {
                                               @Override
                                               public void onSuccess(List<String> profiles) {
                                                  // only request if it has not been requested
                                                  if (!CollectionUtils.isEmpty(profiles)){
                                                     // Drops ids already sent before and records the
                                                     // rest, so repeated pages do not ask again for the
                                                     // same profiles.
                                                     profiles.removeAll(requestedPresence);
                                                     if (!CollectionUtils.isEmpty(profiles)) {
                                                        requestedPresence.addAll(profiles);
                                                        Logger2.logDebug("DirectorySearchRecyclerView", "Request for the presence");
                                                        PresenceManager2.getInstance()
                                                                    .requestPresences(profiles,
                                                                                      DirectorySearchController.this);
                                                     }
                                                  }
                                               }

                                               @Override
                                               public void onError(Throwable e) {
                                                  Logger2.logException("DirectorySearchRecyclerView", "onError", e);
                                               }
                                            }
                                      ));
      }
   }

   private static boolean hasDisplayableName(DirectoryEntry item) throws Exception {
      return item != null && !TextUtils.isEmpty(item.getImpId());
   }

   private static String getItemKey(DirectoryEntry item) throws Exception {
      return item.getImpId();
   }

   /**
    * Returns the subset of the given IMP ids that exist as contacts in the app database, or null
    * for an empty input or a missing database.
    */
   private List lookupPresence(List<String> items) throws Exception {
      if (!CollectionUtils.isEmpty(items) ){
         DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabase();
         if( dbManager != null){
            return  dbManager.getExistingContactIds(items);
         }
      }
      return null;
   }
}
