/*
 * Stand-in for CommonsWare cwac-merge's MergeAdapter (com.commonsware.cwac:merge), which is not on Maven Central.
 * One ListAdapter that shows the views and adapters added to it one after another; setActive hides or shows a view.
 * Only the members the project calls.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private static class Piece {
        final View view;
        final ListAdapter adapter;
        boolean active = true;

        Piece(View view, ListAdapter adapter) {
            this.view = view;
            this.adapter = adapter;
        }

        int count() {
            return !active ? 0 : view != null ? 1 : adapter.getCount();
        }
    }

    private final List<Piece> pieces = new ArrayList<>();

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(null, adapter));
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void addView(View view) {
        pieces.add(new Piece(view, null));
    }

    public void setActive(View view, boolean isActive) {
        for (Piece piece : pieces) {
            if (piece.view == view) {
                piece.active = isActive;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Piece piece : pieces) {
            total += piece.count();
        }
        return total;
    }

    /** The piece that holds position; positionInPiece[0] is set to the position inside it. */
    private Piece pieceAt(int position, int[] positionInPiece) {
        for (Piece piece : pieces) {
            int size = piece.count();
            if (position < size) {
                positionInPiece[0] = position;
                return piece;
            }
            position -= size;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        int[] at = new int[1];
        Piece piece = pieceAt(position, at);
        return piece == null ? null : piece.view != null ? piece.view : piece.adapter.getItem(at[0]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (Piece piece : pieces) {
            if (piece.adapter != null) {
                total += piece.adapter.getViewTypeCount();
            }
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (Piece piece : pieces) {
            int size = piece.count();
            if (position < size) {
                if (piece.view != null) {
                    return AdapterView.ITEM_VIEW_TYPE_IGNORE;
                }
                int type = piece.adapter.getItemViewType(position);
                return type < 0 ? type : offset + type;
            }
            position -= size;
            if (piece.adapter != null) {
                offset += piece.adapter.getViewTypeCount();
            }
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = new int[1];
        Piece piece = pieceAt(position, at);
        return piece != null && piece.view == null && piece.adapter.isEnabled(at[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = new int[1];
        Piece piece = pieceAt(position, at);
        return piece.view != null ? piece.view : piece.adapter.getView(at[0], convertView, parent);
    }
}
