/*
 * Plain Activity that notifies registered listeners of its create, destroy, start and stop
 * callbacks. Each callback runs the framework method first and then calls the listeners in the
 * order they were added. A listener must already be registered when a callback fires to hear it;
 * for onCreate that means before super.onCreate returns. The for-each loops walk the ArrayList
 * directly, so adding or removing a listener from inside a callback throws
 * ConcurrentModificationException.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class LifecycleAwareActivity extends Activity {

  private final ArrayList<LifecycleListener> listeners =
      new ArrayList<LifecycleAwareActivity.LifecycleListener>();

  /**
   * Duplicates are detected with equals, so the same listener is never stored or notified twice.
   */
  public void addListener(LifecycleListener listener) {
    if (listeners.contains(listener)) {
      return;
    }

    listeners.add(listener);
  }

  public void removeListener(LifecycleListener listener) {
    listeners.remove(listener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (LifecycleListener listener : listeners) {
      listener.onCreate2(LifecycleAwareActivity.this);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    for (LifecycleListener listener : listeners) {
      listener.onDestroy2(LifecycleAwareActivity.this);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    for (LifecycleListener listener : listeners) {
      listener.onStart2(LifecycleAwareActivity.this);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    for (LifecycleListener listener : listeners) {
      listener.onStop2(LifecycleAwareActivity.this);
    }
  }

  public static interface LifecycleListener {
    void onCreate2(LifecycleAwareActivity activity);

    void onDestroy2(LifecycleAwareActivity activity);

    void onStart2(LifecycleAwareActivity activity);

    void onStop2(LifecycleAwareActivity activity);
  }

  /**
   * No-op implementation, so a listener can extend it and override only the callbacks it needs.
   */
  public static class LifecycleListenerAdapter implements LifecycleListener {

    @Override
    public void onCreate2(LifecycleAwareActivity activity) {}

    @Override
    public void onDestroy2(LifecycleAwareActivity activity) {}

    @Override
    public void onStart2(LifecycleAwareActivity activity) {}

    @Override
    public void onStop2(LifecycleAwareActivity activity) {}

  }

}
