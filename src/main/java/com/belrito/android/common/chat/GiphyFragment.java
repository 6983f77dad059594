/*
 * Shows a two-column grid of GIFs for the user to pick one, and sends the chosen image back to the
 * host GiphyActivity. With an empty query, a background thread asks the chat manager's Giphy
 * controller for phrase previews, shown by GiphySearchAdapter, where tapping a preview submits its
 * title as a search. With a non-empty query, it fetches results in pages of 30 and shows them with
 * GiphyAdapter. The background threads and the UI thread share searchQuery, startIndex,
 * loadingMore and resultsLoaded. Every view change is posted back to the UI thread through the
 * activity.
 */
package com.belrito.android.common.chat;

import static android.text.TextUtils.isEmpty;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.AppResources;
import com.belrito.android.common.activity.GiphyActivity;
import com.belrito.android.common.chat2.ChatManager;
import com.belrito.android.common.giphy.GiphyData;
import com.belrito.android.common.giphy.GiphyImage;
import com.belrito.android.common.giphy.GiphyImageInfo;
import com.belrito.android.common.giphy.GiphyImageInfoList;
import com.belrito.android.log.Logger2;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class GiphyFragment extends Fragment {

	private static final String TAG = "c";

	/**
	 * Page offset of the current search, in steps of 30. It is set to 0 by resetOffset and raised
	 * by advanceOffset.
	 */
	private int startIndex;

	/**
	 * Current query text. An empty string selects the preview list instead of a search.
	 */
	private String searchQuery;

	/**
	 * Set in onCreateOptionsMenu, so preview clicks need the options menu to have been created
	 * first.
	 */
	private SearchView searchView;

	/**
	 * Adapter for search results. Each cell shows the fixed-width downsampled rendition and hides
	 * the caption.
	 */
	class GiphyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<GiphyImageInfo> items = new ArrayList<>();

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		GiphyAdapter(List<GiphyImageInfo> items) {
			replaceItems(items);
		}

		@NonNull
		public GiphyViewHolder createHolder(ViewGroup parent, @SuppressWarnings("unused") int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			View imageLayout = layoutInflater.inflate(AppResources.Layouts.giphy_item, parent, false);

			return new GiphyViewHolder(imageLayout);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			GiphyViewHolder giphyViewHolder = (GiphyViewHolder) holder;
			// Search results have no caption, so the text view is hidden before any early return.
			giphyViewHolder.text.setVisibility(View.GONE);

			GiphyImageInfo item = items.get(position);
			// Each missing level of image info is logged with its position, and the cell is left
			// without an image or click handler.
			if (item == null) {
				Logger2.logError("GiphyImageInfo is null for index = {}", position + "");
				return;
			}

			GiphyImageInfoList images = item.getImages();
			if (images == null) {
				Logger2.logError("GiphyImageInfoList is null for index = {}", position + "");
				return;
			}

			GiphyImage fixedWidthDownsampled = images.getFixedWidthDownsampled();
			if (fixedWidthDownsampled == null) {
				Logger2.logError("GiphyImage is null for index = {}", position + "");
				return;
			}

			giphyViewHolder.loadImage(Uri.parse(fixedWidthDownsampled.getUrl()));
			giphyViewHolder.layout.setOnClickListener(view -> onItemClick(item, view));
		}

		/**
		 * The cast requires the host activity to be a GiphyActivity. The selected flag records
		 * whether the controller treats the current query as a phrase.
		 */
		private void onItemClick(GiphyImageInfo item, View view) {
			if (getActivity() != null) {
				item.setSelected(ChatManager.getInstance().getGiphyController().isPhrase(searchQuery));
				((GiphyActivity) getActivity()).returnGif(item);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Replaces the data of the adapter with the given items; null or empty lists are ignored.
		 *
		 * @param newItems List of new items included in the adapter data.
		 */
		void updateItems(List<GiphyImageInfo> newItems) {
			if (newItems == null || newItems.size() == 0) {
				return;
			}

			replaceItems(newItems);
			this.notifyDataSetChanged();
		}

		/**
		 * A null list is ignored, so the constructor keeps the empty ArrayList. Otherwise the
		 * adapter wraps the given list in a synchronized view of it rather than a copy.
		 */
		private void replaceItems(List<GiphyImageInfo> newItems) {
			if (newItems != null) {
				items = Collections.synchronizedList(newItems);
			}
		}
	}

	/**
	 * Adapter for the preview list shown when the query is empty. A cell's caption is its image
	 * title, set only when the title is non-empty.
	 */
	class GiphySearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<GiphyImage> images;

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		GiphySearchAdapter(List<GiphyImage> images) {
			this.images = images;
		}

		/**
		 * Inflates a new giphy item view for the recycler view.
		 *
		 * @param parent   The recycler view
		 * @param viewType The view type, not used
		 *
		 * @return View holder representing a giphy view
		 */
		@NonNull
		public GiphyViewHolder createHolder(ViewGroup parent, @SuppressWarnings("unused") int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			View imageLayout = layoutInflater.inflate(AppResources.Layouts.giphy_item, parent, false);
			return new GiphyViewHolder(imageLayout);
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			GiphyViewHolder giphyViewHolder = (GiphyViewHolder) holder;
			GiphyImage image = images.get(position);
			if (image == null) {
				return;
			}

			if (!isEmpty(image.getTitle())) {
				giphyViewHolder.text.setText(image.getTitle());
			}
			giphyViewHolder.loadImage(Uri.parse(image.getUrl()));
			giphyViewHolder.layout.setOnClickListener(view -> onImageClick(image, view));
		}

		/**
		 * Submitting the title through the search view runs the query listener, which resets the
		 * offset and starts a new search.
		 */
		private void onImageClick(GiphyImage image, View view) {
			String query = image.getTitle();
			searchView.setQuery(query, true);
		}

		@Override
		public int getItemCount() {
			return images.size();
		}
	}

	class GiphyViewHolder extends RecyclerView.ViewHolder {

		SimpleDraweeView image;
		TextView text;
		RelativeLayout layout;

		GiphyViewHolder(View imageLayout) {
			super(imageLayout);
			this.image = imageLayout.findViewById(AppResources.Ids.giphy_display);
			this.text = imageLayout.findViewById(AppResources.Ids.giphy_display_message);
			this.layout = imageLayout.findViewById(AppResources.Ids.giphy_display_layout);
		}

		/**
		 * Builds a Fresco controller for the URI with animations auto-playing, so GIFs animate as
		 * soon as they load.
		 */
		void loadImage(Uri uri) {

			DraweeController draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequest.fromUri(uri)).setAutoPlayAnimations(true).build();

			image.setController(draweeController);
			image.setVisibility(View.VISIBLE);
		}
	}

	private RecyclerView recyclerView;
	private View loadingView;
	private ViewGroup emptyView;
	/**
	 * True while a next-page fetch started by scrolling is still running, so further scroll events
	 * do not start another one.
	 */
	private boolean loadingMore = false;
	/**
	 * True while the preview list is shown. The scroll listener then does not load more pages.
	 */
	private boolean resultsLoaded;

	public static GiphyFragment newInstance() {
		return new GiphyFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater
				.inflate(AppResources.Layouts.giphy_list, container, false);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// These keys must match the ones read in onViewCreated exactly, including the trailing
		// space in the start-index key.
		outState.putString("KEY_GET_GIPHY_SEARCH", searchQuery);
		outState.putInt("KEY_GIPHY_SEARCH_START_INDEX ", startIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadingView = view.findViewById(AppResources.Ids.loading);
		emptyView = (ViewGroup) view.findViewById(android.R.id.empty);

		recyclerView = (RecyclerView) view.findViewById(AppResources.Ids.recycler_list);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		recyclerView.setVisibility(View.VISIBLE);

		// Restored state resumes the saved query and offset. A fresh start uses the empty query,
		// which shows previews.
		if (savedInstanceState != null) {
			searchQuery = savedInstanceState.getString("KEY_GET_GIPHY_SEARCH");
			startIndex = savedInstanceState.getInt("KEY_GIPHY_SEARCH_START_INDEX ");
		} else {
			searchQuery = "";
			resetOffset();
		}
		search(searchQuery);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
				super.onScrollStateChanged(Objects.requireNonNull(rv), newState);
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (dy > 0 && !resultsLoaded) { //Scrolled down and not showing the default list.
					if (!loadingMore) { //We're not already loading more results
						// Uses scroll offsets in pixels, not item positions. For example, with a
						// range of 5000, an offset of 3200 and an extent of 1000, 1800 is below
						// 2000, so the next page is requested.
						int pastVisibleItems = recyclerView.computeVerticalScrollOffset();
						int visibleItemCount = recyclerView.computeVerticalScrollExtent();
						int totalVisibleItems = recyclerView.computeVerticalScrollRange();

						//Less than two screens are left to the end, let's add more content so user can continue scrolling
						if (totalVisibleItems - pastVisibleItems < visibleItemCount * 2) {
							loadingMore = true;
							advanceOffset();
							search(searchQuery);
						}
					}
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(AppResources.Menus.giphy_menu, menu);

		MenuItem searchItem = menu.findItem(AppResources.Ids.giphy_search);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setIconifiedByDefault(false);
		searchView.setQueryHint(getString(AppResources.Strings.search_for_gifs));

		// The saved query is restored into the field before the listener is attached, so restoring
		// it starts no search.
		if (!isEmpty(searchQuery)) {
			searchView.setQuery(searchQuery, false);
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return applyQuery(query);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return applyQuery(newText);
			}

			// Runs for every text change as well as on submit. Each keystroke starts a new search
			// from offset 0.
			private boolean applyQuery(String query) {
				resetOffset();
				searchQuery = query;
				search(searchQuery);
				return true;
			}
		});

		// stops from moving out of the view
		searchView.setMaxWidth(Integer.MAX_VALUE);
		// prevents a fullscreen landscape editor to show
		int imeOptions = searchView.getImeOptions();
		searchView.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN);


		ImageView goBtnView = searchView.findViewById(AppResources.Ids.search_mag_icon);
		if (goBtnView != null) {
			goBtnView.setImageDrawable(null);
			goBtnView.setVisibility(View.GONE);
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void search(final String query) {
		new Thread() {
			@Override
			public void run() {
				if (!isEmpty(query)) {
					int offset = startIndex + 30;
					resultsLoaded = false;
					fetchGiphys(query, offset);
				} else {
					loadTrending();
				}
			}
		}.start();
	}

	private void loadTrending() {
		try {
			// Any exception from the controller is caught and logged, and the view is left as it
			// was.
			final List<GiphyImage> items = ChatManager.getInstance().getGiphyController().getPhrasePreviews();
			final FragmentActivity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(() -> showTrending(items));
			}
		} catch (Exception e) {
			Logger2.logException(TAG, "Assigning default 12 pre-searched layout with giphy search results failed", e);
		}
	}

	private void showTrending(List<GiphyImage> items) {
		if (recyclerView != null) {
			recyclerView.setAdapter(new GiphySearchAdapter(items));
		}
		// Marks the preview list as shown and clears the paging flag, so scrolling the previews
		// fetches nothing.
		resultsLoaded = true;
		loadingMore = false;

		showResultsView();
	}

	private void fetchGiphys(final String query, int offset) {
		try {
			final GiphyData giphyData = ChatManager.getInstance().getGiphyController().fetchImageInfo(query, offset);
			// Results are dropped if the query changed while the request ran. This keeps an older
			// search from replacing newer results.
			if (Objects.equals(query, searchQuery)) {
				final FragmentActivity activity = getActivity();
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(() -> displayResults(giphyData));
				}
			}

			loadingMore = false;
		} catch (Exception e) {
			Logger2.logException(TAG, "Search for giphys failed", e);
		}
	}

	private void displayResults(GiphyData items) {
		// Non-empty results replace the adapter on the first page, or when previews are showing.
		// Otherwise GiphyAdapter.updateItems swaps the existing adapter's data.
		if (items != null && items.getItems() != null && items.getItems().size() > 0) {
			showResultsView();

			if (recyclerView != null) {
				if (startIndex == 0 || recyclerView.getAdapter() == null || !(recyclerView.getAdapter() instanceof GiphyAdapter)) { //Later pages of a search update the existing adapter instead
					recyclerView.setAdapter(new GiphyAdapter(items.getItems()));
				} else {
					((GiphyAdapter) recyclerView.getAdapter()).updateItems(items.getItems());
				}
			}
		} else if (startIndex == 0) {
			showEmptyView();
		}
	}

	private void showResultsView() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
		recyclerView.setVisibility(View.VISIBLE);
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
	}

	private void showEmptyView() {
		recyclerView.setVisibility(View.GONE);
		if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	private void advanceOffset() {
		startIndex = startIndex + 30;
	}

	private void resetOffset() {
		startIndex = 0;
	}
}
