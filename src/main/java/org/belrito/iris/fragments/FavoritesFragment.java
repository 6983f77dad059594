package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.FavoriteListAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.db.Contact2;

/** The favorites screen: the favorite contacts with their presence; a row's swipe buttons call or chat. */
public class FavoritesFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "FavoritesFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTexts(getString(R.string.menu_favorites), null, null, null, null);
        List<Contact2> favorites = new ArrayList<>(((IrisApp) getAppContext()).getDatabase().getFavoriteContacts());
        RecyclerView list = view.findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider));
        list.setAdapter(new FavoriteListAdapter(getContext(), favorites,
                PresenceManager2.getInstance().requestPresence(favorites, null), this));
    }

    @Override
    public void onClick(View v) {
        Contact2 contact = (Contact2) v.getTag();
        if (v.getId() == R.id.swipeCall) {
            DialManager.getInstance().dialStoredContact(getActivity(), contact, 0);
        } else if (v.getId() == R.id.swipeChat) {
            ((HomeScreenActivity) getActivity()).startConversation(
                    Collections.singletonList(ContactsManager.getInstance().loadFavoriteContacts(contact)), "chat");
        }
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
