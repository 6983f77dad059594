package org.belrito.iris.customviews;

import androidx.recyclerview.widget.RecyclerView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;

/** Builds the StickyHeaderDecoration of a list (after recyclerview-stickyheaders' StickyHeadersBuilder). */
public class DecorationBuilder {

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private StickyHeadersAdapter headerAdapter;

    public DecorationBuilder setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public DecorationBuilder setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public DecorationBuilder setHeaderAdapter(StickyHeadersAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        return this;
    }

    @SuppressWarnings("unchecked")
    public StickyHeaderDecoration build() {
        final StickyHeaderDecoration decoration = new StickyHeaderDecoration(headerAdapter, recyclerView);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                decoration.invalidateHeaders();
            }
        });
        return decoration;
    }
}
