/*
 * Lists the support links that come with the configuration from HttpManager and opens the one the
 * user taps. loadLinks fills the list when the view is created and again on each configuration
 * change. A tap hands the link to HomeScreenActivity, which either shows it in a web link fragment
 * or passes it to fetchContactDetails, depending on the link's target.
 */
package org.belrito.iris.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.LinkBean;
import com.voicemanagercloud.app.android.R;

import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.LinkAdapter;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.ItemClickSupport;

public class SupportLinksFragment extends BaseFragment implements ItemClickSupport.OnItemClickListener {
	public static final String TAG = "bg";
	private View rootView;
	private LinkAdapter linkAdapter;
	private DividerItemDecoration dividerDecoration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu (!getResources().getBoolean(R.bool.isTablet));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.common_expandable_listview, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initView(view);

		//to load the links into the weblink list
		loadLinks();

		onViewReady();

		onDataReady();
	}

	public void onDataReady() {
	}

	public void onViewReady() {
	}

	public void initView(View root) {
		getToolbar2();

		setToolbarTexts(getString(R.string.support_links), null, null, null, null);

	}



	public void loadLinks() {
		LinkBean linkBean = HttpManager.getInstance().getConfigDetails().getLinkBean();

		// With no link bean, or with a null or empty list below, neither adapter nor click
		// listener is set, so the list stays empty.
		if (linkBean == null) {
			return;
		}

		List<LinkBean.Link> linkList = linkBean.getLinks();
		if(linkList != null && linkList.size() > 0) {

			// The same decoration instance is kept across calls; removing it before adding it
			// stops a reload from onConfigurationChanged from adding a second divider.
			if (dividerDecoration == null) {
				dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider);
			}

			// A new adapter is made on each load and replaces the previous one on the weblink_list
			// view.
			linkAdapter = new LinkAdapter(linkList);
			linkAdapter.setHasStableIds(true);

			RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.weblink_list);
			recyclerView.setLayoutManager(new LinearLayoutManager(getAppContext()));
			recyclerView.removeItemDecoration(dividerDecoration);
			recyclerView.addItemDecoration(dividerDecoration);
			recyclerView.setAdapter(linkAdapter);

			ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
		}
	}

	@Override
	protected void configureToolbar(Toolbar toolbar, BaseDialogFragment base, Toolbar.OnMenuItemClickListener listener) {
		base.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);

		onPrepareOptionsMenu (toolbar.getMenu());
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reads the link data again and rebuilds the list after the configuration change.
		loadLinks();
	}

	/**
	 * This function is invoked when an item inside the recycler view is clicked
	 *
	 * @param recyclerView the recyclerview
	 * @param position     the position of the item inside the adapter
	 * @param v            the view clicked
	 */
	@Override
	public void onItemClick(RecyclerView recyclerView, int position, View v) {
		// Links without a URL are ignored. A target of main or csw, in any case, opens the link
		// inside the app through showWebLinkFragment; any other target, including none, goes to
		// fetchContactDetails.
		LinkBean.Link link = (LinkBean.Link) linkAdapter.getItem(position);

		if(link != null && link.getUrl() != null) {
			if(link.getTarget() != null &&
					(link.getTarget().equalsIgnoreCase("main")
							|| link.getTarget().equalsIgnoreCase("csw"))) {
				((HomeScreenActivity)getActivity()).showWebLinkFragment(link);
			} else {
				((HomeScreenActivity)getActivity()).fetchContactDetails(link, true, true);
			}
		}
	}

}
