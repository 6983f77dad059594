/*
 * Wires the six views of a conference participant row into its holder's fields and later clears
 * them. The constructor looks each view up by id inside the row's root view, casts it and stores
 * it on the holder. Unbind drops those references and the holder itself, so it can run only once
 * per binding.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.voicemanagercloud.app.android.R;

public class ConferenceParticipantsRecyclerAdater$ConferenceParticipantsHolder_ViewBinding implements Unbinder {
  private ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target;

  @UiThread
  public ConferenceParticipantsRecyclerAdater$ConferenceParticipantsHolder_ViewBinding(ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target,
      View source) {
    this.target = target;

    // Utils.findRequiredViewAsType throws if the id is missing from the layout or the view has
    // another type, and the quoted field name goes into that error message.
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.userPhoto, "field 'profileImage'", ImageView.class);
    target.fullName = Utils.findRequiredViewAsType(source, R.id.full_name, "field 'fullName'", TextView.class);
    target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", TextView.class);
    target.mood = Utils.findRequiredViewAsType(source, R.id.mood, "field 'mood'", TextView.class);
    target.presence = Utils.findRequiredViewAsType(source, R.id.presence, "field 'presence'", TextView.class);
    target.role = Utils.findRequiredViewAsType(source, R.id.role, "field 'role'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target = this.target;
    // The first unbind sets target to null, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImage = null;
    target.fullName = null;
    target.location = null;
    target.mood = null;
    target.presence = null;
    target.role = null;
  }
}
