/*
 * Shows the members of a chat room in a RecyclerView list, optionally preceded by a single header
 * row. Whenever hasHeader is set, every position is shifted by one: in getItemViewType,
 * getItemCount, onBindViewHolder, getParticipant and removeParticipant. Binding a participant row
 * first matches a presence entry by nickname and uses it to choose among the role, location, mood
 * and presence views. It then sets the name and avatar, preferring ScfModuleManager contact data
 * when presence is enabled and falling back to local contacts and generated initials. The
 * currentNickname field is overwritten on every row bind and read later by bindParticipantName, so
 * it only describes the row currently being bound.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.cisco.uc.Contact;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

import java.util.List;

public class ParticipantListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; only
     * position 0 can be HEADER.
     */
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    private List<MUCParticipant> participants;
    private List<PresenceBean> presences;
    private AvatarDrawableGenerator avatarLoader;
    private Context context;
    private boolean hasHeader;
    /**
     * Set at the start of each participant bind and reused by findPresence, the owner check,
     * bindParticipantName and the fallback avatar, so it is valid only during that bind.
     */
    private String currentNickname;
    /**
     * Compared case-insensitively with the chat id of the first participant row to decide whether
     * that row shows the owner role.
     */
    private String ownerJid;

    /**
     * The participant and presence lists are kept as the caller's own list objects, so
     * removeParticipant changes the caller's participant list as well.
     */
    public ParticipantListAdapter(Context context, List<MUCParticipant> participants, List<PresenceBean> presenceList, String ownerJid, boolean hasHeader) {
        this.context = context;
        this.participants = participants;
        this.presences = presenceList;
        avatarLoader = new AvatarDrawableGenerator(context);
        this.ownerJid = ownerJid;
        this.hasHeader = hasHeader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == HEADER) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.contact_list_sticky_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.participants_list_item, parent, false);
            return new ParticipantViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.headerText.setText(R.string.participant);

        } else if (holder instanceof ParticipantViewHolder) {
            ParticipantViewHolder itemHolder = (ParticipantViewHolder) holder;

            // Maps the adapter position to a list index: with a header, position 3 reads
            // participants.get(2).
            MUCParticipant partisipant = participants.get(hasHeader ? (position - 1) : position);
            currentNickname = partisipant.getNickname();

            // Guests get no location, mood or presence display at all; only their name and avatar
            // are bound below.
            if (partisipant.isGuest()) {
                itemHolder.location.setVisibility(View.GONE);
                itemHolder.mood.setVisibility(View.GONE);
                itemHolder.presence.setVisibility(View.GONE);
            } else {
                // Presence details are shown only when the presence component exists, the nickname
                // is non-empty and a presence entry matches it; otherwise the else branch below
                // shows an offline or hidden state.
                if (AppUtils.isPresenceComponentPresent() && !TextUtils.isEmpty(currentNickname) && findPresence(currentNickname) != null) {

                    PresenceBean pres = findPresence(currentNickname);

                    String location = PresenceManager2.getInstance().formatLocation(pres);
                    boolean owner = false;

                    // Only the first participant row is checked for ownership: position 1 with a
                    // header, position 0 without one.
                    if (position == (hasHeader ? 1 : 0)) {
                        String ownerChatId = RoomManager.getInstance().getChatId(null, currentNickname);
                        owner = ownerJid.equalsIgnoreCase(ownerChatId);
                    }
                    if (owner) {
                        itemHolder.role.setText(context.getString(R.string.room_owner));
                        itemHolder.role.setVisibility(View.VISIBLE);

                        itemHolder.location.setVisibility(View.GONE);
                        itemHolder.mood.setVisibility(View.GONE);
                    } else {

                        itemHolder.role.setVisibility(View.GONE);

                        // Location takes priority over mood, so a row never shows both of them
                        // through this branch.
                        if (!TextUtils.isEmpty(location)) {
                            itemHolder.location.setVisibility(View.VISIBLE);
                            itemHolder.location.setText(location);
                            itemHolder.mood.setVisibility(View.GONE);
                        } else {
                            itemHolder.location.setVisibility(View.GONE);
                            if (!TextUtils.isEmpty(pres.getStatus())) {
                                itemHolder.mood.setVisibility(View.VISIBLE);
                                // The status text is treated as HTML, reduced to plain text, and
                                // then passed through TextFormatter.
                                itemHolder.mood.setText(TextFormatter.format(Html.fromHtml(pres.getStatus()).toString()));
                            } else {
                                itemHolder.mood.setVisibility(View.GONE);
                            }
                        }
                    }

                    // When presence is visible, non-owner rows reuse the location view to show the
                    // status and hide the presence and mood views, while owner rows keep their
                    // role line.
                    if (PresenceManager2.getInstance().isPresenceVisible(pres)) {
                        if (!owner) {
                            itemHolder.presence.setVisibility(View.GONE);
                            itemHolder.mood.setVisibility(View.GONE);
                            itemHolder.location.setVisibility(View.VISIBLE);
                            PresenceManager2.getInstance().showStatus(itemHolder.location, pres, true);
                        }
                    } else {
                        PresenceManager2.getInstance().setStatusVisibility(itemHolder.presence, pres);
                        PresenceManager2.getInstance().showStatus(itemHolder.presence, pres, false);
                    }
                } else {
                    if (AppUtils.isPresenceComponentPresent()) {
                        // A participant with no matching presence entry is shown with a synthetic
                        // offline presence, provided the component exists.
                        PresenceBean pres = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
                        PresenceManager2.getInstance().showStatus(itemHolder.presence, pres, false);
                        PresenceManager2.getInstance().setStatusVisibility(itemHolder.presence, pres);
                    } else {
                        itemHolder.presence.setVisibility(View.GONE);
                    }

                    itemHolder.location.setVisibility(View.GONE);
                    itemHolder.mood.setVisibility(View.GONE);
                }
            }

            // With presence enabled, an external contact's name is suffixed with its email domain;
            // otherwise the name comes from bindParticipantName.
            if (AppUtils.isPresenceEnabled()) {
                Contact contact = ScfModuleManager.getInstance().getContact(partisipant.getPhoneId());

                if (contact != null) {
                    if (contact.getIsExternal()) {
                        String fullName = partisipant.getFirstName();
                        // The domain part is taken from the '@' onward, so first name Ana with a
                        // domain "@host" yields "Ana (@host)".
                        String externalPresent = fullName + " (" + contact.getEmail().substring(contact.getEmail().indexOf("@")) + ")";
                        Spannable spanText = new SpannableString(externalPresent);
                        // The orange span starts at fullName.length(), so the whole suffix "
                        // (@host)", including its leading space, is colored while the name is not.
                        spanText.setSpan(new ForegroundColorSpan(DynamicBranding.getColor(context, R.color.SymbolicOrange)), fullName.length(), externalPresent.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((ParticipantViewHolder) holder).fullName.setText(spanText);
                    } else {
                        ((ParticipantViewHolder) holder).fullName.setText(partisipant.getFirstName());
                    }
                } else {
                    bindParticipantName(partisipant, ((ParticipantViewHolder) holder).fullName);
                }
            } else {
                bindParticipantName(partisipant, ((ParticipantViewHolder) holder).fullName);
            }

            // Initials come from the first and last names, and fall back to the nickname when both
            // yield nothing.
            String avatarName = AppUtils.getInitialsForNames(partisipant.getFirstName(), partisipant.getLastName());
            if (TextUtils.isEmpty(avatarName)) {
                avatarName = AppUtils.getInitialsForNames(partisipant.getNickname(), null);
            }

            Bitmap photo = null;
            // A contact bitmap is requested only when presence is enabled; otherwise photo stays
            // null and a generated avatar is used.
            if (AppUtils.isPresenceEnabled()) {
                photo = ScfModuleManager.getInstance().getAvatarBitmap(partisipant.getPhoneId());
            }

            if (photo != null) {
                String email = null;
                Contact contact = ScfModuleManager.getInstance().getContact(partisipant.getPhoneId());
                if (contact != null) {
                    email = contact.getEmail();
                }

                // The contact email is passed along when the contact lookup succeeds, and null
                // otherwise.
                ScfModuleManager.getInstance().loadAvatarInto(((ParticipantViewHolder) holder).photo, partisipant.getFirstName(), photo, partisipant.getPhoneId(), email, false);
            } else {
                // Generated avatar keyed by the row's nickname, with the initials computed above
                // as its label.
                avatarLoader.loadAvatarById(currentNickname, ((ParticipantViewHolder) holder).photo, avatarName, AvatarDrawableGenerator.Companion.getTypeDefault(), null);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns HEADER only for position 0, and only when the adapter was built with hasHeader.
        return (position == 0 && hasHeader) ? HEADER : ITEM;
    }

    @Override
    public int getItemCount() {
        if (participants != null) {
            // Adds one slot for the header; a null participant list yields an empty adapter with
            // no header shown.
            return hasHeader ? (participants.size() + 1) : participants.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position, so the id of a row changes whenever rows above it
        // are removed.
        return position;
    }

    /**
     * Returns null for the header position or a null list; a position past the end still reaches
     * participants.get and is not bounds-checked here.
     */
    public MUCParticipant getParticipant(int position) {
        int pos = hasHeader ? (position - 1) : position;
        return (participants != null && pos >= 0) ? participants.get(pos) : null;
    }

    /**
     * Returns the first presence whose JID equals the nickname ignoring case, or null when there
     * is no match or the list is null or empty.
     */
    private PresenceBean findPresence(String nickname) {
        PresenceBean toRet = null;
        if (presences != null && presences.size() > 0) {
            for (PresenceBean presence : presences) {
                if (nickname.equalsIgnoreCase(presence.getJid())) {
                    toRet = presence;
                    break;
                }
            }
        }
        return toRet;
    }

    /**
     * Removes the first participant whose phone id equals phoneId and notifies the shifted adapter
     * position, for example list index 0 becomes row 1 with a header. Returns null when nothing
     * matches; phoneId must not be null.
     */
    public MUCParticipant removeParticipant(String phoneId) {
        for (int i = 0; i < participants.size(); i++) {
            MUCParticipant participant = participants.get(i);
            if (phoneId.equals(participant.getPhoneId())) {
                participants.remove(participant);
                notifyItemRemoved(hasHeader ? (i + 1) : i);
                return participant;
            }
        }
        return null;
    }

    /**
     * Replaces the list wholesale and redraws every row, including the header.
     */
    public void setParticipants(List<MUCParticipant> participants) {
        this.participants = participants;
        notifyDataSetChanged();
    }

    /**
     * Non-guest participants found among local contacts by nickname get the stored contact name;
     * all others get a name built from their first and last names, with currentNickname as a
     * fallback.
     */
    private void bindParticipantName(MUCParticipant participant, TextView fullName) {
        Contact2 contact = ContactsManager.getInstance().findContactByImpId(participant.getNickname());
        if (contact != null && !participant.isGuest()) {
            fullName.setText(AppUtils.formatDbContactName(contact, false));
        } else {
            String name = AppUtils.formatFullName(null, participant.getFirstName(), participant.getLastName(), currentNickname, false);
            fullName.setText(name);
        }
    }

    /**
     * Caches the row's child views once per inflated item so binding avoids repeated lookups.
     */
    public class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private TextView fullName;
        private TextView location;
        private TextView mood;
        private TextView presence;
        private TextView role;

        ParticipantViewHolder(View v) {
            super(v);
            photo = v.findViewById(R.id.userPhoto);
            fullName = v.findViewById(R.id.full_name);
            location = v.findViewById(R.id.location);
            mood = v.findViewById(R.id.mood);
            presence = v.findViewById(R.id.presence);
            role = v.findViewById(R.id.role);
        }
    }

    /**
     * Holds the header title view, which onBindViewHolder fills with the fixed participant label.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        HeaderViewHolder(View v) {
            super(v);
            headerText = v.findViewById(R.id.messages_header);
        }
    }
}
