/*
 * Butter Knife binding for ConferenceParticipantsFragment. The constructor finds the recycler view
 * and the progress bar in the inflated view and assigns them to the fragment's fields, failing if
 * either id is missing or has the wrong type. unbind clears both fields and the stored target, so
 * a second unbind throws IllegalStateException.
 */
package org.belrito.iris.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

public class ConferenceParticipantsFragment_ViewBinding implements Unbinder {
    private ConferenceParticipantsFragment target;

    @UiThread
    public ConferenceParticipantsFragment_ViewBinding(ConferenceParticipantsFragment target, View source) {
        this.target = target;

        target.mConferenceParticipantsRecyclerView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mConferenceParticipantsRecyclerView'", SuperRecyclerView.class);
        target.progressBar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ConferenceParticipantsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mConferenceParticipantsRecyclerView = null;
        target.progressBar = null;
    }
}
