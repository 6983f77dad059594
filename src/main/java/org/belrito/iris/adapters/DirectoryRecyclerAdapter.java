/*
 * Binds directory search results into a RecyclerView, with one layout for contact rows and a
 * shared layout for placeholder rows that show either a message or a spinner. getItemViewType maps
 * reserved entry ids to the placeholder types, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills the row. Contact rows take their name from the entry or, for remote
 * entries, from a stored contact found through ContactsManager, with the query in bold. They also
 * show a presence line and an avatar, taken from presence data when available and from
 * AvatarDrawableGenerator otherwise. Favorites are read from the app database once, in the
 * constructor, while selection state arrives through setSelection.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact2;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

public class DirectoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DirectoryEntry> items;
    private AvatarDrawableGenerator photoLoader;
    private View.OnClickListener favoriteClickListener = null;
    private int displayMode;
    /**
     * Favorite contacts read in the constructor; never null afterwards.
     */
    private List<Contact2> favorites;
    private String query;
    private int resultListType;
    private Context context;
    /**
     * View type codes returned by getItemViewType. Every type other than TYPE_CONTACT inflates the
     * placeholder layout.
     */
    private final int TYPE_CONTACT = 1;
    private final int TYPE_MESSAGE = 2;
    private final int TYPE_LOADING = 3;
    /**
     * Non-empty only after setSelection; a non-empty value turns on the checkboxes in contact
     * rows.
     */
    private String selectedKey;
    /**
     * Copy of the map given to setSelection, looked up with the impId-or-id key that isInLookup
     * builds.
     */
    private HashMap<String, Contact2> lookupMap;

    public DirectoryRecyclerAdapter(Context context,
                                    List<DirectoryEntry> newItems,
                                    View.OnClickListener favoriteClickListener) {
        this.context = context;
        items = newItems;
        photoLoader = new AvatarDrawableGenerator(context);
        this.favoriteClickListener = favoriteClickListener;
        displayMode = 2;
        // The application context must be an IrisApp, or this cast throws ClassCastException.
        IrisApp app = (IrisApp) context.getApplicationContext();
        favorites = app.getDatabase().getFavoriteContacts();
        if (favorites == null) {
            favorites = new ArrayList<>();
        }
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setResultListType(int resultListType) {
        this.resultListType = resultListType;
    }

    @Override
    public int getItemViewType(int position) {
        // Needs a non-null list and an in-range position, since items.get throws otherwise.
        // Example: an entry with id "-300" gives TYPE_LOADING, one with "-200" gives TYPE_MESSAGE,
        // and any other id gives TYPE_CONTACT.
        DirectoryEntry item = items.get(position);
        // Entries with these reserved ids are placeholder rows, not contacts
        if ("-100".equalsIgnoreCase(item.getId()) ||
                "-200".equalsIgnoreCase(item.getId())) {
            return TYPE_MESSAGE;
        } else if ("-300".equalsIgnoreCase(item.getId()) ||
                "-400".equalsIgnoreCase(item.getId())) {
            return TYPE_LOADING;
        } else {
            return TYPE_CONTACT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View view = null;
        if (viewType == TYPE_CONTACT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.directory_list_item, parent, false);
            Drawable selector;
            // Context.getDrawable(int) exists only from Lollipop, so older devices load the
            // drawable through Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                selector = context.getDrawable(R.drawable.list_selector);
            } else {
                selector = context.getResources().getDrawable(R.drawable.list_selector);
            }
            // mutate gives this drawable its own state, so tinting it does not change other
            // drawables loaded from the same resource.
            selector = selector.mutate();
            DynamicBranding.tintColorDrawables(context, selector, R.color.PrimaryButton,
                    R.color.PrimaryButtonReverse);
            vh = new ContactItemViewHolder(view);
        } else {
            // Message and loading rows both use this layout; onBindViewHolder toggles its text and
            // spinner.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.directory_results_nomatches, parent, false);
            vh = new NoMatchesViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type is recomputed from the entry, so the cast below matches the holder that
        // onCreateViewHolder built for this position.
        int type = getItemViewType(position);
        DirectoryEntry item = null;
        ContactItemViewHolder contactHolder = null;

        if (null != items && items.size() > position) {
            item = items.get(position);
        }

        if (type == TYPE_CONTACT) {
            contactHolder = (ContactItemViewHolder) holder;
        }

        if (null != item) {
            if (type == TYPE_CONTACT) {
                // The checkbox tint is applied again on every bind rather than once per holder.
                Drawable d = AppUtils.getWrappedTintedDrawable(R.drawable.checkbox_selector,
                        R.color.PrimaryButton);
                contactHolder.selectBox.setButtonDrawable(d);
                // Visibility is reset because a recycled holder may still show its progress bar
                // from an earlier bind.
                contactHolder.itemLayout.setVisibility(View.VISIBLE);
                contactHolder.progressView.setVisibility(View.GONE);
                String defaultName = null;
                if (item.isLocal()) {
                    defaultName = AppUtils.getDefaultDisplayName(item);
                    contactHolder.firstNameView.setText(defaultName);
                    contactHolder.lastNameView.setText("");
                    if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(defaultName)) {
                        int index = defaultName.toLowerCase().indexOf(query.toLowerCase());
                        if (index != -1) {
                            Spannable nameToDisplay = new SpannableString(defaultName);
                            nameToDisplay.setSpan(
                                    new StyleSpan(Typeface.BOLD),
                                    index,
                                    index + query.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            contactHolder.firstNameView.setText(nameToDisplay);
                        }
                    }
                } else {
                    // Remote entries prefer the name of the stored contact whose id equals the
                    // entry's impId. When that contact exists and the entry has no personal
                    // number, the entry is given one from AppUtils.getValueByType, so later binds
                    // of the same entry skip that step.
                    Contact2 dbContact = ContactsManager.getInstance().findContactById(item.getImpId());
                    if (dbContact != null) {
                        defaultName = AppUtils.getDbDefaultDisplayName(dbContact);
                        if (TextUtils.isEmpty(item.getPersonalNumber())) {
                            item.setPersonalNumber(( AppUtils.getValueByType(dbContact,
                                    0, false)));
                        }
                    } else {
                        defaultName = AppUtils.getDefaultDisplayName(item);
                    }
                    contactHolder.firstNameView.setText(defaultName);
                    contactHolder.lastNameView.setText("");
                    // Bolds the first case-insensitive match of the query. Example: name "Joan
                    // Smith" with query "an" matches at index 2, so characters 2 to 4 are bold.
                    if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(defaultName)) {
                        int index = defaultName.toLowerCase().indexOf(query.toLowerCase());
                        if (index != -1) {
                            Spannable nameToDisplay = new SpannableString(defaultName);
                            nameToDisplay.setSpan(
                                    new StyleSpan(Typeface.BOLD),
                                    index,
                                    index + query.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            contactHolder.firstNameView.setText(nameToDisplay);
                        }
                    }
                }

                // The presence text becomes the second line unless it is empty or equals the
                // display name ignoring case, so the name is never shown twice.
                String group = AppUtils.getPresenceText(item);
                if (!TextUtils.isEmpty(group) && !group.equalsIgnoreCase(defaultName)) {
                    contactHolder.groupView.setText(group);
                    contactHolder.groupView.setVisibility(View.VISIBLE);
                } else {
                    contactHolder.groupView.setVisibility(View.GONE);
                }

                // Avatar key: the photo URI for local entries, the impId for remote ones. On null,
                // remote entries use their email, or their number when the email is empty. Local
                // entries that are not PhoneNumbers try impId, then email, then number, and a
                // local PhoneNumbers entry keeps a null key.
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

                boolean avatarDisplayed = false;
                // With presence available and a non-empty getCiDetailId value, remote entries
                // switch their avatar key to that id. If ScfModuleManager returns a bitmap for it,
                // that bitmap is loaded and the generator below is skipped. A null bitmap falls
                // through to the generator, using the key chosen here.
                if (AppUtils.isPresenceAvailable() && !TextUtils.isEmpty(item.getCiDetailId())) {
                    if (!item.isLocal()) {
                        avatarTag = item.getCiDetailId();
                    }
                    Bitmap personBmp = ScfModuleManager.getInstance().getAvatar(item.getCiDetailId());
                    if (personBmp != null) {
                        ScfModuleManager.getInstance().loadAvatarInto(
                                contactHolder.photoView, avatarTag, personBmp,
                                item.getCiDetailId(), item.getCiDetailEmail(), true);
                        avatarDisplayed = true;
                    }
                }

                if (!avatarDisplayed) {
                    photoLoader.loadAvatarForContact(avatarTag,
                            contactHolder.photoView,
                            item,
                            AvatarDrawableGenerator.Companion.getTypeDefault(),
                            null);
                }

                // With a selection key set, the box is checked when the entry is in the lookup
                // map, or when its non-empty group id equals the key ignoring case.
                if (!TextUtils.isEmpty(selectedKey)) {
                    contactHolder.selectBox.setVisibility(View.VISIBLE);
                    // isInLookup is reached only when selectedKey is non-empty, and setSelection
                    // sets that key together with lookupMap, so the map exists here.
                    if (isInLookup(item) ||
                            (!TextUtils.isEmpty(item.getGroupId()) &&
                                    selectedKey.equalsIgnoreCase(item.getGroupId()))) {
                        contactHolder.selectBox.setChecked(true);
                    } else {
                        contactHolder.selectBox.setChecked(false);
                    }
                } else {
                    // Without a selection, the enabled state and alpha are restored so a recycled
                    // holder does not keep a disabled or dimmed look.
                    contactHolder.selectBox.setVisibility(View.GONE);
                    contactHolder.selectBox.setEnabled(true);
                    contactHolder.itemLayout.setAlpha(1.0f);
                }

                // Display modes: 2 quick search, 3 more results, 4 add/remove favorites
                if (displayMode == 2) {
                    contactHolder.favoriteView.setVisibility(View.GONE);
                } else if (displayMode == 3) {
                    contactHolder.favoriteView.setVisibility(View.GONE);
                } else if (displayMode == 4) {
                        // Unlike the other modes, mode 4 shows a favorite toggle for local and
                        // remote entries alike. A current favorite is dimmed to alpha 0.5 and
                        // offers removal; other entries are shown at full alpha and offer adding.
                        // Each state gets a matching content description.
                        if (isFavorite(item)) {
                            contactHolder.favoriteView.setImageResource(R.drawable.remove_favorite_selector);
                            AppUtils.tintImage(contactHolder.favoriteView, R.color.PrimaryButton);
                            contactHolder.itemLayout.setAlpha(0.5f);
                            contactHolder.favoriteView.setContentDescription(context.getString(R.string.remove_favorite));
                        } else {
                            contactHolder.favoriteView.setImageResource(R.drawable.add_favorite_selector);
                            AppUtils.tintImage(contactHolder.favoriteView, R.color.PrimaryButton);
                            contactHolder.itemLayout.setAlpha(1.0f);
                            contactHolder.favoriteView.setContentDescription(context.getString(R.string.add_to_favorite));
                        }
                        // These give the click listener the position, the list type and the entry
                        // itself. Keyed tags and the plain tag are stored separately, so setting
                        // one does not replace another.
                        contactHolder.favoriteView.setTag(R.id.contact_selected_position, position);
                        contactHolder.favoriteView.setTag(R.id.directory_result_list_type, resultListType);
                        contactHolder.favoriteView.setVisibility(View.VISIBLE);
                        contactHolder.favoriteView.setOnClickListener(favoriteClickListener);
                        contactHolder.favoriteView.setTag(item);

                }

            } else {
                NoMatchesViewHolder msgHolder = (NoMatchesViewHolder) holder;
                if (type == TYPE_LOADING) {
                    msgHolder.messageView.setVisibility(View.GONE);
                    msgHolder.loadingView.setVisibility(View.VISIBLE);
                } else {
                    msgHolder.messageView.setVisibility(View.VISIBLE);
                    msgHolder.loadingView.setVisibility(View.GONE);
                    // The unable-to-search text appears only for the "-200" placeholder while no
                    // network is connected; every other message row shows the no-matches text.
                    if ("-200".equals(item.getId()) &&
                            !ConnectivityHelper.getInstance().isNetworkConnected(context)) {
                        msgHolder.messageView.setText(context.getString(R.string.unable_to_search_directory));
                    } else {
                        msgHolder.messageView.setText(context.getString(R.string.no_matches_found));
                    }
                }
                // Click listeners are cleared, so placeholder rows do not respond to taps even
                // when the holder previously had one.
                msgHolder.messageView.setOnClickListener(null);
                msgHolder.loadingView.setOnClickListener(null);
            }
        } else {
            if (getItemCount() == position + 1) {
                if (null != contactHolder) {
                    contactHolder.itemLayout.setVisibility(View.GONE);
                    contactHolder.progressView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return null != items ? items.size() : 0;
    }

    /**
     * Holds a contact row's child views, looked up once when the holder is built.
     */
    class ContactItemViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView firstNameView;
        TextView lastNameView;
        ImageView photoView;
        TextView groupView;
        ProgressBar progressView;
        CheckBox selectBox;
        ImageView favoriteView;

        ContactItemViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.contact_detail_list_item);
            firstNameView = (TextView) view.findViewById(R.id.first_name);
            lastNameView = (TextView) view.findViewById(R.id.last_name);
            photoView = (ImageView) view.findViewById(R.id.userPhoto);
            groupView = (TextView) view.findViewById(R.id.group);
            progressView = (ProgressBar) view.findViewById(R.id.progressBar);
            selectBox = (CheckBox) view.findViewById(R.id.checkBox);
            favoriteView = (ImageView) view.findViewById(R.id.contact_favorite);
        }
    }

    /**
     * Holds the message text and spinner of the placeholder layout shared by message and loading
     * rows.
     */
    class NoMatchesViewHolder extends RecyclerView.ViewHolder {
        TextView messageView;
        ProgressBar loadingView;

        NoMatchesViewHolder(View view) {
            super(view);
            messageView = (TextView) view.findViewById(R.id.directory_header);
            loadingView = (ProgressBar) view.findViewById(R.id.progressBar);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id shifts when entries are inserted or removed before it.
        return position;
    }

    /**
     * The probe contact gets the entry's impId, or its id when impId is empty, and is found in the
     * favorites snapshot with List.contains, which relies on Contact2 equality.
     */
    public boolean isFavorite(DirectoryEntry item) {
        Contact2 check = new Contact2();
        if (TextUtils.isEmpty(item.getImpId())) {
            check.setContactId(item.getId());
        } else {
            check.setContactId(item.getImpId());
        }
        return favorites.contains(check);
    }

    public Object getItemAt(int position) {
        // Returns null instead of throwing for a null list, a negative position or a position past
        // the end.
        return items != null && items.size() > position && position > -1 ? items.get(position) : null;
    }

    public void setSelection(String key, HashMap<String, Contact2> map) {
        selectedKey = key;
        // The map is copied, so later changes to the caller's map do not alter checked state. A
        // null map throws here, because HashMap's copy constructor rejects null.
        lookupMap = new HashMap<>(map);
    }

    private boolean isInLookup(DirectoryEntry item) {
        // Uses the same impId-then-id key as isFavorite.
        String key = item.getImpId();
        if (TextUtils.isEmpty(key)) {
            key = item.getId();
        }
        return lookupMap.containsKey(key);
    }
}
