/*
 * Builds a mixed location and presence settings list from ListRow items, where getType doubles as
 * the RecyclerView view type. onCreateViewHolder maps each type to a layout and holder class, and
 * onBindViewHolder fills it by switching on the same numbers, so the two switches must stay in
 * step. Most rows are re-coloured or locked according to the PresenceManager2 location mode, which
 * is read fresh on every bind. The mood row's holder is remembered in a field so getMoodText can
 * read the typed text later. The constructor's click and checked listeners are attached to rows,
 * delete buttons, the photo and the publish switch.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import com.voicemanagercloud.app.android.R;

import java.util.List;

import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

public class LocationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelectionChecker {
    private final Context context;
    private List<ListRow> items;
    private final LayoutInflater inflater;
    private final View.OnClickListener clickListener;
    private final CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * Shared by every photo row. It is given the user profile's id and names when the photo is
     * bound.
     */
    private AvatarDrawableGenerator avatarLoader;

    public LocationListAdapter(Context context, List<ListRow> items, View.OnClickListener clickListener, CompoundButton.OnCheckedChangeListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
        this.checkedListener = listener;
        this.items = items;
        this.avatarLoader = new AvatarDrawableGenerator(context);
    }

    /**
     * Types 2, -1, 1, 6 and 4 are selectable, and every other type is not. For example, a type 3
     * row still shows a checkbox but reports false here.
     */
    @Override
    public boolean isSelectable(View itemView, int position) {
        ListRow item = items.get(position);

        if (item.getType() == 2 || item.getType() == -1
            || item.getType() == 1 || item.getType() == 6
            || item.getType() == 4) {
            return true;
        }
        return false;
    }

    /**
     * The row type is returned unchanged, so every number used in onCreateViewHolder must be a
     * value that ListRow types can take.
     */
    @Override
    public int getItemViewType(int position) {
        ListRow row = items.get(position);
        return row.getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Any type not listed here, including 9, falls to the default photo holder. Types 0, 7 and
        // 5 all share LabelViewHolder but use different layouts.
        switch (viewType) {
            case 0: {
                View view = inflater.inflate(R.layout.location_header, parent, false);
                return new LabelViewHolder(view);
            }
            case -1:
            case 1:
            case 2:
            case 3:
            case 6:
            {
                View view = inflater.inflate(R.layout.location_with_label, parent, false);
                // Only these location rows are clickable as a whole, through the shared click
                // listener.
                view.setOnClickListener(clickListener);
                return new LocationItemViewHolder(view);
            }
            case 7: {
                View view = inflater.inflate(R.layout.location_service_header, parent, false);
                return new LabelViewHolder(view);
            }
            case 5: {
                View view = inflater.inflate(R.layout.location_separator, parent, false);
                return new LabelViewHolder(view);
            }
            case 4:
                return new SwitchViewHolder(inflater.inflate(R.layout.publish_location, parent, false));
            case 8:
                return new MoodViewHolder(inflater.inflate(R.layout.label_with_edittext, parent, false));
            default:
                return new PhotoViewHolder(inflater.inflate(R.layout.label_with_imageview, parent, false));
        }
    }

    /**
     * When enabled, a colouring key of -1 means "use the default" and is replaced by
     * PrimaryContentText before branding is applied. When disabled, the key is ignored and
     * DimmedText is used. The view is cast to TextView, which the SwitchCompat passed below also
     * is.
     */
    private void applyTextColor(View view, boolean enabled, int coloringKey) {
        int updatedColoringKey = coloringKey;
        if (enabled) {
            if (coloringKey == -1)
                updatedColoringKey = R.color.PrimaryContentText;
            ((TextView) view).setTextColor(DynamicBranding.getColor(context, updatedColoringKey));
        }
        else {
            ((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.DimmedText));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ListRow row = items.get(position);

        switch (row.getType()) {
            case 0: {
                LabelViewHolder labelHolder = (LabelViewHolder) holder;
                CharSequence label = row.getLabel();

                // Header rows use the accent colour, while service header rows (type 7) use
                // tertiary text.
                labelHolder.label.setText(label);
                labelHolder.label.setTextColor(DynamicBranding.getColor(context, R.color.AccentText));

                if (label instanceof SpannableString) {
                    // Add movement method to support
                    // clickable links.
                    labelHolder.label.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            }
            case 7: {
                LabelViewHolder labelHolder = (LabelViewHolder) holder;
                CharSequence label = row.getLabel();

                labelHolder.label.setText(label);
                labelHolder.label.setTextColor(DynamicBranding.getColor(context, R.color.TertiaryContentText));
                break;
            }
            case -1:
            case 1:
            case 2:
            case 3:
            case 6: {
                LocationItemViewHolder holder1 = (LocationItemViewHolder) holder;
                // The subtitle is hidden for every location row, but it is still coloured below.
                holder1.subtitle.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(row.getTitle())) {
                    holder1.status.setVisibility(View.VISIBLE);
                    holder1.status.setText(row.getTitle());
                    // context.getColor needs API level 23 or higher.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder1.status.setTextColor(context.getColor(R.color.TertiaryContentText));
                    }
                } else holder1.status.setVisibility(View.GONE);

                // A missing display text becomes empty, so a label such as "Home" is shown as
                // "Home " with a trailing space.
                String showText = !TextUtils.isEmpty(row.getDisplayText()) ? row.getDisplayText() : "";

                holder1.title.setText(row.getLabel() + " " + showText);
                // Location rows look active only while the mode is not automatic. In automatic
                // mode they are dimmed.
                boolean enabled = PresenceManager2.getInstance().getLocationMode() != PresenceManager2.LocationMode.AUTOMATIC_LOCATION;

                applyTextColor(holder1.title, enabled, row.getTextColor());

                applyTextColor(holder1.subtitle, enabled, R.color.TertiaryContentText);

                applyTextColor(holder1.status, enabled, R.color.TertiaryContentText);

                // The checkbox is hidden first because holders are recycled across rows of
                // different types; each row then turns it back on only if it needs it.
                holder1.checkbox.setVisibility(View.GONE);

                // && binds tighter than ||, so types 6 and 3 show the checkbox in every case,
                // while type -1 shows it only when the row is selected.
                if (row.getType() == 6 || row.getType() == 3
                    || row.getType() == -1 && row.isSelected())
                {
                    holder1.checkbox.setChecked(row.isSelected());
                    holder1.checkbox.setVisibility(View.VISIBLE);
                }
                holder1.checkbox.getRootView().setTag(row);

                // The add row shows an add icon in place of the checkbox
                if (row.getType() == 2) {
                    // The add row is found by comparing its label with the add_label string, so
                    // only a type 2 row with exactly that text gets the add icon.
                    String addLabel = context.getString(R.string.add_label);
                    if (addLabel.contentEquals(row.getLabel())) {
                        Drawable drawable = AppUtils.getWrappedTintedDrawable(R.drawable.action_add, R.color.AccentText);
                        holder1.checkbox.setButtonDrawable(drawable);
                        holder1.checkbox.setVisibility(View.VISIBLE);
                        // In automatic mode the add icon is disabled and faded to 30% opacity.
                        if (PresenceManager2.getInstance().isLocationMode(PresenceManager2.LocationMode.AUTOMATIC_LOCATION)) {
                            holder1.checkbox.setEnabled(false);
                            holder1.checkbox.setAlpha(0.3f);
                        }
                        else {
                            holder1.checkbox.setEnabled(true);
                            holder1.checkbox.setAlpha(1f);
                        }
                    }
                }

                // Enable swipe delete only for rows of type 6
                if (row.getType() == 6) {
                    holder1.swipeLayout.setSwipeEnabled(true);
                } else {
                    holder1.swipeLayout.setSwipeEnabled(false);
                }

                // The delete button shares the click listener, and this tag tells it which row to
                // delete.
                holder1.deleteButton.setTag(row);
                holder1.deleteButton.setOnClickListener(clickListener);

                // Disable swipe delete for automatic location mode
                if (PresenceManager2.getInstance().isLocationMode(PresenceManager2.LocationMode.AUTOMATIC_LOCATION)) {
                    // This runs after the type 6 check, so automatic mode turns swipe off even for
                    // deletable rows.
                    holder1.swipeLayout.setSwipeEnabled(false);
                }

                break;
            }
            case 4: {
                // Here the logic is reversed: this row looks active while automatic mode is on.
                // The switch shows the mode, and row.isEnabled alone decides whether it can be
                // toggled.
                boolean enabled = PresenceManager2.getInstance().getLocationMode() == PresenceManager2.LocationMode.AUTOMATIC_LOCATION;
                SwitchViewHolder holder1 = (SwitchViewHolder) holder;
                holder1.title.setText(row.getLabel() + " " + row.getNumberText());
                holder1.subtitle.setVisibility(View.GONE);
                holder1.timestamp.setVisibility(View.GONE);
                holder1.publishSwitch.setChecked(enabled);
                holder1.publishSwitch.setEnabled(row.isEnabled());
            
                applyTextColor(holder1.title, enabled, R.color.PrimaryContentText);
                
                applyTextColor(holder1.subtitle, enabled, R.color.TertiaryContentText);
                
                applyTextColor(holder1.timestamp, enabled, R.color.TertiaryContentText);
                
                applyTextColor(holder1.publishSwitch, enabled, R.color.TertiaryContentText);
                
                break;
            }
            case 9: {
                final PhotoViewHolder holder2 = (PhotoViewHolder) holder;
                holder2.getPhoto().setContentDescription(context.getString(R.string.ctd_userPhoto));
                UserProfileData userProfile = XsiSessionManager.getInstance().getUserProfile();
                // The avatar is loaded only when a profile is available. Otherwise the photo keeps
                // whatever image it already had.
                if (userProfile != null) {
                    avatarLoader.loadAvatarWithNames(userProfile.getImpId(), holder2.getPhoto(), userProfile.getFirstName(), userProfile.getLastName(), AvatarDrawableGenerator.Companion.getTypeUser(), null);
                }
                // In limited mode the photo gets no click listener, so tapping it does nothing.
                holder2.getPhoto().setOnClickListener(AppUtils.isLimitedMode() ? null : clickListener);
                break;
            }
            case 8: {
                MoodViewHolder holder2 = (MoodViewHolder) holder;
                // Remembers the most recently bound mood holder, which getMoodText reads from.
                moodViewHolder = holder2;
                holder2.title.setText(context.getString(R.string.mood_hint));
                holder2.title.setTextColor(DynamicBranding.getColor(context, R.color.accent_dimmed_color));

                holder2.editText.setHint(context.getString(R.string.mood_hint));

                // A null or empty label becomes an empty string, so length checks below never see
                // null.
                String moodText = TextUtils.isEmpty(row.getLabel()) ? "" : row.getLabel().toString();
                if (!TextUtils.isEmpty(moodText)) {
                    holder2.editText.setText(moodText);
                }

                holder2.editText.requestFocusFromTouch();
                if (!TextUtils.isEmpty(row.getLabel())) {
                    // The cursor position is capped at mood_max_length. For example, with a
                    // maximum of 100 and a 120 character mood, the cursor lands at 100; with 40
                    // characters, it lands at 40.
                    if (moodText.length() > context.getResources().getInteger(R.integer.mood_max_length)) {
                        holder2.editText.setSelection(context.getResources().getInteger(R.integer.mood_max_length));
                    }
                    else {
                        holder2.editText.setSelection(moodText.length());
                    }
                }
                break;
            }
        }
    }


    /**
     * Used for header, service header and separator rows, but only headers and service headers are
     * bound.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        LabelViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
        }
    }

    public class LocationItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView subtitle;
        private TextView status;
        private CheckBox checkbox;
        private SwipeLayout swipeLayout;
        private Button deleteButton;

        LocationItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subTitle);
            status = itemView.findViewById(R.id.status);
            checkbox = itemView.findViewById(R.id.checkbox);

            swipeLayout = itemView.findViewById(R.id.recyclerview_swipe);
            deleteButton = itemView.findViewById(R.id.swipeDelete);
            // The checkbox gets its tinted selector once here. The add row swaps in a different
            // drawable when it is bound.
            Drawable drawable = AppUtils.getWrappedTintedDrawable(R.drawable.checkbox_selector, R.color.AccentText);
            checkbox.setButtonDrawable(drawable);
        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView subtitle;
        private TextView timestamp;
        private SwitchCompat publishSwitch;

        SwitchViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subTitle);
            timestamp = itemView.findViewById(R.id.timestamp);
            // The timestamp is hidden at creation and hidden again on each bind.
            timestamp.setVisibility(View.GONE);
            publishSwitch = itemView.findViewById(R.id.publishLocationSwitch);
            // The checked listener is attached once here, so the listener also fires when a bind
            // calls setChecked.
            publishSwitch.setOnCheckedChangeListener(checkedListener);
            DynamicBranding.applySwitchTint(publishSwitch, DynamicBranding.getColor(itemView.getContext(), R.color.WidgetOn));
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;

        PhotoViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.photoId);
            TextView editField = itemView.findViewById(R.id.editPhotoField);
            // The edit label is lower-cased with the default locale.
            String editText = editField.getResources().getString(R.string.edit).toLowerCase();
            editField.setText(editText);
        }

        public ImageView getPhoto() {
            return photo;
        }
    }
    public class MoodViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private EditText editText;

        MoodViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            editText = itemView.findViewById(R.id.edittext_id);
        }

        EditText getEditText() {
            return editText;
        }
    }

    /**
     * Stays null until a mood row (type 8) has been bound.
     */
    private MoodViewHolder moodViewHolder;

    /**
     * Returns the live contents of the edit box, or null if no mood row has been bound yet.
     */
    public String getMoodText() {
        if (moodViewHolder != null) {
            return moodViewHolder.getEditText().getText().toString();
        }
        return null;
    }


    @Override
    public long getItemId(int position) {
        // Ids follow position, so a row's id changes whenever rows shift.
        return position;
    }
}
