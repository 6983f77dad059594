/*
 * Searches GIPHY for GIF metadata and keeps results per search phrase in an in-memory LRU cache,
 * so repeated requests for a phrase reuse earlier items and fetch only the shortfall.
 * fetchImageInfo is the central path: it checks the cache, calls requestSearch with an offset
 * equal to the items already held, and stores the merged result. getPhrasePreviews walks a fixed
 * list of localized phrases and takes the first result of each as a preview, and isPhrase tests a
 * string against that list. Requests run through Retrofit's synchronous execute, so they block the
 * calling thread.
 */
package com.belrito.android.common.giphy;

import android.content.Context;
import android.text.TextUtils;
import android.util.LruCache;

import com.belrito.android.common.AppResources;
import com.belrito.android.common.chat2.ChatManager;
import com.belrito.android.log.Logger2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Get search phrase preview
 * Fetch images
 */

public class GiphyRepository {

    private static final String TAG = GiphyRepository.class.getSimpleName();

    private Context context;

    private LruCache<String, GiphyData> cache;

    public GiphyRepository(Context context) {
        // Holds the application context rather than the caller's, since it is only used to read
        // string resources.
        this.context = context.getApplicationContext();
        // LruCache counts entries by default, so this keeps at most 50 phrases, evicting the least
        // recently used.
        this.cache = new LruCache<>(50);
    }

    public List<GiphyImage> getPhrasePreviews() {

        List<GiphyImage> previews = new ArrayList<>();

        String phrase;
        GiphyData data;

        for (int resId : searchPhraseResIds) {
            phrase = getPhrase(resId);
            data = cache.get(phrase);
            // On a miss only one item is requested, since the preview needs just the first result;
            // a hit may hold many items.
            if(data == null) {
                data = fetchImageInfo(phrase, 1);
            }

            if(data != null && data.getItems() != null && data.getItems().size() > 0) {
                // Tags the image with its phrase so a tapped preview can lead back to a search for
                // that phrase.
                GiphyImage image = data.getItems().get(0).getImages().getFixedWidthDownsampled();
                image.setSearchPhrase(phrase);
                previews.add(image);
            }
        }

        return previews;
    }

    /**
     * Returns null for an empty phrase or a failed request. Example: with 10 cached items and
     * count 25, it requests offset 10, count 15 and appends them; with count 5 it returns a new
     * GiphyData with the first 5 and leaves the cache unchanged.
     */
    public GiphyData fetchImageInfo(String searchPhrase, int count) {

        if(TextUtils.isEmpty(searchPhrase)) {
            return null;
        }

        int offset = 0;
        if (isCached(searchPhrase)) {
            GiphyData cachedData = cache.get(searchPhrase);
            List<GiphyImageInfo> cachedItems = cachedData.getItems();
            int cachedCount = cachedItems.size();
            if (cachedCount >= count) {
                if (cachedCount > count) {
                    GiphyData updatedData = new GiphyData();
                    updatedData.setItems(cachedItems.subList(0, count));
                    return updatedData;
                }
                return cachedData;
            }

            // Fetch only the items missing from the cache
            Response<GiphyData> response = requestSearch(searchPhrase, cachedCount, count - cachedCount);
            // If this request fails, control falls through to return null even though cached items
            // exist.
            if (response != null && response.isSuccessful()) {
                GiphyData fetchedData = response.body();
                if(fetchedData != null && fetchedData.getItems() != null) {
                    cachedItems.addAll(fetchedData.getItems());
                }
                cachedData.setItems(cachedItems);
                cache.put(searchPhrase, cachedData);
                return cachedData;
            }
        } else {
            Response<GiphyData> response = requestSearch(searchPhrase, offset, count);
            if (response != null && response.isSuccessful()) {
                GiphyData data = response.body();
                cache.put(searchPhrase, data);
                return data;
            }
        }

        return null;
    }

    /**
     * Returns null for an empty phrase or an IOException; otherwise the response may still be
     * unsuccessful, so callers check isSuccessful. Sends limit and offset as strings, a "pg"
     * rating and the default locale's language code.
     */
    private Response<GiphyData> requestSearch(String searchPhrase, int offset, int count) {
        Response<GiphyData> response = null;
        if(!TextUtils.isEmpty(searchPhrase)) {
            try {
                String lang = Locale.getDefault().getLanguage();
                response = ChatManager.getInstance()
                        .getGiphyClient()
                        .search(
                                "YOUR_GIPHY_API_KEY",
                                searchPhrase,
                                String.valueOf(count),
                                String.valueOf(offset),
                                "pg",
                                lang)
                        .execute();

            } catch (IOException e) {
                Logger2.logException(TAG, "Unable to make API call to GIPHY client.", e);
            }
        }
        return response;
    }

    /**
     * Order here sets the order of the preview list.
     */
    private static final int[] searchPhraseResIds = {
            AppResources.Strings.giphy_search_yes,
            AppResources.Strings.giphy_search_no,
            AppResources.Strings.giphy_search_agree,
            AppResources.Strings.giphy_search_awesome,
            AppResources.Strings.giphy_search_wow,
            AppResources.Strings.giphy_search_high_five,
            AppResources.Strings.giphy_search_face_palm,
            AppResources.Strings.giphy_search_popcorn,
            AppResources.Strings.giphy_search_please,
            AppResources.Strings.giphy_search_thanks,
            AppResources.Strings.giphy_search_thumbs_up,
            AppResources.Strings.giphy_search_thumbs_down,
    };

    /**
     * A present entry with an empty item list counts as not cached, so the phrase is fetched again
     * from offset 0.
     */
    private boolean isCached(String searchPhrase) {
        return cache.get(searchPhrase) != null &&
                cache.get(searchPhrase).getItems() != null &&
                cache.get(searchPhrase).getItems().size() > 0;
    }

    /**
     * Compares case-insensitively with the phrases resolved for the current language; null input
     * yields false.
     */
    public boolean isPhrase(String searchPhrase) {

            for(int resId : searchPhraseResIds) {
                if(getPhrase(resId).equalsIgnoreCase(searchPhrase)) {
                    return true;
                }
            }
            return false;
    }

    private String getPhrase(int resId) {
        return context.getResources().getString(resId);
    }
}
