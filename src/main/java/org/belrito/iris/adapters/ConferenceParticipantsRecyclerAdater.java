/*
 * Shows a conference's participants under a single header row in a RecyclerView. Position 0 is
 * always the header, and positions 1 to n map to participants.get(position - 1), so the adapter
 * reports size + 1 items, or none for an empty list. For each participant row it fills the name
 * and avatar, then looks up a presence entry by the participant's resolved id. Depending on that
 * entry, and on whether the participant is the signed-in user, it shows a role line, a location or
 * a status text. Both lists are held by reference.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.voicemanagercloud.app.android.R;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.util.AppUtils;

/**
 * Adapter for the conference participants list with a sticky header
 */
public class ConferenceParticipantsRecyclerAdater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Held by reference, and getItemCount reads its size directly, so callers that change it must
     * notify the adapter.
     */
    private List<Contact2> participants;
    private List<PresenceBean> presenceBeans;

    private AvatarDrawableGenerator imageLoader;

    public ConferenceParticipantsRecyclerAdater(Context context, List<Contact2> participants, List<PresenceBean> presenceBeans) {
        this.context = context;
        this.participants = participants;
        this.presenceBeans = presenceBeans;

        imageLoader = new AvatarDrawableGenerator(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 0 for position 0 only; every other type inflates a participant
        // row.
        if (viewType == 0) {  // View Header
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_sticky_header, parent, false);
            return new StickyHeaderHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.participants_list_item, parent, false);
            return new ConferenceParticipantsHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof StickyHeaderHolder) {
            StickyHeaderHolder generalHolder = (StickyHeaderHolder) holder;
            generalHolder.header.setText(R.string.participant);

        } else if (holder instanceof ConferenceParticipantsHolder) {
            ConferenceParticipantsHolder participantHolder = (ConferenceParticipantsHolder) holder;

            // Shifts by one for the header: position 1 reads participants.get(0), and position 3
            // reads get(2).
            Contact2 participant = participants.get(position - 1);

            participantHolder.fullName.setText(AppUtils.formatDbContactName(participant, false));
            String initials = AppUtils.getInitialsForNames(participant.getFirstname(), participant.getLastname());
            // The avatar is looked up by the resolved id, with the name initials, the default type
            // and a null last argument passed along.
            imageLoader.loadAvatarById(participant.getResolvedImpId(), participantHolder.profileImage,
                    initials, AvatarDrawableGenerator.Companion.getTypeDefault(), null);

            // The presence text is hidden when the presence component is absent or no entry
            // matches this participant's id; otherwise findPresence is called again below to get
            // the entry.
            if (!AppUtils.isPresenceComponentPresent() || findPresence(participant.getResolvedImpId()) == null) {
                participantHolder.presence.setVisibility(View.GONE);
            } else {
                PresenceBean presence = findPresence(participant.getResolvedImpId());
                String location = PresenceManager2.getInstance().formatLocation(presence);

                // The signed-in user, compared case-insensitively with the HTTP manager's
                // username, gets the room owner label instead of a location or status.
                if (participant.getResolvedImpId().equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
                    participantHolder.role.setText(context.getString(R.string.room_owner));
                    participantHolder.role.setVisibility(View.VISIBLE);
                    participantHolder.location.setVisibility(View.GONE);
                    participantHolder.mood.setVisibility(View.GONE);
                } else {
                    participantHolder.role.setVisibility(View.GONE);
                    // Location wins over status, so the status text shows only when the formatted
                    // location is empty.
                    if (!TextUtils.isEmpty(location)) {
                        participantHolder.location.setVisibility(View.VISIBLE);
                        participantHolder.location.setText(location);
                        participantHolder.mood.setVisibility(View.GONE);
                    } else {
                        participantHolder.location.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(presence.getStatus())) {
                            participantHolder.mood.setVisibility(View.VISIBLE);
                            // The status is parsed as HTML into plain text, then passed through
                            // TextFormatter before display.
                            participantHolder.mood.setText(TextFormatter.format(Html.fromHtml(presence.getStatus()).toString()));
                        } else {
                            participantHolder.mood.setVisibility(View.GONE);
                        }
                    }
                }
                participantHolder.presence.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // For 3 participants this returns 4, the header plus three rows; an empty list returns 0,
        // so no header is shown either.
        return participants.size() > 0 ? participants.size() + 1 : 0;
    }

    /**
     * A linear search that returns the first entry whose jid equals realId, ignoring case. It
     * returns null when the list is null or empty, the id is empty, or nothing matches.
     */
    private PresenceBean findPresence(String realId) {
        if (presenceBeans != null && presenceBeans.size() > 0 && !TextUtils.isEmpty(realId)) {
            for (PresenceBean bean : presenceBeans) {
                if (realId.equalsIgnoreCase(bean.getJid())) {
                    return bean;
                }
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header; this must stay in step with onCreateViewHolder
        // and the -1 offset in onBindViewHolder.
        if (position == 0)
            return 0;
        else
            return 1;
    }

    public class StickyHeaderHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.messages_header)
        TextView header;

        public StickyHeaderHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class ConferenceParticipantsHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.userPhoto)
        ImageView profileImage;
        @BindView(R.id.full_name)
        TextView fullName;
        @BindView(R.id.location)
        TextView location;
        @BindView(R.id.mood)
        TextView mood;
        @BindView(R.id.presence)
        TextView presence;
        @BindView(R.id.role)
        TextView role;

        public ConferenceParticipantsHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

}
