/*
 * Binds the type and number TextViews of a number row to its holder, looking both up by id in the
 * row view, and clears them on unbind. Unbind throws if it runs after the bindings are already
 * cleared.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.voicemanagercloud.app.android.R;

public class SelectNumberAdapter$SelectNumberHolder_ViewBinding implements Unbinder {
  private SelectNumberAdapter.SelectNumberHolder target;

  @UiThread
  public SelectNumberAdapter$SelectNumberHolder_ViewBinding(SelectNumberAdapter.SelectNumberHolder target, View source) {
    this.target = target;

    // Throws if either id is missing from the row layout or is not a TextView.
    target.type = Utils.findRequiredViewAsType(source, R.id.type, "field 'type'", TextView.class);
    target.number = Utils.findRequiredViewAsType(source, R.id.number, "field 'number'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectNumberAdapter.SelectNumberHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.type = null;
    target.number = null;
  }
}
