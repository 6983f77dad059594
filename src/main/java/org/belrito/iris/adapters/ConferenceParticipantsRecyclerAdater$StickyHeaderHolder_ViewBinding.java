/*
 * Binds the one header TextView of the participants list's sticky header holder and clears it
 * again. The constructor stores the holder and fills its header field, and unbind nulls both,
 * throwing if it is called twice.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.voicemanagercloud.app.android.R;

public class ConferenceParticipantsRecyclerAdater$StickyHeaderHolder_ViewBinding implements Unbinder {
  private ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target;

  @UiThread
  public ConferenceParticipantsRecyclerAdater$StickyHeaderHolder_ViewBinding(ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target, View source) {
    this.target = target;

    target.header = Utils.findRequiredViewAsType(source, R.id.messages_header, "field 'header'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target = this.target;
    // Target is nulled by the first unbind, so a repeat call lands here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.header = null;
  }
}
