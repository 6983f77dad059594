/*
 * Shows the participants of one chat room in a frameless dialog, with presence status, a
 * per-participant action menu and, for moderators, a button that starts a conversation. For
 * regular rooms the list is read from MucManager; for SCF chats it is filled through the
 * ParticipantCallback methods once ScfModuleManager has this fragment as its listener.
 * updateWindowLayout sorts the list, builds a new adapter and asks PresenceManager2 for presences;
 * replies arriving in onResponse refill the shared presence list and redraw the adapter. While the
 * fragment is started, a ContentObserver reruns updateWindowLayout when the participant-list URI
 * changes. View creation and pull-to-refresh call shouldUpdateLandingPage, which fetches
 * participants again or dismisses the dialog when the room is unknown.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ParticipantListAdapter;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.callback2.ParticipantCallback;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.dialogs.ActionDialog;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.MucParticipantComparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ParticipantsDialogFragment extends BaseDialogFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ParticipantCallback, ItemClickSupport.OnItemClickListener, Callback<PresenceInfoResponse> {
    public static final String TAG = "ap";
    /**
     * Attached to the dialog in createContentView only if set before the view is created, and also
     * called from onDismiss before the superclass handles the dismissal.
     */
    private DialogInterface.OnDismissListener dismissListener;
    private View rootView;
    private ImageView closeButton3;
    private String roomId;
    /**
     * These three flags and roomId come from the fragment arguments in initViews; without
     * arguments they stay false and roomId stays null.
     */
    private boolean isScfChat = false;
    private boolean isModerator = false;
    private boolean showSticky = false;
    /**
     * Null until updateWindowLayout first runs, then replaced by a new adapter on every call;
     * updatePresence does nothing while it is null.
     */
    private ParticipantListAdapter participantsAdapter;
    private SuperRecyclerView recyclerView;
    /**
     * Sorted list handed to the adapter and changed in place by onParticipantChanged,
     * onNicknameChanged and setupSlidingLayer; for regular rooms it is whatever
     * MucManager.getParticipants2 returns, which may be null.
     */
    private List<MUCParticipant> participants;
    /**
     * One list instance is passed to every adapter, so presence updates clear and refill it
     * instead of replacing it, keeping the adapter's reference valid.
     */
    private List<PresenceBean> presenceBeans;
    private ImageButton fabButton;

    private ActionDialog actionDialog;

    /**
     * MucListObserver delivers onChange through this Handler, on the looper of the thread that
     * created the fragment.
     */
    private Handler handler5 = new Handler();
    private ContentObserver mucObserver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (dismissListener != null) {
            getDialog().setOnDismissListener(dismissListener);
        }
        // Created here but registered only in onStart and unregistered in onStop, so
        // participant-list changes are observed only while the dialog is started.
        mucObserver = new MucListObserver(handler5);
        rootView = inflater.inflate(R.layout.fragment_participants, null, false);
        setToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initViews reads roomId and the flags and finds recyclerView, and
        // updateWindowLayout needs all of them; shouldUpdateLandingPage runs last and may dismiss
        // the dialog.
        initViews(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();
    }

    public void initViews(View view) {
        closeButton3 = view.findViewById(R.id.cancel);
        TextView title = view.findViewById(butterknife.R.id.title);
        setCloseButtonIcon(R.drawable.action_top_nav_arrow);
        closeButton3.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setRefreshListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.color.transparent,R.dimen.left_right_margin));
        // On a first view creation the adapter field is still null here; updateWindowLayout
        // assigns the real adapter right after initViews returns.
        recyclerView.setAdapter(participantsAdapter);

        // Fresh lists on every view creation, so presence beans from an earlier view are not
        // reused.
        participants = new ArrayList<>();
        presenceBeans = new ArrayList<>();
        fabButton = view.findViewById(R.id.fab_image_button);

        Bundle args = getArguments();
        if (args != null) {
            roomId = args.getString("roomId");
            isScfChat = args.getBoolean("isScfChat", false);
            isModerator = args.getBoolean("isModerator", false);
            showSticky = args.getBoolean("ShowSticky", false);
            // Falls back to the participants string when no toolbar title argument is given.
            String tb_title = args.getString("toolbartitle", getResources().getString(R.string.participants));
            title.setText(tb_title);
            // Only moderators get the start-conversation button; for everyone else it is removed
            // from the layout.
            if (isModerator) {
                fabButton.setOnClickListener(this);
            } else {
                fabButton.setVisibility(View.GONE);
            }
        }
        // Taps on list rows are routed to onItemClick, which opens the participant action menu.
        ItemClickSupport.from(recyclerView.getRecyclerView()).setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        MucManager.getInstance().registerObserver(mucObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        MucManager.getInstance().unregisterObserver(mucObserver);
    }

    public void updateWindowLayout() {
        // SCF chats keep the list built up by the callbacks (creating an empty one if needed),
        // while regular rooms take a new list from MucManager on each call.
        if (isScfChat) {
            if (participants == null) {
                participants = new ArrayList<>();
            }
        } else {
            participants = MucManager.getInstance().getParticipants2(roomId);
        }

        if (participants != null) {
            // The comparator order is applied first, then setupSlidingLayer may move one
            // participant to index 0, so that participant sits above the comparator order.
            Collections.sort(participants, new MucParticipantComparator());
            setupSlidingLayer();
            // A new adapter is built on every refresh, sharing the participants and presenceBeans
            // lists by reference.
            participantsAdapter = new ParticipantListAdapter(getActivity(), participants, presenceBeans, roomId, showSticky);

            final List<MUCParticipant> finalParticipants = participants;
            // The lambda needs an effectively final reference, hence the local copy of the field.
            runOnUiThreadSafely(() -> updatePresence(finalParticipants));
            recyclerView.setAdapter(participantsAdapter);

            if (isScfChat) {
                // Registers this fragment for the participant callbacks; onDestroy clears the
                // listener again.
                ScfModuleManager.getInstance().setListener(this);
                // addParticipants runs on its own thread, so the dialog does not wait for it;
                // results come back through onParticipantChanged.
                new Thread() {
                    @Override
                    public void run() {
                        ScfModuleManager.getInstance().addParticipants(roomId);
                    }
                }.start();

                // Group chats show the external-participants banner, with its text and icon tinted
                // with the branded orange colour.
                if (ScfModuleManager.getInstance().isGroupChat(roomId)) {
                    getView().findViewById(R.id.external).setVisibility(View.VISIBLE);
                    ((TextView)getView().findViewById(R.id.external_message)).setTextColor(DynamicBranding.getColor(getContext(), R.color.SymbolicOrange));
                    Drawable drawable = ((ImageView)getView().findViewById(R.id.external_image)).getDrawable();
                    DrawableCompat.setTint(drawable, DynamicBranding.getColor(getContext(), R.color.SymbolicOrange));
                } else {
                    getView().findViewById(R.id.external).setVisibility(View.GONE);
                }
            }

        } else {
            Logger2.logDebug(TAG, "Participants list is empty");
        }
        // Runs whether or not a participant list was found, so a progress dialog shown by the
        // caller is always hidden.
        AppUtils.hideProgressDialog();
    }

    /**
     * Builds the presence request from participant nicknames: for three participants where one is
     * a guest and one has an empty nickname, only one nickname is sent.
     */
    private void updatePresence(List<MUCParticipant> participants) {
        if (participantsAdapter != null) {
            if (participants != null) {
                List<String> emailList = new ArrayList<>();
                for (MUCParticipant participant : participants) {
                    String email = participant.getNickname();
                    if (!TextUtils.isEmpty(email) && !participant.isGuest()) {
                        emailList.add(email);
                    }
                }
                // When presence is unavailable or no nickname qualifies, presenceBeans keeps its
                // previous contents.
                if (AppUtils.isPresenceComponentPresent() && emailList.size() > 0) {
                    // The fragment is passed as the Callback<PresenceInfoResponse>, so later
                    // replies reach onResponse or onFailure; the list returned directly is copied
                    // into presenceBeans at once.
                    List<PresenceBean> presenceBeanList = PresenceManager2.getInstance().fetchPresences(emailList, this);
                    presenceBeans.clear();
                    presenceBeans.addAll(presenceBeanList);
                }
                if (participants.size() > 0) {
                    Logger2.logDebug(TAG, "Number of Participants: " + participants.size());
                } else {
                    Logger2.logDebug(TAG, "Participants list is empty");
                }
            } else {
                Logger2.logDebug(TAG, "Participants list is empty");
            }
        }
    }

    /**
     * SCF chats re-add their participants in the background; regular rooms are fetched again only
     * if roomId is non-empty and MucManager knows the room, and in any other case the dialog
     * closes.
     */
    public void shouldUpdateLandingPage() {
        if (isScfChat) {
            new Thread() {
                @Override
                public void run() {
                    ScfModuleManager.getInstance().addParticipants(roomId);
                }
            }.start();
        } else if (!TextUtils.isEmpty(roomId) && MucManager.getInstance().hasRoom(roomId)) {
            MucManager.getInstance().fetchParticipants(roomId, null);
        } else {
            dismiss();
        }
    }

    public void dismissOrUpdateLanding() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.fab_image_button:
                // Assumes the host activity is a HomeScreenActivity; the cast fails for any other
                // host.
                HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getBaseActivity();
                homeScreenActivity.startConversation(true, 64, roomId);
                break;
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        // body() is null for unsuccessful HTTP replies, and an empty user list is ignored too, so
        // the previous presence state stays on screen.
        PresenceInfoResponse presenceInfoResponse = response.body();
        if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0) {
            // The shared list is refilled in place, then the adapter is told to redraw on the UI
            // thread.
            presenceBeans.clear();
            presenceBeans.addAll(presenceInfoResponse.getUsers());
            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    participantsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        // Failures are only logged; existing presence data is left unchanged.
        runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {
                Logger2.logDebug(TAG, "Failed to update Presence");
            }
        });

    }

    @Override
    public void onRefresh() {
        shouldUpdateLandingPage();
    }

    @Override
    public void onItemClick(RecyclerView parent, final int position, View v) {
        // Rows without a participant or with an empty nickname open no menu.
        final MUCParticipant participant = participantsAdapter.getParticipant(position);
        if (participant != null && !TextUtils.isEmpty(participant.getNickname())) {
            final View sheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
            final ListView listView = sheetView.findViewById(R.id.sheetListView);
            // The PopupMenu is never shown; it only supplies a Menu object that participants_menu
            // is inflated into and that ActionDialog then displays.
            PopupMenu popupMenu = new PopupMenu(this.getActivity(), null);
            Menu menu = popupMenu.getMenu();
            getActivity().getMenuInflater().inflate(R.menu.participants_menu, menu);
            // Non-moderators never see the remove option.
            if (!isModerator && null != menu.findItem(R.id.remove_participant))
                menu.removeItem(R.id.remove_participant);

            ActionDialog.ActionDialogListener actionDialogListener = new ActionDialog.ActionDialogListener() {
                @Override
                public void onMenuItemSelected(MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.view_profile) {
                        Bundle contactIdBundle = new Bundle();
                        contactIdBundle.putString("contactId", participant.getNickname());
                        if (participant.isGuest()) {
                            contactIdBundle.putBoolean("isGuestParticipant", true);
                            contactIdBundle.putString("guestFirstName", participant.getFirstName());
                            contactIdBundle.putString("guestLastName", participant.getLastName());
                        }

                        String affiliation = participant.getAffiliation();
                        // Only when the participant is the room owner and their nickname matches
                        // the logged-in username (ignoring case) is the user's own profile opened;
                        // everyone else is routed as a contact, with guest names added for guests.
                        if (!TextUtils.isEmpty(affiliation) && affiliation.equals("owner") && HttpManager.getInstance().getUsername().equalsIgnoreCase(contactIdBundle.getString("contactId"))) {
                            ((HomeScreenActivity)getBaseActivity()).showUserProfile();
                        } else {
                            ((HomeScreenActivity)getBaseActivity()).routeContactBundle(contactIdBundle);
                        }
                    } else if (itemId == R.id.remove_participant) {
                        // Removal is keyed by phone id, not by nickname.
                        ScfModuleManager.getInstance().removeParticipant(roomId, participant.getPhoneId());
                    }
                }

                @Override
                public void onCancel() {
                    // Uses the field, which each row tap overwrites with the newest dialog.
                    actionDialog.dismiss();
                }
            };

            actionDialog = new ActionDialog(this.getActivity(), menu, false, actionDialogListener);
            actionDialog.show();
        }
    }

    @Override
    public void onParticipantChanged(String roomJid, final MUCParticipant changedParticipant) {
        // Events for other rooms are ignored.
        if (roomJid.equals(roomId)) {
            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    // Replaces by phone id: the first match is removed and the loop stops right
                    // away, because changing the list and then iterating further would throw
                    // ConcurrentModificationException; an unknown participant is simply added.
                    for (MUCParticipant participant : participants) {
                        if (changedParticipant.getPhoneId().equals(participant.getPhoneId())) {
                            participants.remove(participant);
                            break;
                        }
                    }
                    participants.add(changedParticipant);
                    // After the replacement, the list is sorted again and the room participant is
                    // moved back to the top before it is handed to the adapter.
                    Collections.sort(participants, new MucParticipantComparator());
                    setupSlidingLayer();
                    participantsAdapter.setParticipants(participants);
                }
            });
        }
    }

    @Override
    public void onNicknameChanged(String roomJid, final String nickname) {
        if (roomJid.equals(roomId)) {
            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    // The adapter removes the entry by nickname and returns it, and that same
                    // object is then taken out of the fragment's list.
                    MUCParticipant removedParticipant = participantsAdapter.removeParticipant(nickname);
                    participants.remove(removedParticipant);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Drops the listener set in updateWindowLayout so SCF callbacks stop reaching this
        // fragment.
        ScfModuleManager.getInstance().clearMucListener();
        super.onDestroy();
    }

    class MucListObserver extends ContentObserver {

        public MucListObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // getString needs an attached fragment, so changes that arrive after detaching are
            // ignored.
            if (getActivity() == null)
                return;

            // Only the participant-list URI, compared as a string ignoring case, triggers a
            // rebuild; other URIs are ignored.
            if (uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
                updateWindowLayout();
            }
        }
    }

    public void setupSlidingLayer() {
        // Moves the participant whose chat id matches the room to the top of the list.
        if (participants.size() > 1) {
            // The match is found by turning each nickname into a chat id through RoomManager; the
            // loop stops after the first move because the list was changed. Example: sorted [A, B,
            // C] where C's chat id equals roomId becomes [C, A, B]; a list of one entry is left
            // unchanged.
            for (MUCParticipant mucParticipant : participants) {
                String mucParticipantNickname = mucParticipant.getNickname();
                String id = RoomManager.getInstance().getChatId(null, mucParticipantNickname);
                if (roomId.equalsIgnoreCase(id)) {
                    participants.remove(mucParticipant);
                    participants.add(0, mucParticipant);
                    break;
                }
            }
        }
    }
}
