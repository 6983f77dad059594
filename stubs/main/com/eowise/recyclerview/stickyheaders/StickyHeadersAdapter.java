// Stand-in for recyclerview-stickyheaders' com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter
// (com.eowise:recyclerview-stickyheaders:0.5.2 is built on the support library's RecyclerView, not AndroidX's):
// the adapter that makes and binds the header above each run of items sharing a header id.
package com.eowise.recyclerview.stickyheaders;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyHeadersAdapter<HeaderViewHolder extends RecyclerView.ViewHolder> {

    HeaderViewHolder onCreateViewHolder(ViewGroup parent);

    void onBindViewHolder(HeaderViewHolder headerViewHolder, int position);

    long getHeaderId(int position);
}
