package com.cisco.uc;

import com.cisco.uc.impl.SparkEngine;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stands for the native search of the Webex/Spark engine (libuc_wrapper, not to be had): a search runs over the
 * engine's in-memory conversations and messages and its results come back in one chunk, on the main looper,
 * through the SearchComplete handed to searchNative. The engine is linked in by createSearchHelper.
 */
@DoNotInstrument
@Implements(SearchHelper.class)
public class ShadowSearchHelper {
    SparkEngine engine;
    private final Set<String> cancelled = new HashSet<>();
    private int nextId = 1;

    @Implementation
    protected String searchNative(int searchType, String pattern, int maxResults, boolean fullMatch, SearchHelper.SearchComplete searchResult) {
        String searchId = "search" + (nextId++);
        engine.searchLater(searchId, searchType, pattern, maxResults, searchResult, cancelled);
        return searchId;
    }

    @Implementation
    protected void searchMoreNative(String searchId, int maxResults, SearchHelper.SearchComplete searchResult) {
        engine.searchLater(searchId, -1, null, 0, searchResult, cancelled);
    }

    @Implementation protected void cancelSearch(String searchId) { cancelled.add(searchId); }
    @Implementation protected void uninit() { }
}
