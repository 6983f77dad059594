/*
 * Wraps the list of image entries from one search response; the repository appends to this list
 * and trims it.
 */
package com.belrito.android.common.giphy;

import java.util.List;

public class GiphyData {
    private List<GiphyImageInfo> items;

    public List<GiphyImageInfo> getItems() {
        return items;
    }

    public void setItems(List<GiphyImageInfo> thumbs) {
        this.items = thumbs;
    }
}
