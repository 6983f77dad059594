/*
 * Base class for this app's content fragments: it picks which toolbar a fragment drives, brands
 * that toolbar's icons and text, and works out which menu items show. Subclasses call setupToolbar
 * with their arguments. That call stores the chosen toolbar in activeToolbar and caches its title,
 * subtitle, unread-count and cancel views, which setToolbarTexts, styleOverflowMenu and
 * setActionsEnabled then use. onViewCreated resets the shared content toolbar each time a view is
 * built. onConfigurationChanged runs it again when the device language changes. A global layout
 * listener watches the window height to report when the soft keyboard is shown or hidden.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.voicemanagercloud.app.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

public abstract class BaseFragment extends Fragment {
  private TextView titleView;
  private TextView subtitleView;
  private TextView cancelView;
  private TextView unreadCountView;

  protected abstract void configureToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment,
      Toolbar.OnMenuItemClickListener menuListener);

  protected abstract void showNavigation(boolean visible, int resId, View.OnClickListener navClickListener);

  public void setBackVisible(boolean state) {}

  /**
   * Tints and pads the overflow button after the menu is inflated, so call it after setupToolbar;
   * before that activeToolbar is null and nothing happens. The listener runs on each layout pass
   * until it finds a view whose content description matches R.string.more, and only the first
   * match is styled. If no match is found, it stays registered and tries again on the next pass.
   * It removes itself once it has styled a view, or once the fragment is no longer added.
   */
  public void styleOverflowMenu() {
    if (activeToolbar == null) return;
    //After Inflating Menu ,set color for the Over flow menu button
    activeToolbar.getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // Be notified when the Views added to the Toolbar are finished
                // (until the fragment leaves its activity)
                if (!isAdded()) {
                  activeToolbar.getViewTreeObserver()
                      .removeOnGlobalLayoutListener(this);
                  return;
                }

                // Gather all views whose content description matches the "more" string
                ArrayList<View> outViews = new ArrayList<>();
                // Matches on content description rather than text, because the overflow button has
                // no visible text.
                activeToolbar.findViewsWithText(
                    outViews,
                    getResources().getString(R.string.more),
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                  return;
                }

                // Retrieve the view
                if (outViews.get(0) instanceof AppCompatImageView) {
                  AppCompatImageView version7 = (AppCompatImageView) outViews.get(0);
                  version7.setPadding((int) getResources()
                      .getDimension(R.dimen.overflow_menu_left_margin), 0,
                      (int) getResources()
                      .getDimension(R.dimen.overflow_menu_right_margin), 0);
                  version7.setColorFilter(
                      DynamicBranding.getColor(getContext(), R.color.ContentBackground),
                      PorterDuff.Mode.SRC_ATOP);
                } else if (outViews.get(0) instanceof AppCompatImageButton) {
                  AppCompatImageButton appCompatImageButton =
                      (AppCompatImageButton) outViews.get(0);
                  appCompatImageButton.setPadding((int) getResources()
                      .getDimension(R.dimen.overflow_menu_left_margin), 0,
                      (int) getResources()
                      .getDimension(R.dimen.overflow_menu_right_margin), 0);
                  appCompatImageButton.setColorFilter(
                      DynamicBranding.getColor(getContext(), R.color.ContentBackground),
                      PorterDuff.Mode.SRC_ATOP);
                }

                // Don't forget to remove the listener
                activeToolbar.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
              }
            });
  }

  private static final String LOG_TAG = "BaseFragment";
  private String languageCode = Locale.getDefault().getLanguage();
  /*
   * traverse to the pop backstack fragment when clicking on the toolbar X
   * menu button
   */
  private View.OnClickListener navClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ((HomeScreenActivity) getActivity()).popBackStack2(false);
    }
  };

  protected abstract boolean handleMenuItem(MenuItem mi);
  /**
   * Attached by configureToolbar to the custom toolbars (split view, contact detail, menu toolbar,
   * tablet parent) and routes their clicks to the subclass's handleMenuItem.
   */
  private Toolbar.OnMenuItemClickListener menuClickListener =
      new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          return handleMenuItem(item);
        }
      };

  protected void onKeyboardShown() {}

  // global layout listener - keyboard shown/hidden
  public ViewTreeObserver.OnGlobalLayoutListener keyboardListener =
      new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
          View v = getView();
          if (v == null) return;

          Rect r = new Rect();
          v.getWindowVisibleDisplayFrame(r);
          int screenHeight = v.getRootView().getHeight();

          // The keyboard height is the root view height minus the visible frame height. For
          // example, with a 2000 px screen and a visible frame of 1200 px the difference is 800,
          // which is above the 300 px threshold (15%), so onKeyboardShown runs. With a 1900 px
          // frame the difference is 100, so onKeyboardHidden runs.
          int heightDiff = screenHeight - (r.bottom - r.top);
          if (heightDiff > screenHeight * .15) { // if more than 15% of the screen, it is probably keyboard
            onKeyboardShown();
          } else {
            onKeyboardHidden();
          }
        }
      };
  protected void onKeyboardHidden() {}

  /**
   * Does nothing when the fragment is detached (no activity) or when run is null, so a late
   * callback does not throw.
   */
  protected void runOnUiThreadSafely(Runnable run) {
    if (getActivity() != null && run != null) {
      getActivity().runOnUiThread(run);
    }
  }

  /**
   * Gets the application context, or null when not attached to an activity.
   */
  protected Context getAppContext() {
    return getActivity() != null ? getActivity().getApplicationContext() : null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  /**
   * Rebuilt on each view creation, and called again by onConfigurationChanged. It hides the unread
   * counter on the activity's content toolbar and asks a HomeScreenActivity to tint its overflow
   * button.
   */
  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Toolbar toolbar = getActivity().findViewById(R.id.content_tool_bar);
    View viewCount = toolbar.findViewById(R.id.unreadcount);
    if (viewCount != null) {
      viewCount.setVisibility(View.GONE);
    }

    if (getActivity() instanceof HomeScreenActivity) {
      (((HomeScreenActivity) getActivity())).tintOverflowButton();
    }

    // The dialpad is detected by comparing simple class names. On a phone in landscape its toolbar
    // is hidden. Every other case clears FLAG_SHOW_WHEN_LOCKED on the activity window.
    if (!getResources().getBoolean(R.bool.isTablet) &&
        getClass().getSimpleName().equalsIgnoreCase(DialpadFragment.class
                                                        .getSimpleName()) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (toolbar != null) toolbar.setVisibility(View.GONE);
    } else {
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
  }

  /** Posts a runnable through the hosting activity. */
  protected void postToActivity(Runnable r) {
    // Posting depends on the host being a BaseActivity. When the fragment is detached the runnable
    // is dropped.
    if (getActivity() != null)
      ((BaseActivity) getActivity()).postOnMainThread(r);
  }

  /** Gets the base activity. */
  protected BaseActivity getBaseActivity() {
    return (BaseActivity) getActivity();
  }

  /**
   * Passing null args always takes the default-toolbar branch of setupToolbar.
   */
  public Toolbar getToolbar2() {
    return setupToolbar(null);
  }

  /**
   * Hide/show option menu items based on the ids returned from
   * getVisibleMenuIds method call
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    if (menu != null) {
      int count = menu.size();
      int[] visIds = getVisibleMenuIds();
      // Sorting is needed for binarySearch. For example, {7, 3} becomes {3, 7}: an item with id 7
      // is found and shown, and one with id 5 returns a negative index and is hidden.
      Arrays.sort(visIds);
      for (int i = 0; i < count; i++) {
        MenuItem item = menu.getItem(i);
        // The search item's magnifier, close icon, hint color and text cursor are replaced with
        // branded, tinted versions each time the menu is prepared.
        if (item.getItemId() == R.id.action_search) {
          SearchView searchView = (SearchView) item.getActionView();
          if (searchView != null) {
            ImageView ms = searchView.findViewById(com.karumi.dexter.R.id.search_mag_icon);
            ms.setImageDrawable(AppUtils.getTintedDrawable(
                R.drawable.action_search, R.color.PrimaryText));
            ImageView mb = searchView.findViewById(com.karumi.dexter.R.id.search_close_btn);
            mb.setImageDrawable(
                AppUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon,
                                           R.color.PrimaryText));
            TextView searchTextView = searchView.findViewById(
                searchView.getContext().getResources().getIdentifier(
                    "search_src_text", "id", this.getContext().getPackageName()));
            if (searchTextView != null) {
              searchTextView.setHintTextColor(DynamicBranding.getColor(
                  searchView.getContext(), R.color.DimmedText));
            }
            tintSearchCursor(searchView);
          }
        }

        // Each icon gets the PrimaryText branding color with SRC_ATOP and is set back on the item
        // mutated.
        Drawable icon = item.getIcon();
        if (icon != null) {
          icon.setColorFilter(
              DynamicBranding.getColor(this.getContext(), R.color.PrimaryText),
              PorterDuff.Mode.SRC_ATOP);
          item.setIcon(icon.mutate());
        }

        AppUtils.tintDrawable(item.getIcon(), R.color.PrimaryText);

        if (visIds == null || visIds.length <= 0 ||
            Arrays.binarySearch(visIds, item.getItemId()) < 0) {
          item.setVisible(false);
        } else {
          item.setVisible(true);
        }
      }
    }
  }

  public int[] getVisibleMenuIds() {
    return new int[0];
  }

  /**
   * The toolbar this fragment currently drives. It is null until setupToolbar or getDefaultToolbar
   * assigns it, and styleOverflowMenu and setActionsEnabled check for that null.
   */
  private Toolbar activeToolbar;

  /** Sets up the toolbar. */
  public Toolbar setupToolbar(Bundle args) {

    // The branches are checked in order: "split" wins over "profileDialog", and both win over the
    // landing-page target cases. Those custom branches get menuClickListener through
    // configureToolbar. The fallback branches get optionsMenuListener.
    if (args != null) {
      /*
       * the fragment is shown for the current landing page target
       */
      boolean isActiveTarget = false;
      // The fragment counts as the active target only when its "target" argument equals the
      // HomeScreenActivity's current landing page type. A missing key leaves it false.
      if (args.containsKey("target")) {
        DeploymentModel.TargetType targetType =
            (DeploymentModel.TargetType)args.getSerializable("target");
        isActiveTarget =
            ((HomeScreenActivity)getActivity()).getLandingPageType() ==
            targetType;
      }

      boolean showMenu = args.getBoolean("leftMenu", false);
      boolean isSplitView = args.getBoolean("split", false);
      boolean isContactDetail = args.getBoolean("profileDialog", false);
      if (isSplitView) {
        SplitViewFragment fragment = (SplitViewFragment)getParentFragment();
        // With "leftMenu" set, the split view's sliding layer toolbar is used. Otherwise the
        // toolbar comes back from onParticipantsCleared.
        activeToolbar = showMenu ? fragment.toggleSlidingLayer()
                                 : fragment.onParticipantsCleared();
        configureToolbar(activeToolbar, fragment, menuClickListener);
      } else if (isContactDetail) {
        ContactDetailDialogFragment fragment =
            (ContactDetailDialogFragment)getParentFragment();
        activeToolbar = fragment.setupSlidingLayer();
        configureToolbar(activeToolbar, fragment, menuClickListener);
      } else if (isActiveTarget && showMenu) {
        activeToolbar = getActivity().findViewById(R.id.menu_tool_bar);
        configureToolbar(activeToolbar, null, menuClickListener);
      } else if (isActiveTarget && !showMenu) {
        activeToolbar = getActivity().findViewById(R.id.content_tool_bar);
        showNavigation(true, R.drawable.action_top_nav_close_icon, navClickListener);
      } else {
        activeToolbar = getDefaultToolbar();
        // On tablets, getDefaultToolbar has already attached menuClickListener through
        // configureToolbar. This line replaces it, so default toolbars route clicks to
        // onOptionsItemSelected.
        activeToolbar.setOnMenuItemClickListener(optionsMenuListener);
      }
    } else {
      activeToolbar = getDefaultToolbar();
      activeToolbar.setOnMenuItemClickListener(optionsMenuListener);
    }

    // The text views are re-read from whichever toolbar was chosen, so later setToolbarTexts calls
    // write into that toolbar and not into an earlier one.
    titleView = activeToolbar.findViewById(R.id.toolbar_title);
    subtitleView = activeToolbar.findViewById(R.id.toolbar_subtitle);
    unreadCountView = activeToolbar.findViewById(R.id.unreadcount);
    cancelView = activeToolbar.findViewById(R.id.toolbar_cancel);

    return activeToolbar;
  }

  public Toolbar getDefaultToolbar() {
    // On a tablet with no parent CommonDialogFragment, neither branch assigns activeToolbar, so
    // the previous value is returned.
    if (getResources().getBoolean(R.bool.isTablet)) {
      // on tablets the toolbar comes from the parent dialog fragment
      CommonDialogFragment fragment =
          (CommonDialogFragment)getParentFragment();
      if (fragment != null) {
        // Hands the toolbar stored by setToolbar to the parent dialog before the parent builds its
        // sliding layer.
        if (toolbar != null) fragment.setToolbar2(toolbar);

        activeToolbar = fragment.setupSlidingLayer();
        configureToolbar(activeToolbar, fragment, menuClickListener);
      }
    } else {
      // otherwise use the activity's content toolbar with a close icon
      activeToolbar = getActivity().findViewById(R.id.content_tool_bar);
      showNavigation(true, R.drawable.action_top_nav_close_icon, navClickListener);
      activeToolbar.setNavigationContentDescription(getString(R.string.close));
    }
    return activeToolbar;
  }

  /** Enables or disables the menu actions of this fragment's toolbar (HomeScreenActivity: off while offline). */
  public void setActionsEnabled(boolean enabled) {
    // Enables or disables every item of the active toolbar's menu. It does nothing until a toolbar
    // has been set up.
    if (activeToolbar != null) {
      Menu menu = activeToolbar.getMenu();
      for (int i = 0; i < menu.size(); i++) {
        menu.getItem(i).setEnabled(enabled);
      }
    }
  }

  /**
   * Each value updates its cached view. A null or empty string hides that view instead of showing
   * blank text.
   */
  public void setToolbarTexts(String title, String subtitle, String unreadcount,
                              String text3, String cancel) {
    setTextOrHide(titleView, title);
    setTextOrHide(subtitleView, subtitle);
    setTextOrHide(unreadCountView, unreadcount);
    setTextOrHide(cancelView, cancel);
  }

  /**
   * Does nothing when the view is null, which happens when the chosen toolbar layout lacks that
   * view or setupToolbar has not run yet.
   */
  public void setTextOrHide(TextView view, String text) {
    if (view != null) {
      if (!TextUtils.isEmpty(text)) {
        view.setText(text);
        view.setVisibility(View.VISIBLE);
      } else {
        view.setVisibility(View.GONE);
      }
    }
  }

  public TextView getTitleView() {
    return titleView;
  }

  public TextView getSubtitleView() {
    return subtitleView;
  }

  public TextView getUnreadCountView() {
    return unreadCountView;
  }

  public TextView getCancelView() {
    return cancelView;
  }

  /**
   * Set by setToolbar and passed to the parent dialog in getDefaultToolbar on tablets.
   */
  public Toolbar toolbar;

  public void setToolbar(Toolbar toolbar) {
    this.toolbar = toolbar;
  }

  private final Toolbar.OnMenuItemClickListener optionsMenuListener =
      new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          return onOptionsItemSelected(item);
        }
      };

  // Sets the search text cursor drawable via reflection
  private void tintSearchCursor(SearchView searchView) {
    SearchView.SearchAutoComplete autoComplete =
        (SearchView.SearchAutoComplete)searchView.findViewById(com.karumi.dexter.R.id.search_src_text);
    try {
      Field idCursor = TextView.class.getDeclaredField("mCursorDrawableRes");
      idCursor.setAccessible(true);
      idCursor.set(autoComplete, R.drawable.cursor_searchdrawable);
    } catch (Exception e) {
      Logger2.logDebug(LOG_TAG, "SearchView TextCursor Drawable Exception");
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    String currentLanguage = Locale.getDefault().getLanguage();
    // languageCode starts as the default locale's language when the fragment is created. When the
    // language changes, the toolbar setup in onViewCreated runs again against the current view.
    // Other configuration changes are ignored here.
    if (currentLanguage.equalsIgnoreCase(languageCode) == false) {
      languageCode = currentLanguage;
      onViewCreated(getView(),null);
    }
  }
}
