/*
 * Shows presence choices, where each bean's type selects either a status row or a plain label row.
 * Status rows show the presence text and icon. When the user's stored presence matches a row's
 * value and has an expiry time, that row also shows the remaining duration. The row click listener
 * is attached when holders are created, so setClickListener must be called before the list first
 * creates its rows.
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

import com.belrito.android.umslibrary.model.PresenceBean;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.http.HttpManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.TimeUtils;

import java.util.List;

public class PresenceAdapter extends RecyclerView.Adapter{
    private Context context;
    private List<PresenceBean> presenceBeans;
    private View.OnClickListener clickListener;

    public PresenceAdapter(Context context, List<PresenceBean> presenceBeans) {
        this.context = context;
        this.presenceBeans = presenceBeans;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The bean's type is used directly as the view type; 1 means a status row, and anything
        // else gets a label row.
        return presenceBeans.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPresenceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPresenceViewHolder((PresenceViewHolder)holder, position);
    }

    public PresenceViewHolder createPresenceViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1: {
                View itemView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.user_presence_list_item, parent, false);
                itemView.setBackgroundColor(DynamicBranding.getColor(context, R.color.ContentBackground));
                // The second argument tells the holder which views to look up, so it must match
                // the layout inflated just above.
                return new PresenceViewHolder(itemView, 1);
            }

            default: {
                View itemView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.presence_pref_item_with_label, parent, false);
                itemView.setBackgroundColor(DynamicBranding.getColor(context, R.color.ContentBackground));
                // Every type other than 1 is built as a type-2 label holder.
                return new PresenceViewHolder(itemView, 2);
            }
        }
    }

    public void bindPresenceViewHolder(PresenceViewHolder viewHolder, int position) {
        PresenceBean presenceBean = presenceBeans.get(position);
        // Binding switches on the bean's type, not on the holder's type; a bean whose type is
        // neither 1 nor 2 gets a label holder that is left unbound.
        switch (presenceBean.getType()) {
            case 1: {
                viewHolder.title.setTag(position);
                viewHolder.title.setText(AppUtils.getPresenceText(presenceBean.getShow()));
                viewHolder.presenceIcon.setImageDrawable(PresenceManager2.getStatusIcon(presenceBean));
                AppUtils.tintDrawable(R.drawable.automatic_12, R.color.SecondaryText);
                AppUtils.tintImage(viewHolder.check, R.color.PrimaryBackground);
                // Check mark and subtitle are hidden first because holders are reused; the
                // subtitle is shown again below only for the matching row.
                viewHolder.check.setVisibility(View.GONE);
                viewHolder.subtitle.setVisibility(View.GONE);

                PresenceBean presenceBeanFromStorage;

                // The stored presence is looked up by the current username when the message
                // gateway is valid, otherwise the local presence is used.
                if (AppUtils.isMessageGatewayValid()) {
                    presenceBeanFromStorage = PresenceManager2.getInstance().getPresenceByJid(HttpManager.getInstance().getUsername());
                } else {
                    presenceBeanFromStorage = PresenceManager2.getInstance().getPresence();
                }
                if (presenceBeanFromStorage != null) {
                    String statusFromPresenceInfo = PresenceManager2.getStatusText(presenceBeanFromStorage);
                    // Only the row whose value equals the stored status text, ignoring case, and
                    // whose stored presence has an expiry time shows the formatted duration.
                    if (!TextUtils.isEmpty(statusFromPresenceInfo) && statusFromPresenceInfo.equalsIgnoreCase(presenceBean.getShow())) {
                        if (!TextUtils.isEmpty(presenceBeanFromStorage.getExpTime())) {
                            viewHolder.subtitle.setVisibility(View.VISIBLE);
                            viewHolder.subtitle.setText(TimeUtils.formatDuration(context, presenceBeanFromStorage.getExpTime()));
                        }
                    }
                }
                break;
            }

            case 2: {
                viewHolder.label.setText(presenceBean.getShow());
                break;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return presenceBeans.size();
    }

    class PresenceViewHolder extends RecyclerView.ViewHolder {
        private TextView title, subtitle;
        private ImageView check, presenceIcon;
        private TextView label;


        /**
         * Looks up only the views for the given type, so the fields belonging to the other type
         * stay null. Type 1 rows also take the click listener as it stands at construction time.
         */
        PresenceViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 1: {
                    title = (TextView) itemView.findViewById(butterknife.R.id.title);
                    subtitle = (TextView) itemView.findViewById(R.id.subtitle);
                    check = (ImageView) itemView.findViewById(R.id.check);
                    presenceIcon = (ImageView) itemView.findViewById(R.id.presence_icon);
                    itemView.setOnClickListener(clickListener);
                    break;
                }
                //Note: Pref Type
                case 2: {
                    label = (TextView) itemView.findViewById(R.id.label);
                    label.setTextColor(DynamicBranding.getColor(AppUtils.getAppContext(), R.color.SecondaryContentText));
                    break;
                }
            }
        }
    }
}
