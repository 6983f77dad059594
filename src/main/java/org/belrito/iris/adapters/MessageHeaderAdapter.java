/*
 * Supplies sticky section headers for a message list, reading the same MessageBean list that the
 * main list shows. getHeaderId groups rows by message view type, so one header covers each run of
 * equal types. bindHeader picks the header text from the row's type. It hides the header when this
 * user's room is not available, when the room list is empty, or when the list holds a single
 * message with one of two marker ids. setMessages has to be called whenever the list is replaced.
 */
package org.belrito.iris.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;
import com.voicemanagercloud.app.android.R;

import java.util.List;

import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DynamicBranding;

public class MessageHeaderAdapter implements StickyHeadersAdapter<RecyclerView.ViewHolder> {

	private List<MessageBean> messages;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHeader((HeaderViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		return createHeaderViewHolder(parent);
	}

	public MessageHeaderAdapter(List<MessageBean> items) {
		this.messages = items;
	}

	public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_list_header, parent, false);
		return new HeaderViewHolder(v);
	}

	/**
	 * The marker check only applies to a list of size zero or one. An empty list hides the header
	 * but still falls through to the room checks below.
	 */
	public void bindHeader(HeaderViewHolder viewHolder, int position) {
		if (messages != null && messages.size() <= 1) {

			if (messages.size() == 0) {
				viewHolder.headerContainer.setVisibility(View.GONE);
			} else {
				if (messages.get(0) != null) {

					if ("-100".equals(messages.get(0).getMsgId()) || "-200".equals(messages.get(0).getMsgId())) {
						viewHolder.headerContainer.setVisibility(View.GONE);
						return;
					}
				}

			}
		}
		List<String> roomList2 = MucManager.getInstance().getRoomList2();
		// The position check guards the get call that follows, since the sticky header library can
		// ask about positions past the end of the list.
		if (!RoomManager.getInstance().isMyRoomAvailable() || roomList2 == null || roomList2.size() <= 0 || messages.size() <= position) {
			viewHolder.headerContainer.setVisibility(View.GONE);
		} else {
			MessageBean message = messages.get(position);
			// Type 1 shows the messages title, type 2 the joined rooms title, and types 3 and 4
			// hide the header.
			if (message.getMessageViewType() == 1) {
				viewHolder.headerText.setText(R.string.messages);
				viewHolder.headerContainer.setVisibility(View.VISIBLE);
			} else if (message.getMessageViewType() == 2) {
				viewHolder.headerText.setText(R.string.joined_rooms);
				viewHolder.headerContainer.setVisibility(View.VISIBLE);
			} else if (message.getMessageViewType() == 3
									|| message.getMessageViewType() == 4) {
				viewHolder.headerText.setText("");
				viewHolder.headerContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public long getHeaderId(int position) {
		// For example, view types [1, 1, 2] give ids 1, 1, 2, which produces two headers. A null
		// list or an out-of-range position gives -1.
		return messages != null && position < messages.size() ? messages.get(position).getMessageViewType() : -1;
	}

	class HeaderViewHolder extends RecyclerView.ViewHolder {
		private TextView headerText;
		private RelativeLayout headerContainer;

		HeaderViewHolder(View itemView) {
			super(itemView);
			headerText = itemView.findViewById(R.id.messages_header);
			// Branded colours are applied once, when the holder is created.
			headerText.setTextColor(DynamicBranding.getColor(itemView.getContext(), R.color.HeadersText));
			headerText.setBackgroundColor(DynamicBranding.getColor(itemView.getContext(), R.color.HeadersBackground));
			headerContainer = itemView.findViewById(R.id.messages_header_id);
		}
	}

	public void setMessages(List<MessageBean> messages) {
		this.messages = messages;
	}
}
