package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.DirectorySearchController;

/** The directory screen: searches the enterprise directory and the phone's contacts as the user types. */
public class DirectoryFragment extends BaseFragment {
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
        controller.attachToFragment(this);
        controller.startSearch(query, 7);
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
