package com.cisco.uc;

import android.os.Handler;
import android.os.Looper;

/**
 * Java side of a native search object. Searches run in native code, and this class only adapts
 * their callbacks to an optional Looper.
 */
public class SearchHelper {

    /**
     * Not assigned anywhere in this class's Java code; it is only used through the native methods,
     * and uninit is expected to release what it refers to.
     */
    private long m_handle;

    /**
     * Values repeat across names: 1, 2, 3 and 4 each belong to two constants (for example
     * CONVERSATIONS and CONTACT_EMAIL are both 1). A hit type value alone can't tell them apart,
     * so interpret it against the search type that was requested. Value 7 is named UNKNOWN.
     */
    public static final int CONTACT_DISPLAYNAME = 0;
    public static final int CONTACT_EMAIL = 1;
    public static final int MESSAGES = 2;
    public static final int ATTACHMENTS = 3;
    public static final int MESSAGE_CONTENT_WITH_FILES = 5;
    public static final int CONVERSATIONS = 1;
    public static final int CONTACTS = 4;
    public static final int MESSAGE_CONTENT = 4;
    public static final int CONVERSATIONS_TITLE = 2;
    public static final int CONVERSATIONS_PARTICIPANT = 3;
    public static final int DEVICE_NAME = 6;

    public static final int UNKNOWN = 7;

    /**
     * Destructor
     */
    @Override
    protected void finalize() {
        // Runs on the finalizer thread at a time the garbage collector picks, and possibly never,
        // so native cleanup here is not deterministic.
        uninit();
    }

    /**
     * Initiates a sync search operation over the current sets.
     *
     * @param searchType The type of search, for attributes/messages search, can use the SearchConstants enumeration, e.g. {@link #CONTACT_DISPLAYNAME} and {@link #MESSAGES} or the <br>
     * constant will be enough.
     * @param pattern The pattern to search for.
     * @param maxResults Maximum number of expected results. Note, this is only a hint, the callback may obtain more results.
     * @param fullMatch  is only relevant for string types fields. True for full string match, false for partial(regex) match.
     * @param searchResult This callback receives the results of the search in chunks.
     * @param looper Looper to used for dispatching delegate's callbacks
     *
     * @return Returns the search ID. The search ID can be stored and used later on the cancel/searchMore functions.
     */
    public String search(int searchType, String pattern, int maxResults, boolean fullMatch, final SearchComplete searchResult, final Looper looper) {
        // The caller's callback is wrapped so that each result chunk can be moved to the requested
        // Looper before it is delivered.
        return searchNative(searchType, pattern, maxResults, fullMatch, new SearchComplete() {
            @Override
            public void searchCallback(final String searchId, final SearchResult[] searchResults, final boolean isSearchFinished, final boolean isMoreAvailable) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        searchResult.searchCallback(searchId, searchResults, isSearchFinished, isMoreAvailable);
                    }
                };

                // With a null Looper, the callback runs directly on whichever thread the native
                // code calls from. A Handler is created for each chunk, but all of them post to
                // the same looper queue, so chunks keep their arrival order.
                if (looper != null) {
                    Handler handler = new Handler(looper);
                    handler.post(runnable);
                } else {
                    runnable.run();
                }
            }
        });
    }

    private native String searchNative(int searchType, String pattern, int maxResults, boolean fullMatch, SearchComplete searchResult);

    /**
     * Search results are return in chunks. If more results are expected, this function will continue to return results from a specific search.
     *
     * @param searchId The search ID object returned from the initial search call.
     * @param maxResults Upper limit of results expected.
     * @param searchResult This callback receives the results of the search.
     * @param looper Looper to used for dispatching delegate's callbacks
     */
    public void searchMore(String searchId, int maxResults, final SearchComplete searchResult, final Looper looper) {
        // Same dispatch rule as search: results are posted to the given Looper, or delivered on
        // the calling thread when it is null.
        searchMoreNative(searchId, maxResults, new SearchComplete() {
            @Override
            public void searchCallback(final String searchId, final SearchResult[] searchResults, final boolean isSearchFinished, final boolean isMoreAvailable) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        searchResult.searchCallback(searchId, searchResults, isSearchFinished, isMoreAvailable);
                    }
                };

                if (looper != null) {
                    Handler handler = new Handler(looper);
                    handler.post(runnable);
                } else {
                    runnable.run();
                }
            }
        });
    }

    private native void searchMoreNative(String searchId, int maxResults, SearchComplete searchResult);

    /**
     * Cancels a search operation.
     *
     * @param searchId The search ID object returned from the initial search call.
     */
    public native void cancelSearch(String searchId);

    /**
     * The callback used for search notifications.
     */
    public interface SearchComplete {

        /**
         * Search notification, callback from the {@link #search} operation.
         *
         * @param searchId The search ID, can be used to continue the search with {@link #searchMore}.
         * @param searchResults The results from the search.
         * @param searchFinished If all data sets were covered, search is finished.
         * @param moreAvailable More available data to search for.
         */
        void searchCallback(String searchId, SearchResult[] searchResults, boolean searchFinished, boolean moreAvailable);
    }

    private native void uninit();
}
