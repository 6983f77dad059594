package org.belrito.iris.adapters;

import android.view.View;

/**
 * An interface to control behavior of items in a RecyclerView.
 */
public interface ItemSelectionChecker {
	/**
	 * Returns whether an item at a particular position may be selectable.
	 * @param itemView the view of the item
	 * @param position the position of the view in relation to the adapter
	 * @return true if the item may be selectable, false if not
	 */
	boolean isSelectable(View itemView, int position);
}
