package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a header above each run of rows sharing a header id, the top one sticking to the top of the list
 * (after recyclerview-stickyheaders' StickyHeadersItemDecoration). Made by DecorationBuilder.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeadersAdapter<RecyclerView.ViewHolder> headerAdapter;
    private final RecyclerView recyclerView;
    private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();

    StickyHeaderDecoration(StickyHeadersAdapter<RecyclerView.ViewHolder> headerAdapter, RecyclerView recyclerView) {
        this.headerAdapter = headerAdapter;
        this.recyclerView = recyclerView;
    }

    public void invalidateHeaders() {
        headers.clear();
        recyclerView.invalidateItemDecorations();
    }

    public int getHeaderHeight() {
        RecyclerView.ViewHolder holder = headerAdapter.onCreateViewHolder(recyclerView);
        measure(holder.itemView);
        return holder.itemView.getMeasuredHeight();
    }

    private void measure(View view) {
        int width = recyclerView.getWidth() > 0 ? recyclerView.getWidth() : recyclerView.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private View header(int position) {
        long id = headerAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(id);
        if (holder == null) {
            holder = headerAdapter.onCreateViewHolder(recyclerView);
            headerAdapter.onBindViewHolder(holder, position);
            measure(holder.itemView);
            headers.put(id, holder);
        }
        return holder.itemView;
    }

    private boolean startsGroup(int position) {
        return position == 0 || headerAdapter.getHeaderId(position) != headerAdapter.getHeaderId(position - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, position != RecyclerView.NO_POSITION && startsGroup(position) ? header(position).getHeight() : 0, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || (i > 0 && !startsGroup(position))) continue;
            View header = header(position);
            int top = i == 0 ? Math.max(0, child.getTop() - header.getHeight()) : child.getTop() - header.getHeight();
            if (i == 0 && i + 1 < count) {
                View next = parent.getChildAt(i + 1);
                int nextPosition = parent.getChildAdapterPosition(next);
                if (nextPosition != RecyclerView.NO_POSITION && startsGroup(nextPosition)) {
                    top = Math.min(top, next.getTop() - 2 * header.getHeight());
                }
            }
            c.save();
            c.translate(parent.getPaddingLeft(), top);
            header.draw(c);
            c.restore();
        }
    }
}
