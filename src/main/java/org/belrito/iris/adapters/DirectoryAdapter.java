/*
 * Turns a list of directory entries into rows for a ListView-style widget. Row views are inflated
 * once, cached through ItemViewHolder and filled in getView. Each row shows a display name with
 * the current query in bold, an optional title line and an avatar from AvatarDrawableGenerator.
 * Depending on the display mode, a row can also show a selection checkbox or a favorite toggle.
 * Favorites are read once from the app database in the constructor and checked in isFavorite. The
 * mode, query and list-type setters only store values, so callers must refresh the list before the
 * rows change.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact2;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import org.belrito.iris.util.AppUtils;

public class DirectoryAdapter extends BaseAdapter  {
    private LayoutInflater inflater;
    private List<DirectoryEntry> items;
    /**
     * One avatar loader serves every row; getView passes it each row's image view and avatar key.
     */
    private AvatarDrawableGenerator photoLoader;
    private View.OnClickListener favoriteClickListener = null;
    /**
     * Selects which favorite controls getView shows. It starts at 2, and the values are listed in
     * the comment inside getView.
     */
    private int displayMode;
    /**
     * Snapshot of favorite contacts taken in the constructor. It is never null after construction,
     * so isFavorite can call contains directly.
     */
    private List<Contact2> favorites;
    private String query;
    /**
     * When non-empty, rows show a checkbox, checked for entries whose group id equals this key
     * ignoring case.
     */
    private String selectedKey;
    /**
     * Receives loadMore when the last row is bound in mode 3 with list type 2.
     */
    private DirectorySearchView endOfListListener;
    /**
     * Stored as a tag on favorite buttons and compared with 2 to decide whether paging applies.
     */
    private int resultListType;
    /**
     * Attached to each newly inflated row, so every row shares this one touch listener.
     */
    private View.OnTouchListener touchListener;

    public DirectoryAdapter(Context context, List<DirectoryEntry> newItems,
                            View.OnClickListener favoriteClickListener,
                            View.OnTouchListener listener,
                            DirectorySearchView dirView) {
        items = newItems;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        photoLoader = new AvatarDrawableGenerator(context);
        this.favoriteClickListener = favoriteClickListener;
        displayMode = 2;
        // The application context must be an IrisApp, or this cast throws ClassCastException.
        IrisApp app = (IrisApp) context.getApplicationContext();
        favorites = app.getDatabase().getFavoriteContacts();
        // Falls back to an empty list, so a missing favorites result reads as no favorites.
        if (favorites == null) {
            favorites = new ArrayList<>();
        }
        endOfListListener = dirView;
        touchListener = listener;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setResultListType(int type) {
        this.resultListType = type;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        DirectoryEntry item = null;

        if (null != items) {
            // A position past the end leaves item null, and the bind step then treats a last such
            // row as a loading row.
            if (null != items && items.size() > position) {
                item = (DirectoryEntry) items.get(position);
            }
        }

        ItemViewHolder holder = null;
        // The holder stored as the view tag spares repeated findViewById lookups when a recycled
        // view is bound again.
        if (null == view) {
            view = inflater.inflate(R.layout.directory_list_item, parent, false);
            holder = new ItemViewHolder();

            holder.itemLayout = view.findViewById(R.id.contact_detail_list_item);
            // Remembers the layout's inflated clickable state, so later binds can restore it after
            // a favorite row changed it.
            holder.itemClickable = holder.itemLayout.isClickable();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                    holder.itemLayout.getLayoutParams();
            // The left margin is set only at inflation because it is the same for every row.
            params.leftMargin = (int) view.getResources().getDimension(R.dimen.common_left_right_margin);
            holder.firstNameView = (TextView) view.findViewById(R.id.first_name);
            holder.lastNameView = (TextView) view.findViewById(R.id.last_name);
            holder.photoView = (ImageView) view.findViewById(R.id.userPhoto);
            holder.groupView = (TextView) view.findViewById(R.id.group);
            holder.progressView = (ProgressBar) view.findViewById(R.id.progressBar);
            holder.selectBox = (CheckBox) view.findViewById(R.id.checkBox);
            Drawable d = AppUtils.getWrappedTintedDrawable(R.drawable.checkbox_selector, R.color.PrimaryBackground);
            holder.selectBox.setButtonDrawable(d);
            holder.favoriteView = (ImageView) view.findViewById(R.id.contact_favorite);
            view.setTag(holder);
            view.setOnTouchListener(touchListener);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }

        if (null != holder) {
            if (null != item) {
                // Visibility, alpha and clickability are reset first because a recycled view may
                // still be hidden as a loading row or dimmed as a favorite.
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.itemLayout.setAlpha(1f);
                holder.itemLayout.setClickable(holder.itemClickable);
                holder.progressView.setVisibility(View.GONE);
                String defaultName = null;
                if (item.isLocal()) {
                    defaultName = AppUtils.getDefaultDisplayName(item);
                    holder.firstNameView.setText(defaultName);
                    // Bolds the first case-insensitive match of the query in the name. Example:
                    // name "Joan Smith" with query "an" matches at index 2 of "joan smith", so
                    // characters 2 to 4 are bold. Without a match, the plain name set above stays.
                    if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(defaultName)) {
                        int index = defaultName.toLowerCase().indexOf(query.toLowerCase());
                        if (index != -1) {
                            Spannable nameToDisplay = new SpannableString(defaultName);
                            nameToDisplay.setSpan(
                                    new StyleSpan(Typeface.BOLD),
                                    index,
                                    index + query.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.firstNameView.setText(nameToDisplay);
                        }
                    }
                } else {
                    defaultName = AppUtils.getDefaultDisplayName(item);
                    holder.firstNameView.setText(defaultName);
                    // Remote entries clear the last-name field, which a recycled view may still
                    // hold from an earlier row.
                    holder.lastNameView.setText("");
                    if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(defaultName)) {
                        int index = defaultName.toLowerCase().indexOf(query.toLowerCase());
                        if (index != -1) {
                            Spannable nameToDisplay = new SpannableString(defaultName);
                            nameToDisplay.setSpan(
                                    new StyleSpan(Typeface.BOLD),
                                    index,
                                    index + query.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.firstNameView.setText(nameToDisplay);
                        }
                    }
                }

                if (!TextUtils.isEmpty(item.getTitle())) {
                    holder.groupView.setText(item.getTitle());
                    holder.groupView.setVisibility(View.VISIBLE);
                } else {
                    holder.groupView.setVisibility(View.GONE);
                }

                // Chooses the avatar key: the photo URI for local entries and the impId for remote
                // ones. When that is null, remote entries use their email, or their number when
                // the email is empty. Local entries that are not PhoneNumbers try impId, then
                // email, then number. Example: a remote entry with a null impId and an empty email
                // uses its number, while a local PhoneNumbers entry keeps a null key.
                String avatarTag = item.isLocal() ? item.getPhotoUri() : item.getImpId();
                if (null == avatarTag) {
                    if (!item.isLocal()) {
                        avatarTag = TextUtils.isEmpty(item.getEmailAddress()) ?
                                item.getNumber() : item.getEmailAddress();
                    } else if (!(item instanceof PhoneNumbers)) {
                        avatarTag = TextUtils.isEmpty(item.getImpId()) ?
                                (TextUtils.isEmpty(item.getEmailAddress()) ?
                                        item.getNumber() : item.getEmailAddress()) : item.getImpId();
                    }
                }

                photoLoader.loadAvatarForContact(avatarTag,
                        holder.photoView,
                        item,
                        AvatarDrawableGenerator.Companion.getTypeDefault(),
                        null);

                // The checkbox appears only while a selection key is set, and it is checked only
                // when the entry has a non-empty group id equal to that key.
                if (!TextUtils.isEmpty(selectedKey)) {
                    holder.selectBox.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(item.getGroupId()) &&
                            selectedKey.equalsIgnoreCase(item.getGroupId())) {
                        holder.selectBox.setChecked(true);
                    } else {
                        holder.selectBox.setChecked(false);
                    }
                } else {
                    holder.selectBox.setVisibility(View.GONE);
                }

                // Display modes: 2 quick search, 3 more results, 4 add/remove favorites
                if (displayMode == 2) {
                    holder.favoriteView.setVisibility(View.GONE);
                } else if (displayMode == 3) {
                    holder.favoriteView.setVisibility(View.GONE);
                    // Reaching the last directory row asks for the next page
                    if (resultListType == 2 &&
                            getCount() == position + 1) {
                        // Runs only for the final row. With 20 entries, binding position 19 calls
                        // loadMore, and a null listener skips the call.
                        if (null != endOfListListener) {
                            endOfListListener.loadMore();
                        }
                    }
                } else {
                    // Favorite controls appear only in mode 4 and only for entries that are not
                    // local; in any other case they are hidden.
                    if (displayMode == 4 &&
                            !item.isLocal()) {
                        // A current favorite is dimmed to alpha 0.2 with its row click listener
                        // removed, and its button offers removal.
                        if (isFavorite(item)) {
                            holder.favoriteView.setImageResource(R.drawable.remove_favorite_selector);
                            AppUtils.tintImage(holder.favoriteView, R.color.PrimaryBackground);
                            holder.itemLayout.setAlpha(0.2f);
                            holder.itemLayout.setOnClickListener(null);
                        } else {
                            holder.favoriteView.setImageResource(R.drawable.add_favorite_selector);
                            AppUtils.tintImage(holder.favoriteView, R.color.PrimaryBackground);
                        }
                        // These keyed tags are rewritten on every bind, so a recycled button
                        // always carries the position and list type of its current row.
                        holder.favoriteView.setTag(R.id.contact_selected_position, position);
                        holder.favoriteView.setTag(R.id.directory_result_list_type, resultListType);
                        holder.favoriteView.setVisibility(View.VISIBLE);
                        holder.favoriteView.setOnClickListener(favoriteClickListener);
                    } else {
                        holder.favoriteView.setVisibility(View.GONE);
                    }
                }

            } else {
                // A missing entry at the last position hides the content and shows the progress
                // bar; missing entries at other positions leave the view as it was.
                if (getCount() == position + 1) {
                    holder.itemLayout.setVisibility(View.GONE);
                    holder.progressView.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    /**
     * Builds a probe contact whose id is the entry's impId, or its id when impId is empty. It then
     * looks that contact up in the favorites snapshot with List.contains, which relies on Contact2
     * equality.
     */
    private boolean isFavorite(DirectoryEntry item) {
        Contact2 check = new Contact2();
        if (TextUtils.isEmpty(item.getImpId())) {
            check.setContactId(item.getId());
        } else {
            check.setContactId(item.getImpId());
        }
        return favorites.contains(check);
    }

    @Override
    public Object getItem(int i) {
        // Unlike getView, this does no range check, so a position outside the list throws from
        // List.get.
        return items != null ? items.get(i) : null;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, so an id changes when entries are inserted or removed before it.
        return i;
    }

    /**
     * Caches one row's child views plus its inflated clickable state, and is stored as the row's
     * tag.
     */
    public static class ItemViewHolder {
        View itemLayout;
        TextView firstNameView;
        TextView lastNameView;
        ImageView photoView;
        TextView groupView;
        ProgressBar progressView;
        CheckBox selectBox;
        ImageView favoriteView;
        boolean itemClickable;
    }
}
