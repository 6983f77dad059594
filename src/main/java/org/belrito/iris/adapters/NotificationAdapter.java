/*
 * Shows history entries as notification rows with a message, a time, and clear, more, retry and
 * view actions. Every action goes to one shared click listener, which gets the entry key from each
 * view's tag. Long messages are clamped to two lines with a more/less toggle. A row's line count
 * is measured once after layout and cached in the entry's state, where -1 means not yet measured.
 * Expanded rows are tracked by position in selectedPositions: toggleSelection changes it and
 * bindExpandToggle reads it.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.TimeUtils;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter {
  private Context context;
  private ArrayList<HistoryEntry> items;
  private LayoutInflater inflater;
  /**
   * Holds the adapter positions of expanded rows as boxed Integers. An entry keeps its expanded
   * look only while it stays at the same position.
   */
  private ArrayList<Integer> selectedPositions = new ArrayList<>();
  private View.OnClickListener clickListener;

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHolder((NotificationViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  public NotificationAdapter(Context context, ArrayList<HistoryEntry> items, View.OnClickListener clickListener) {
      this.context = context;
      this.items = items;
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.clickListener = clickListener;
  }

  class NotificationViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private ImageView imageIcon;
    private TextView notificationText;
    private TextView timeText;
    private TextView clearText;
    private TextView moreText;
    private TextView retryText;
    private TextView viewText;

    NotificationViewHolder(View view) {
      super(view);
      imageIcon = (ImageView) view.findViewById(R.id.notificationIcon);
      notificationText = (TextView) view.findViewById(R.id.notification);
      timeText = (TextView) view.findViewById(R.id.notificationTime);
      clearText = (TextView) view.findViewById(R.id.clear);
      clearText.getPaint().setUnderlineText(true);
      moreText = (TextView) view.findViewById(R.id.more);
      moreText.getPaint().setUnderlineText(true);
      retryText = (TextView) view.findViewById(R.id.retry);
      retryText.getPaint().setUnderlineText(true);
      viewText = (TextView) view.findViewById(R.id.view);
      viewText.getPaint().setUnderlineText(true);
      rootView = view.findViewById(R.id.notification_root);
    }

    TextView getTimeView() {
      return timeText;
    }

    public TextView getClearView() {
      return clearText;
    }

    public TextView getMoreView() {return moreText;}

    public TextView getRetryView() {return retryText;}

    ImageView getIconView() {
      return imageIcon;
    }

    public TextView getTextView() {return  notificationText;}

    public TextView getViewButton() { return  viewText ; }

    View getRootView() {return rootView;}
  }

  public NotificationViewHolder createHolder(ViewGroup parent, int viewType) {
    View view;
    view = inflater.inflate(R.layout.notifications_item, parent, false);
    return new NotificationViewHolder(view);
  }

  public void bindHolder(final NotificationViewHolder holder, int position) {
    HistoryEntry item = items.get(position);
    Drawable d = AppUtils.getWrappedTintedDrawable(R.drawable.view_more, R.color.HighlightBackground);
    holder.getMoreView().setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
    AppUtils.tintImage(holder.getIconView(), R.color.SymbolicRed);

    holder.getTextView().setText(item.getDetail());
    // Resets all four actions to their default visibility before the toggle and the key-specific
    // overrides run, because a recycled holder may still show the previous entry's buttons.
    holder.getMoreView().setVisibility(View.VISIBLE);
    holder.getClearView().setVisibility(View.VISIBLE);
    holder.getRetryView().setVisibility(View.VISIBLE);
    holder.getViewButton().setVisibility(View.GONE);
    // getLineCount only returns a real value after the text has been laid out. So for an
    // unmeasured entry (state -1), measurement is posted to run after the next layout pass, and a
    // known count is applied at once.
    if(item.getState() != -1) {
      bindExpandToggle(holder, position);
    } else {
      holder.getTextView().post(() -> this.measureAndBind(position, holder));
    }
    holder.getIconView().setTag(item.getKey());
    holder.getTimeView().setText(TimeUtils.formatTime(context, item.getTimestamp()));
    holder.getClearView().setOnClickListener(clickListener);
    holder.getClearView().setTag(item.getKey());
    holder.getMoreView().setTag(item.getKey());
    holder.getViewButton().setTag(item.getKey());
    holder.getMoreView().setOnClickListener(clickListener);
    holder.getRetryView().setOnClickListener(clickListener);
    holder.getViewButton().setOnClickListener(clickListener);
    // Retry is set back explicitly for every key other than 1008, since the holder may come from a
    // 1008 row that showed update.
    if(item.getKey() == 1008) {
        holder.getRetryView().setText(R.string.update);
    } else
        holder.getRetryView().setText(R.string.retry);
    holder.getRetryView().setTag(item.getKey());
    // Keys 1012, 1018 and 1019 override the defaults. 1012 leaves only the view button, 1018
    // leaves no action visible, and 1019 shows view and clear but hides more and retry.
    if(item.getKey() == 1012) {
      holder.getViewButton().setVisibility(View.VISIBLE);
      holder.getMoreView().setVisibility(View.GONE);
      holder.getClearView().setVisibility(View.GONE);
      holder.getRetryView().setVisibility(View.GONE);
    }
    if (item.getKey() == 1018) {
      holder.getClearView().setVisibility(View.GONE);
      holder.getRetryView().setVisibility(View.GONE);
      holder.getMoreView().setVisibility(View.GONE);
    }

      if(item.getKey() == 1019) {
          holder.getViewButton().setVisibility(View.VISIBLE);
          holder.getMoreView().setVisibility(View.GONE);
          holder.getRetryView().setVisibility(View.GONE);
      }
  }

  /**
   * Runs from the posted callback. The measured count is stored only while the state is still -1,
   * so later binds take the cached path and skip posting.
   */
  private void measureAndBind(int position, NotificationViewHolder holder) {
    HistoryEntry item = items.get(position);
    if(item.getState() == -1) {
      int count = holder.getTextView().getLineCount();
      item.setState(count);
    }
    bindExpandToggle(holder, position);
  }

  @Override
  public int getItemCount() {
    return items != null ? items.size() : 0;
  }

  @Override public long getItemId(int position) {
    return position;
  }

  /**
   * The toggle shows only for more than two lines. For example, with state 5 and a position not
   * selected, it shows more, clamps the text to 2 lines and uses the control background. Once
   * selected, it shows less, sets 5 lines and uses the notification background. A state of 1 or 2
   * hides the toggle and leaves the line setting alone.
   */
  private void bindExpandToggle(final NotificationViewHolder holder, int position) {
    HistoryEntry item = items.get(position);
    int displayedLines = item.getState();

    holder.getMoreView().setVisibility(View.GONE);
    if(displayedLines > 2) {
      holder.getMoreView().setVisibility(View.VISIBLE);
      if (selectedPositions.contains(position)) {

        Drawable d = AppUtils.getWrappedTintedDrawable(R.drawable.view_less, R.color.AccentText);
        holder.getMoreView().setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        holder.getMoreView().setText(R.string.less);
        holder.getTextView().setLines(item.getState());
        holder.getRootView().setBackgroundColor(DynamicBranding.getColor(context, R.color.NotificationBackground));
      } else {
        Drawable d = AppUtils.getWrappedTintedDrawable(R.drawable.view_more, R.color.AccentText);
        holder.getMoreView().setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        holder.getMoreView().setText(R.string.more);
        holder.getTextView().setLines(2);
        holder.getRootView().setBackgroundColor(DynamicBranding.getColor(context, R.color.ControlBackground));
      }

    }
  }

  /**
   * Changes the expanded set without refreshing any view; the new state appears on the next bind.
   * indexOf boxes the int and searches by value, while remove(index) uses the int overload and
   * removes by index. So toggling 7 in [3, 7] finds index 1 and leaves [3].
   */
  public void toggleSelection(int position) {
    if(selectedPositions == null)
      selectedPositions = new ArrayList<>();
    int index = selectedPositions.indexOf(position);
    if (index != -1) {
      selectedPositions.remove(index);
    } else {
      selectedPositions.add(position);
    }
  }

}
