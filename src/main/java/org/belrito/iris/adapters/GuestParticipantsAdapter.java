/*
 * Shows a list of room guests, each MUCInfo row rendering an avatar, a name, and accept and reject
 * buttons. createGuestViewHolder inflates a row, and the holder attaches the shared click listener
 * to both buttons. bindGuest fills the row and tags each button with its MUCInfo, so the listener
 * can tell which guest was accepted or rejected. setClickListener has to run before rows are
 * created, because holders read the listener only in their constructor.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import java.util.List;

import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.util.AppUtils;

public class GuestParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Held by reference and read on every bind and count, so the caller's later edits show up once
	 * the adapter is notified.
	 */
	private List<MUCInfo> items;
	private final AvatarDrawableGenerator avatarLoader;
	private View.OnClickListener clickListener;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindGuest((GuestViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createGuestViewHolder(parent, viewType);
	}
	
	public GuestParticipantsAdapter(Context context, List<MUCInfo> items) {
		this.items = items;
		this.avatarLoader = new AvatarDrawableGenerator(context);
	}
	
	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public GuestViewHolder createGuestViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.guest_participants_list_item, parent, false);
		return new GuestViewHolder(v);
	}

	/**
	 * Resolves the shown name in two steps. It first combines the guest's own first and last
	 * names. Only when that result is empty and the info type is not 2 does it look up a contact
	 * by participant nick, which then supplies both the name and the avatar label.
	 */
	public void bindGuest(GuestViewHolder viewHolder, int position) {
		final MUCInfo item = items.get(position);
		String name = null;
		String displayName = null;
		Contact2 contact = null;

		// A null item binds nothing, so the row keeps whatever a previous bind put in its views.
		if (item != null) {
			name = AppUtils.combineNames(item.getFirstName(), item.getLastName());
			if (TextUtils.isEmpty(name) && item.getMucInfoType().intValue() != 2) {
				contact = ContactsManager.getInstance().findContactByImpId(item.getParticipantNick());
				if (contact != null) {
					name = contact.getDisplayName();
					displayName = AppUtils.getDbContactDisplayName(contact);
				}
			}

			// When no contact label was found, the initials of the MUCInfo names become the avatar
			// text instead.
			if (TextUtils.isEmpty(displayName)) {
				// Exception case: use default
				displayName = AppUtils.getInitialsForNames(item.getFirstName(), item.getLastName());
			}

			// The avatar id is null whenever no contact was found; displayName is the text handed
			// to the loader alongside it.
			avatarLoader.loadAvatarById(contact != null ? contact.getResolvedImpId() : null, viewHolder.photo, displayName, AvatarDrawableGenerator.Companion.getTypeDefault(), null);
			viewHolder.fullName.setText(name);

			// The shared listener receives the button view, and this tag is how it gets back to
			// the guest.
			viewHolder.acceptButton.setTag(item);
			viewHolder.rejectButton.setTag(item);
		}
	}

	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
	
	/**
	 * Each holder looks up its views and tints both button icons once, at creation, rather than on
	 * every bind.
	 */
	class GuestViewHolder extends RecyclerView.ViewHolder {
		private ImageView photo;
		private TextView fullName;
		private ImageView acceptButton;
		private ImageView rejectButton;

		GuestViewHolder(View itemView) {
			super(itemView);
			photo = itemView.findViewById(R.id.userPhoto);
			fullName = itemView.findViewById(R.id.full_name);
			acceptButton = itemView.findViewById(R.id.accept);
			rejectButton = itemView.findViewById(R.id.reject);
			acceptButton.setImageDrawable(AppUtils.getTintedDrawable(R.drawable.room_accept, R.color.SymbolicGreen));
			rejectButton.setImageDrawable(AppUtils.getTintedDrawable(R.drawable.room_decline, R.color.SymbolicRed));
			// The listener is read at construction time, so any listener set afterwards only
			// reaches rows created later.
			acceptButton.setOnClickListener(clickListener);
			rejectButton.setOnClickListener(clickListener);
		}
	}
}
