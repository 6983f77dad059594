/*
 * Screen that hosts a NotificationsFragment under a branded toolbar. It relies on
 * BaseActivity.initLayout, which sets the layout and then calls the overridden hooks in order.
 * getUiControls puts the fragment into the content frame, and setupToolbar colors the toolbar and
 * status bar and installs the toolbar as the action bar.
 */
package org.belrito.iris.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.fragments.NotificationsFragment;
import org.belrito.iris.util.DynamicBranding;

public class SystemNotificationsActivity extends BaseActivity {

  public static final String TAG = "SystemNotificationsActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // initLayout calls super.onCreate itself, so no other onCreate call is made here.
    super.initLayout(R.layout.activity_system_notifications,
        savedInstanceState);
  }


  @Override
  public void getUiControls(View rootView) {
    // replace swaps out any fragment already in content_frame, including one the system restored,
    // for a new instance. commitAllowingStateLoss keeps the commit from throwing after state has
    // been saved.
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
    NotificationsFragment notificationsFragment = new NotificationsFragment();
    ft.replace(R.id.content_frame, notificationsFragment,
        NotificationsFragment.LOG_TAG);
    ft.commitAllowingStateLoss();
  }


  @Override
  public void setupToolbar() {
    // The toolbar and the status bar take the same branded color resource, and the title text is
    // hidden.
    final Toolbar toolbar = (Toolbar) findViewById(R.id.content_tool_bar);
    toolbar.setBackgroundColor(DynamicBranding.getColor(this, R.color.PrimaryBackground));
    setStatusBarColor(R.color.PrimaryBackground);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
  }

  @Override
  public void onPostSetup() {

  }

}
