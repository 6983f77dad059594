/*
 * Feeds a RecyclerView with call log rows, turning each CallLog into either a placeholder row or a
 * swipeable row that shows name, number, call-type icon, hunt group line, time and avatar.
 * getItemViewType maps a record whose id is "-1000" to view type 2, and both onCreateViewHolder
 * and onBindViewHolder branch on that value, so placeholder rows get no data bound. Two pieces of
 * state are shared across rows: the SwipeLayout that most recently started opening, so opening one
 * row closes the previous one, and the selected record, which is highlighted only in tablet
 * landscape on the recent calls landing page. Delete taps go to the listener passed to the
 * constructor, with the row's CallLog as the button tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.util.StringUtils;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import com.voicemanagercloud.app.android.R;

import java.text.DateFormat;
import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.CallLogManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

/**
 * Call history adapter
 */
public class CallHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for resources, strings and branding colours; the constructor casts it to
     * HomeScreenActivity, so any other Context fails with a ClassCastException.
     */
    private Context context;
    /**
     * The caller's list is stored by reference, so later changes the caller makes to it show up
     * here once the adapter is notified.
     */
    private ArrayList<CallLog> records;
    private AvatarDrawableGenerator avatarView;
    /**
     * Minimum row height in pixels, computed once in the constructor; every holder created
     * afterwards reuses this cached value.
     */
    private int rowMinHeight;
    /**
     * True only when the host activity's landing page type is RECENT_CALLS; it is one of the three
     * conditions for the selection highlight.
     */
    private boolean recentCallsScreen;
    /**
     * Row that most recently started opening; onStartOpen compares it by reference to decide
     * whether another row must be closed first.
     */
    private SwipeLayout openSwipeLayout;
    private View.OnClickListener clickListener;
    /**
     * Matched by identity in isSelected, so an equal but distinct CallLog instance is not
     * highlighted.
     */
    private CallLog selectedRecord;

    /**
     * Constructor
     *
     * @param context       Context
     * @param data          CallLog records
     * @param clickListener View.OnClickListener
     */
    public CallHistoryAdapter(Context context, ArrayList<CallLog> data, View.OnClickListener clickListener) {
        super();
        this.context = context;
        this.records = data;
        this.clickListener = clickListener;
        this.avatarView = new AvatarDrawableGenerator(context);
        this.recentCallsScreen = ((HomeScreenActivity) context).getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS;
        // Must run after context is assigned, because computeItemHeight reads dimensions through
        // it.
        rowMinHeight = computeItemHeight();
    }

    /**
     * Builds a holder for the type from getItemViewType: type 2 gets the inert empty layout, any
     * other type gets a call row with the cached minimum height and a swipe listener.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Check if it's an empty item
        if (viewType == 2) {

            // Inflate empty item layout
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_history_empty_item, parent, false);
            // Placeholder row is excluded from accessibility so screen readers skip it.
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return new EmptyViewHolder(view);
        } else {
            // Inflate call history item layout
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_list_item, parent, false);
            CallViewHolder holder = new CallViewHolder(view);

            // Set minimum height of the row
            holder.getRoot().setMinimumHeight(rowMinHeight);
            // Attached once per holder when it is created, not on each bind; only onStartOpen does
            // any work, the other callbacks are empty.
            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onUpdate(SwipeLayout swipeLayout, int offsetX, int offsetY) {

                }

                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {
                    // Close the previously opened row before remembering this one
                    if (openSwipeLayout != null && openSwipeLayout != swipeLayout) {
                        openSwipeLayout.close(true);
                    }
                    // Remembered so that the next row to start opening can close this one; the
                    // field is not cleared when a row closes.
                    openSwipeLayout = swipeLayout;
                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float velocityX, float velocityY) {

                }

                @Override
                public void onOpen(SwipeLayout swipeLayout) {

                }

                @Override
                public void onStartClose(SwipeLayout swipeLayout) {

                }

                @Override
                public void onClose(SwipeLayout swipeLayout) {

                }
            });
            return holder;
        }
    }

    /**
     * Reference comparison against the record set through setSelectedRecord.
     */
    private boolean isSelected(CallLog record) {
        return record == selectedRecord;
    }


    /**
     * Fills a call row from the record at the position; since holders are recycled, every view
     * whose state varies is set on each path, both shown and hidden.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Check for empty view type
        if (getItemViewType(position) == 2) {
            // Placeholder rows have nothing to bind.
            return;
        }

        // Positions of type 1 were created as CallViewHolder in onCreateViewHolder, which this
        // cast relies on.
        CallViewHolder callViewHolder = (CallViewHolder) holder;
        // Get record data
        CallLog record = records.get(position);

        // Enable swipe functionality
        SwipeLayout swipeLayout = callViewHolder.swipeLayout;
        swipeLayout.setSwipeEnabled(true);

        // Assign delete click listener and tag the record
        Button deleteButton = callViewHolder.deleteButton;
        deleteButton.setOnClickListener(this.clickListener);
        // The tag lets the one shared listener tell which record the tapped delete button belongs
        // to.
        deleteButton.setTag(record);

        // The background is reset to transparent in the else branch so a recycled row that was
        // highlighted does not keep the colour.
        if (isSelected(record) && AppUtils.isTabletLandscape() && recentCallsScreen) { // Tablet Mode
            callViewHolder.getRoot().setBackgroundColor(DynamicBranding.getSelectedCellFill(context));
        } else {
            callViewHolder.getRoot().setBackgroundColor(Color.TRANSPARENT);
        }

        callViewHolder.getCallTypeIcon().setVisibility(View.GONE);
        // Set name label color and call type icon
        if (record.isOutgoingCall()) {
            callViewHolder.getNameView().setTextColor(DynamicBranding.getColor(callViewHolder.getNameView().getContext(), R.color.AccentMissedCalls));
            callViewHolder.getCallTypeIcon().setVisibility(View.VISIBLE);
            callViewHolder.getCallTypeIcon().setImageResource(R.drawable.missed_call);
        } else {
            callViewHolder.getNameView().setTextColor(DynamicBranding.getColor(callViewHolder.getNameView().getContext(), R.color.PrimaryContentText));
            if (record.isForwardedCall()) {
                callViewHolder.getCallTypeIcon().setVisibility(View.VISIBLE);
                callViewHolder.getCallTypeIcon().setImageResource(R.drawable.outgoing_call);
                AppUtils.tintImage(callViewHolder.getCallTypeIcon(), R.color.SecondaryContentText);
            } else {
                callViewHolder.getCallTypeIcon().setVisibility(View.VISIBLE);
                callViewHolder.getCallTypeIcon().setImageResource(R.drawable.incoming_call);
                AppUtils.tintImage(callViewHolder.getCallTypeIcon(), R.color.SecondaryContentText);
            }
        }

        // getDisplayName looks up the contact info too; it is fetched again here because the
        // avatar code needs its id and plain name.
        String displayName = getDisplayName(record);
        CallLogManager.ContactInfo info = CallLogManager.getInstance().getContactInfo(record);
        String name = null, identifier = null;
        if (info != null) {
            identifier = info.getId();
            name = info.getName();
        }
        // The name view falls back to this raw number before the placeholder words are filtered,
        // so a record whose number is "Anonymous" and whose name is empty shows "Anonymous" as the
        // name while the number line is blank.
        String callNumber = record.getDisplayNumber();
        // Set caller display name
        if (!TextUtils.isEmpty(displayName))
            callViewHolder.getNameView().setText(displayName);
        else // If display name is empty, then show number
            callViewHolder.getNameView().setText(callNumber);

        // If empty or [Unavailable,Anonymous,Unknown,Private] are the numbers, then omit it
        if (TextUtils.isEmpty(callNumber) || "Unavailable".equalsIgnoreCase(callNumber) || "Anonymous".equalsIgnoreCase(callNumber) || "Unknown".equalsIgnoreCase(callNumber) || "Private".equalsIgnoreCase(callNumber))
            callNumber = "";

        // Set callNumber to number view
        callViewHolder.getNumberView().setText(callNumber);

        // If redirect call
        if (record.isHuntGroupRedirect() && !TextUtils.isEmpty(record.getRedirectingName())) {
            // Hunt group line appears only if the record is a hunt group redirect and the
            // redirecting name is non-empty; a redirect with an empty name hides both views.
            callViewHolder.getHuntGroupName().setText(record.getRedirectingName());
            callViewHolder.getHuntGroupIcon().setImageResource(R.drawable.huntgroup_arrow);
            callViewHolder.getHuntGroupIcon().setVisibility(View.VISIBLE);
            callViewHolder.getHuntGroupName().setVisibility(View.VISIBLE);
        } else {
            callViewHolder.getHuntGroupIcon().setVisibility(View.GONE);
            callViewHolder.getHuntGroupName().setVisibility(View.GONE);
        }

        callViewHolder.getDateTimeView().setVisibility(record.isEnhanced() ? View.VISIBLE : View.GONE);

        //Set time and date labels
        if (record.isEnhanced()) {
            // Enhanced records use one combined line: for formatted time T and a non-blank
            // duration D the text is "T · D", and with a blank duration it is just T.
            String displayTime = AppUtils.formatDateTime(record.getTime()).toString();
            String duration = record.getCallDuration();
            if (!StringUtils.isBlank(duration))
                displayTime = displayTime + " \u00b7 " + duration;
            callViewHolder.getDateTimeView().setVisibility(View.VISIBLE);
            callViewHolder.getLastCallDateView().setVisibility(View.GONE);
            callViewHolder.getLastCallTimeView().setVisibility(View.GONE);
            callViewHolder.getDateTimeView().setText(displayTime);
        } else {
            // Other records show the date and a locale short time in two separate views.
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(record.getTime());
            String dateTime = AppUtils.formatCallDetailDate(record.getTime());
            callViewHolder.getDateTimeView().setVisibility(View.GONE);
            callViewHolder.getLastCallDateView().setVisibility(View.VISIBLE);
            callViewHolder.getLastCallTimeView().setVisibility(View.VISIBLE);
            callViewHolder.getLastCallDateView().setText(dateTime);
            callViewHolder.getLastCallTimeView().setText(time);
        }

        // Becomes true only when a cached presence avatar was applied. Before that, the name used
        // for initials is replaced by AppUtils.getNameForNumber on the already filtered number
        // when the display name equals the localised unavailable string or the contact name is
        // empty.
        boolean loaded = false;

        // Check and display initials
        if (context.getString(R.string.unavailable).equalsIgnoreCase(displayName) || TextUtils.isEmpty(name))
            name = AppUtils.getNameForNumber(callNumber);

        // The same identifier is passed as both arguments of the lookup; the presence avatar is
        // used only if a subscriber with a non-empty impid is found and a bitmap is already
        // cached, and a cache miss falls through to the generated avatar.
        if (AppUtils.isPresenceEnabled()) {
            SubscriberDetails subscriber = AppUtils.findContactByIdentifier(identifier, identifier);
            if (subscriber != null && !TextUtils.isEmpty(subscriber.getImpid())) {
                Bitmap bmap = ScfModuleManager.getInstance().getCachedAvatar(subscriber.getImpid());
                if (bmap != null) {
                    loaded = true;
                    ScfModuleManager.getInstance().loadAvatarInto(callViewHolder.photoView, identifier,
                            bmap, subscriber.getImpid(), subscriber.getStatus(), false);
                }
            }
        }

        if (!loaded) {
            // Fallback avatar built from the identifier and name with the default type.
            avatarView.loadAvatarByName(identifier, callViewHolder.getPhotoView(),
                    name,
                    AvatarDrawableGenerator.Companion.getTypeDefault(), null);
        }
    }

    // Return the number of records
    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return records != null ? records.size() : 0;
    }

    /**
     * No bounds check: an out-of-range position throws from ArrayList.get, and getItemViewType
     * calls this for every position.
     */
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the position, so a record's id changes when rows above it are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A record whose id is "-1000", compared without regard to case, marks the placeholder
        // row.
        CallLog item = (CallLog) getItem(position);
        if ("-1000".equalsIgnoreCase(item.getId())) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Only stores the reference; the highlight changes on screen the next time the affected rows
     * are bound.
     */
    public void setSelectedRecord(CallLog record) {
        this.selectedRecord = record;
    }

    /**
     * Takes the contact's display name first, then the record's own name; if that is empty or one
     * of Unavailable, Unknown, Anonymous or Private, the display number is used, and the result
     * goes through AppUtils.getCallerDisplayName. For example a record named "Private" with no
     * contact info is labelled by its number.
     */
    public String getDisplayName(CallLog record) {
        // Get calling person's contact details
        CallLogManager.ContactInfo info = CallLogManager.getInstance().getContactInfo(record);
        String displayName = null;

        // Get name from the contact info
        if (info != null)
            displayName = info.getDisplayName();

        if (TextUtils.isEmpty(displayName))
            displayName = record.getDisplayName();

        // If record's name is empty or [Unavailable, Unknown, Anonymous, Private] call number will be used as label
        if (TextUtils.isEmpty(displayName) || "Unavailable".equalsIgnoreCase(displayName) || "Unknown".equalsIgnoreCase(displayName) || "Anonymous".equalsIgnoreCase(displayName) || "Private".equalsIgnoreCase(displayName)) {
            displayName = record.getDisplayNumber();
        }

        return AppUtils.getCallerDisplayName(displayName);
    }

    /**
     * Picks the advanced or basic row height dimension; the float pixel value is truncated by the
     * int cast.
     */
    public int computeItemHeight() {
        if (AppUtils.isAdvancedCallLayout())
            return (int) context.getResources().getDimension(R.dimen.advc_call_history_item_height);
        else
            return (int) context.getResources().getDimension(R.dimen.basic_call_history_item_height);
    }

    /**
     * Looks up every row view once, so binding reuses these references instead of searching the
     * layout again.
     */
    class CallViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout root;
        private TextView nameView, numberView, lastCallDateView, dateTimeView, lastCallTimeView, huntGroupName;
        private ImageView photoView, callTypeIcon, huntGroupIcon;
        private SwipeLayout swipeLayout;
        private Button deleteButton;

        CallViewHolder(@NonNull View itemView) {
            super(itemView);
            root = (LinearLayout) itemView.findViewById(R.id.root);
            nameView = (TextView) itemView.findViewById(R.id.full_name);
            photoView = (ImageView) itemView.findViewById(R.id.userPhoto);
            callTypeIcon = (ImageView) itemView.findViewById(R.id.callTypeIcon);
            numberView = (TextView) itemView.findViewById(R.id.number);
            huntGroupIcon = (ImageView) itemView.findViewById(R.id.hunt_group_icon);
            huntGroupName = (TextView) itemView.findViewById(R.id.hunt_group_name);
            lastCallDateView = (TextView) itemView.findViewById(R.id.lastCallDate);
            dateTimeView = (TextView) itemView.findViewById(R.id.date_time_view);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            lastCallTimeView = (TextView) itemView.findViewById(R.id.lastCallTime);

            // The delete button's branded red background is set once here, because
            // onBindViewHolder never changes it.
            deleteButton.setBackgroundColor(DynamicBranding.getColor(context, R.color.SymbolicRed));
        }

        ImageView getCallTypeIcon() {
            return callTypeIcon;
        }

        public ImageView getPhotoView() {
            return photoView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getNumberView() {
            return numberView;
        }

        TextView getLastCallDateView() {
            return lastCallDateView;
        }

        public LinearLayout getRoot() {
            return root;
        }

        TextView getDateTimeView() {
            return dateTimeView;
        }

        TextView getHuntGroupName() {
            return huntGroupName;
        }

        ImageView getHuntGroupIcon() {
            return huntGroupIcon;
        }

        TextView getLastCallTimeView() {
            return lastCallTimeView;
        }
    }

    /**
     * Empty View holder
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the placeholder layout; it has no views to look up and is never bound.
         */
        EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
