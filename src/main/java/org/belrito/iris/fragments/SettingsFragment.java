package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.PreferenceUtil;

/** The settings screen of the drawer: one row per settings screen, each opened by its HomeScreenActivity launcher. */
public class SettingsFragment extends BaseFragment {
    public static final String TAG = "SettingsFragment";

    private static final int[] LABELS = {R.string.call_settings, R.string.dialing_service, R.string.call_from,
            R.string.broadworks_anywhere, R.string.meeting, R.string.UC_One_Hub, R.string.update_password};
    private RecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTexts(getString(R.string.settings), null, null, null, null);
        list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_label, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.label)).setText(LABELS[position]);
                holder.itemView.setOnClickListener(v -> open(LABELS[holder.getAdapterPosition()]));
            }

            @Override
            public int getItemCount() {
                return LABELS.length;
            }
        });
        updateChatHeadsItem();
    }

    private void open(int label) {
        HomeScreenActivity home = (HomeScreenActivity) getActivity();
        if (home == null) return;
        FragmentManager manager = getParentFragmentManager();
        if (label == R.string.call_settings) home.launchCallSettings(manager);
        else if (label == R.string.dialing_service) home.launchDialingService(manager);
        else if (label == R.string.call_from) home.launchCallFromScreen(manager);
        else if (label == R.string.broadworks_anywhere) home.launchAnywhereScreen(manager);
        else if (label == R.string.meeting) home.launchMeetingScreen(manager);
        else if (label == R.string.UC_One_Hub) home.launchHubScreen(manager);
        else if (label == R.string.update_password) home.showUpdatePassword();
    }

    /** The password was changed or its policy came in: redraw the rows. */
    public void refreshPasswordItem() {
        if (list != null && list.getAdapter() != null) list.getAdapter().notifyDataSetChanged();
    }

    /** Called back when the user returns from the overlay-permission settings (request 1020): chat heads follow it. */
    public void updateChatHeadsItem() {
        if (getContext() != null) {
            PreferenceUtil.setGlobalBoolean("IS_HEADSUP", PermissionManager.hasOverlayPermission(getContext()));
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment base, Toolbar.OnMenuItemClickListener listener) {
        base.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean show, int iconResId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setSlidingState(show, listener, iconResId);
    }
}
