/*
 * Lists conference participants in a swipe-to-refresh list. The entries arrive as a Vector of
 * DirectoryEntry in the 'participantlist' argument. loadParticipants resolves each entry to a
 * Contact2 on an IO thread, adds it to the contacts list on the main thread, then fetches presence
 * for the collected ids. The contacts and participants lists are passed to the adapter once and
 * then refilled in place, followed by notifyDataSetChanged, so setupViews must run before
 * loadParticipants. The Retrofit callback can later replace the presence list. The fragment
 * listens for call end from onCreate until onDestroyView and pops itself when the call ends.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ConferenceParticipantsRecyclerAdater;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConferenceParticipantsFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, EndCallListener, Callback<PresenceInfoResponse> {
    public static final String TAG = ConferenceParticipantsFragment.class.getSimpleName();
    private Toolbar toolbar2;

    @BindView(R.id.recycler_view)
    SuperRecyclerView mConferenceParticipantsRecyclerView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    private List<PresenceBean> participants;
    private List<Contact2> contacts;
    private Vector<DirectoryEntry> participantList;
    private io.reactivex.observers.ResourceObserver<Contact2> subscription;
    private ConferenceParticipantsRecyclerAdater adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is used only when isTablet is false.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // Registered here and removed in onDestroyView.
        CallingModuleManager.getInstance().addEndCallListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conferenceparticipant, null,
                false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view1, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view1, savedInstanceState);
        this.setupViews(view1);
        // Order matters: setupViews creates the lists and adapter that loadParticipants clears and
        // fills.
        this.loadParticipants();
    }

    public void setupViews(View view) {
        toolbar2 = this.getToolbar2();
        setToolbarTexts(this.getString(R.string.conference),
                null, null, null,
                null);

        // Toolbar menu taps go to the same handler as options-menu taps.
        toolbar2.setOnMenuItemClickListener(this::onOptionsItemSelected);
        mConferenceParticipantsRecyclerView.setRefreshListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getAppContext());
        mConferenceParticipantsRecyclerView.setLayoutManager(layoutManager);

        mConferenceParticipantsRecyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getActivity()),
                R.color.transparent, R.dimen.left_right_margin));

        participants = new ArrayList<>();
        contacts = new ArrayList<>();
        if (getArguments() != null)
            participantList = (Vector<DirectoryEntry>) getArguments().getSerializable("participantlist");
        adapter = new ConferenceParticipantsRecyclerAdater(getActivity(), contacts, participants);
        mConferenceParticipantsRecyclerView.setAdapter(adapter);

    }

    /**
     * Clears both lists and shows the progress bar before streaming the entries. ids is local to
     * each load and collects the getResolvedImpId value of every kept contact for the presence
     * request in onComplete.
     */
    public void loadParticipants() {

        final List<String> ids = new ArrayList<>();
        contacts.clear();
        participants.clear();
        setLoading(true);

        // Each load replaces subscription, which onDestroyView disposes.
        subscription = Observable.fromIterable(participantList)
                .flatMap(new Function<DirectoryEntry, ObservableSource<Contact2>>() {
                    @Override
                    public ObservableSource<Contact2> apply(DirectoryEntry directoryEntry) throws Exception {

                        // Lookup runs first by id, using the number with separators stripped
                        // ('555-0100' becomes '5550100'). It then falls back to the
                        // search-formatted number, whose result is cached under the stripped
                        // number.
                        Contact2 contact2 = ContactsManager.getInstance().findContactById(PhoneNumberUtils.stripSeparators(directoryEntry.getNumber()));
                        if (contact2 == null) {
                            contact2 = ContactsManager.getInstance().findContactByNumber(AppUtils.formatSearchNumber(PhoneNumberUtils.stripSeparators(directoryEntry.getNumber())));
                            ContactsManager.getInstance().cacheContact(contact2, PhoneNumberUtils.stripSeparators(directoryEntry.getNumber()));
                        }
                        if (contact2 == null) {
                            // If neither lookup finds a contact, one is built from the raw number
                            // and named from the directory entry. An empty first name is replaced
                            // by the number, so number '5550100' with no first name gets first
                            // name '5550100'.
                            contact2 = ContactsManager.getInstance().createContactFromNumber(directoryEntry.getNumber());
                            contact2.setDisplayName(directoryEntry.getDisplayName());
                            contact2.setFirstname(TextUtils.isEmpty(directoryEntry.getFirstName()) ? directoryEntry.getNumber() : directoryEntry.getFirstName());
                            contact2.setLastname(directoryEntry.getLastName());
                        }


                        // Observable.just emits synchronously, so flatMap keeps the entries in
                        // their original order.
                        return Observable.just(contact2);
                    }
                })
                .filter(new Predicate<Contact2>() {
                    @Override
                    public boolean test(Contact2 contact2) throws Exception {
                        // Null contacts are dropped. This runs on the IO thread, and ids is read
                        // only in onComplete after the stream ends.
                        if (contact2 != null) {
                            ids.add(contact2.getResolvedImpId());
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.ResourceObserver<Contact2>() {
                    @Override
                    public void onNext(Contact2 contact2) {
                        // Contacts are collected without notifying the adapter; the list is shown
                        // in a single refresh in onComplete.
                        contacts.add(contact2);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger2.logDebug(TAG, e.getMessage());
                        // On error the stream stops and the progress bar is hidden, but no adapter
                        // refresh happens here.
                        setLoading(false);

                    }

                    @Override
                    public void onComplete() {
                        setLoading(false);
                        // Presence is requested only when the presence component is present and at
                        // least one id was collected. The returned list is added now, and this
                        // fragment is also passed as the callback that onResponse serves.
                        if (AppUtils.isPresenceComponentPresent() && ids.size() > 0) {
                            participants.addAll(PresenceManager2.getInstance().fetchPresences(ids, ConferenceParticipantsFragment.this));
                        }
                        adapter.notifyDataSetChanged();

                    }
                });
    }

    @Override
    public int[] getVisibleMenuIds() {
        // The add action is offered only when the call controller allows adding participants; an
        // empty array shows no menu items.
        if (CallingModuleManager.getInstance().getCallController().canAddParticipants())
            return new int[]{R.id.action_add};
        else
            return new int[0];
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment container, Toolbar.OnMenuItemClickListener listener) {
        // The freshly inflated toolbar menu is prepared straight away through
        // onPrepareOptionsMenu.
        container.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        container.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean show, int iconId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setSlidingState(show, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        }, R.drawable.action_top_nav_arrow);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            case R.id.action_add:
                Bundle bundle = new Bundle();
                // The new-call fragment receives a bundle whose 'type' is 3.
                bundle.putInt("type", 3);
                ((HomeScreenActivity) Objects.requireNonNull(getActivity())).showNewCallFragment(bundle, getFragmentManager());
                return true;
        }

        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onRefresh() {
        // Swipe refresh reruns the whole load, which clears both lists first.
        loadParticipants();
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        PresenceInfoResponse response1 = response.body();
        // The presence list is replaced only when the body has a non-empty users list. A null body
        // or an empty list keeps the presences already shown.
        if (response1 != null && response1.getUsers() != null && response1.getUsers().size() > 0) {
            participants.clear();
            participants.addAll(response1.getUsers());
            // The adapter refresh goes through postToActivity rather than being called directly.
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * A failed presence request leaves the shown list unchanged.
     */
    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

    }

    @Override
    public void onCallEnded() {
        Logger2.logDebug(TAG, "onCallEnded");
        // Acts only while attached to a HomeScreenActivity, and moves the work to the UI thread.
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger2.logDebug(TAG, "on call ended remove conferenceparticipant fragment");

                    // getActivity is checked again because the fragment may be detached before the
                    // runnable runs. The back stack is popped only when HomeScreenActivity reports
                    // not active and the content frame still holds a
                    // ConferenceParticipantsFragment.
                    if (getActivity() != null && !((HomeScreenActivity) (getActivity())).isActive()
                            && getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConferenceParticipantsFragment) {
                        ((HomeScreenActivity) (getActivity())).popBackStack2(getResources().getBoolean(R.bool.isTablet));
                    }
                }
            });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing the pending load stops onNext and onComplete from touching the lists, adapter
        // and progress bar after the view is gone.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();

        }
        // Undoes the registration made in onCreate.
        CallingModuleManager.getInstance().removeEndCallListener(this);
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void closeFragment() {
        // Before closing, an ongoing call brings up the video call dialog; otherwise
        // handleChooserCall runs.
        if (CallingModuleManager.getInstance().isInCall())
            CallingModuleManager.getInstance().showVideoCallDialog();
        else
            CallingModuleManager.getInstance().handleChooserCall();

        // Pops back to and including the back-stack entry named TAG, so this fragment is removed
        // only if it was added under that name.
        Objects.requireNonNull(getFragmentManager()).popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

}
