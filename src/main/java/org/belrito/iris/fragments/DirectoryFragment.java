package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.util.ItemClickSupport;

import com.belrito.android.xsilibrary.directory.DirectoryEntry;

/**
 * The directory screen: searches the enterprise directory and the phone's contacts as the user types; a result
 * opens the contact's profile, its star adds or removes the favorite (as AddToFavoriteFragment's list does).
 */
public class DirectoryFragment extends BaseFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener {
    public static final String TAG = "DirectoryFragment";
    protected DirectorySearchController controller;
    private String query = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTexts(getString(R.string.directory), null, null, null, null);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        controller = new DirectorySearchController(getContext(), list, 4);
        controller.setClickListener(this);
        controller.attachToFragment(this);
        ItemClickSupport.from(list).setOnItemClickListener(this);
        controller.startSearch(query, 7);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        DirectoryEntry entry = controller.getItem(position);
        Bundle args = new Bundle();
        if (entry != null && entry.isLocal()) {
            // a phone contact: its profile from the phone's contacts
            args.putSerializable("contactInfo", entry);
            ((HomeScreenActivity) getActivity()).openContactProfileAsync(args);
        } else if (entry != null) {
            args.putString("contactId", TextUtils.isEmpty(entry.getImpId()) ? entry.getId() : entry.getImpId());
            ((HomeScreenActivity) getActivity()).routeContactBundle(args);
        }
    }

    @Override
    public void onClick(View v) {
        DirectoryEntry entry = (DirectoryEntry) v.getTag();
        ContactsManager.getInstance().syncFavoritesAsync(entry, !ContactsManager.getInstance().isFavoriteContact(entry.getId()), null);
    }

    public void setSearchQuery(String query) {
        onQueryChanged(query);
    }

    public void onQueryChanged(String query) {
        this.query = query == null ? "" : query;
        if (controller != null) controller.startSearch(this.query, 7);
    }

    public void updateEmptyViews(boolean hasFocus) {
        View view = getView();
        if (view != null) view.findViewById(R.id.recycler_view).setVisibility(hasFocus || !query.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (controller != null) controller.release();
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment base, Toolbar.OnMenuItemClickListener listener) {
        base.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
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
