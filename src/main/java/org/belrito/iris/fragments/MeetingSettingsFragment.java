/*
 * Shows a settings list where the user picks the meeting platform stored in their vCard ("ucone"
 * My Room or "webex" personal room) and enters a Webex URL, then sends the choice to the server.
 * loadSettings reads the vCard from the local database into the platform and webexUrl fields, and
 * buildItems turns those fields into EditTextStyle rows for a PreferenceAdapter. Row clicks and
 * switch toggles change platform and rebuild the rows through refreshAdapter. The toolbar view
 * with id toolbar_cancel acts as the save action: onClick writes the selection into the vCard and
 * posts it, and vCardCallback stores it locally and reloads the list.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeetingSettingsFragment extends BaseFragment implements View.OnClickListener, ItemClickSupport.OnItemClickListener
{
    public static final String TAG = "ai";

    private View rootView;
    private PreferenceAdapter adapter;
    private RecyclerView recyclerView;
    private DividerItemDecoration itemDivider;
    /**
     * The Webex URL row from the latest buildItems call, replaced on every rebuild; its hint holds
     * the URL text that onClick and the editor listener read.
     */
    private EditTextStyle webexItem;
    /**
     * The vCard last sent to the server; vCardCallback saves this same instance to the database on
     * success.
     */
    private VCardBean vCard;
    /**
     * Set from the stored vCard, or "" when it has none; stays at its previous value (initially
     * null) when no vCard is found.
     */
    private String webexUrl;
    /**
     * Either "webex", "ucone" or null. It decides which platform row is enabled, whether the URL
     * row is editable, and what onClick saves.
     */
    private String platform;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only phones get an options menu; tablets skip it.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview,null,false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        setupToolbar();
        // onDataReady is empty here, so the list is built right after the toolbar is set up.
        onDataReady();
        setupRecyclerView();
    }

    public void setupViews(View view) {
        getToolbar2();
    }

    public void setupToolbar() {
        setToolbarTexts(getString(R.string.meeting),null,null,null,getString(R.string.save));
        getCancelView().setOnClickListener(this);
    }

    public void setupRecyclerView() {
        if (getActivity() == null) {
            return;
        }
        // The divider is created once and reused; removing it before adding it stops repeated
        // setup calls from stacking duplicate dividers.
        if (itemDivider == null) {
            itemDivider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }
        // Must run before buildItems, which reads platform and webexUrl to decide the enabled and
        // editable state of each row.
        loadSettings();
        adapter = new PreferenceAdapter(getActivity(), buildItems());
        adapter.setCheckedChangeListener(new CheckedChangeListener());
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        recyclerView.setScrollContainer(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.removeItemDecoration(itemDivider);
        recyclerView.addItemDecoration(itemDivider);
        recyclerView.setAdapter(adapter);
        // Row taps go to onItemClick; switch toggles go to CheckedChangeListener.
        ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
    }
    
    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener p_listener){
        dialogFragment.inflateToolbarMenu(toolbar,R.menu.main_menu,p_listener);
        // Runs the fragment's own menu preparation on the freshly inflated toolbar menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setToolbarNavigation(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean visible, int position, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setSlidingState(visible,listener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Rows come out in this order: an optional enable switch, the "start meeting in" label, an
     * optional My Room row, the Webex room row, the URL editor and a status message. For example,
     * with My Room available there are five rows and no switch; with it unavailable but Webex
     * cross-launch enabled there are also five, starting with the switch.
     */
    private ArrayList<EditTextStyle> buildItems() {
        // While the user's room is active, the save view is disabled and dimmed to half alpha, and
        // the platform and URL rows are not editable.
        boolean isForeground = MucManager.getInstance().isMyRoomActive();
        if (getCancelView()!=null) {
            getCancelView().setEnabled(!isForeground);
            getCancelView().setAlpha(isForeground?0.5f:1f);
        }
        ArrayList<EditTextStyle> items = new ArrayList<>();
        VCardBean vCard = getVCard();
        boolean isUconeAvailable = RoomManager.getInstance().isMyRoomAvailable();
        // The enable switch appears only when My Room is unavailable, so the switch and the My
        // Room row never appear together.
        boolean isWebexAvailable = !isUconeAvailable && RoomManager.getInstance().isWebexCrossLaunchEnabled();
        if (isWebexAvailable) {
            EditTextStyle enableWebex = new EditTextStyle();
            enableWebex.setInputType(8);
            enableWebex.setText(getString(R.string.enable_meeting));
            // The switch starts checked when RoomManager judges the stored vCard to be a Webex
            // one.
            enableWebex.setEnabled(RoomManager.getInstance().isWebexBean(vCard));
            items.add(enableWebex);
        }
        EditTextStyle startMeetingIn = new EditTextStyle();
        startMeetingIn.setInputType(1);
        startMeetingIn.setText(getString(R.string.start_meeting_in));
        items.add(startMeetingIn);
        if (RoomManager.getInstance().isMyRoomAvailable()) {
            EditTextStyle myRoomLink = new EditTextStyle();
            myRoomLink.setInputType(64);
            myRoomLink.setText(getString(R.string.my_room));
            // A max of three lines also marks the two platform rows; onItemClick uses this value
            // to recognise them.
            myRoomLink.setMaxLines(3);
            myRoomLink.setEnabled("ucone".equalsIgnoreCase(platform));
            myRoomLink.setEditable(!isForeground);
            items.add(myRoomLink);
        }
        EditTextStyle webexLink = new EditTextStyle();
        webexLink.setInputType(64);
        webexLink.setText(getString(R.string.webex_my_personal_room));
        webexLink.setMaxLines(3);
        // When the switch is shown, this row stays disabled and the switch carries the Webex
        // choice instead.
        if (!isWebexAvailable) {
            webexLink.setEnabled("webex".equalsIgnoreCase(platform));
        }else{
            webexLink.setEnabled(false);
        }
        webexLink.setEditable(!isForeground);
        items.add(webexLink);
        EditTextStyle webexEdit = new EditTextStyle();
        webexEdit.setInputType(4);
        webexEdit.setText(getString(R.string.webex_url_pre_text));
        // The URL can be edited only when Webex is selected and no room is active.
        webexEdit.setEditable(!isForeground && "webex".equalsIgnoreCase(platform));
        webexItem = webexEdit;
        webexEdit.setMinWidth(1);
        // The URL lives in the item's hint; reading it back keeps webexUrl equal to what the item
        // holds.
        webexEdit.setHint(webexUrl);
        webexUrl = webexEdit.getHint();
        webexEdit.setEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the hint is copied into webexUrl only when both are non-null and differ
                // ignoring case, so a change only in letter case is not copied. Other editor
                // actions return false and are not consumed.
                if (EditorInfo.IME_ACTION_DONE == actionId){
                    String hint = webexItem.getHint();
                    if (hint!=null && webexUrl!=null && !hint.equalsIgnoreCase(webexUrl)) {
                        webexUrl = hint;
                    }
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        items.add(webexEdit);
        EditTextStyle unavailable = new EditTextStyle();
        unavailable.setInputType(1024);
        unavailable.setEditable(!isForeground);
        // The status text tells apart an active room from an inactive one.
        if (isForeground) {
            unavailable.setText(getString(R.string.webex_room_disabled));
        } else {
            unavailable.setText(getString(R.string.room_not_active_general_messgae));
        }
        items.add(unavailable);
        return items;
    }

    @Override
    public void setBackVisible(boolean visible) {

    }

    public void onDataReady() {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Keeps the soft keyboard from staying open after the screen leaves view.
        hideKeyboard();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Only the three-line platform rows react. The Webex room text selects "webex", and any
        // other such row (My Room) selects "ucone". The list is then rebuilt so the enabled and
        // editable flags follow the new platform.
        EditTextStyle preferenceItem = (EditTextStyle) adapter.getItem(position);
        if (preferenceItem != null) {
            if (preferenceItem.getMaxLines() == 3) {
                if (preferenceItem.getText().equalsIgnoreCase(v.getResources().getString(R.string.webex_my_personal_room))) {
                    platform="webex";
                } else {
                    platform="ucone";
                }
                refreshAdapter();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeScreenActivity) getActivity()).setAccessibilityImportant();
    }

    /**
     * Listens to the preference switches and checks or unchecks the item that belongs to the
     * toggled switch.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Routes each switch toggle by its new state; both paths look up the row by the position
         * tag the adapter stores on the switch.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                enableMeeting(buttonView);
            } else {
                disableMeeting(buttonView);
            }
        }

        /**
         * Unchecks the item whose position is stored in the switch's tag. For the
         * enable-meeting item the platform selection is cleared, the Webex URL item is
         * made read-only and the adapter is refreshed.
         * @param view : The switch that was turned off.
         */
        private void disableMeeting(CompoundButton view) {
            // The switch must carry an Integer tag under preference_slideswitch; unboxing a
            // missing tag would throw.
            int tag = (int)view.getTag(R.id.preference_slideswitch);
            EditTextStyle preferenceItem = (EditTextStyle) adapter.getItem(tag);
            if (preferenceItem != null) {
                preferenceItem.setEnabled(false);
                if (getString(R.string.enable_meeting).equals(preferenceItem.getText())) {
                    // A null platform makes onClick save a null platform selection.
                    platform = null;
                    webexItem.setEditable(false);
                    adapter.setFocusedTag((String)null);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Checks the item whose position is stored in the switch's tag. For the
         * enable-meeting item Webex becomes the platform selection, the Webex URL item is
         * made editable and focused and the adapter is refreshed.
         * @param view : The switch that was turned on.
         */
        private void enableMeeting(CompoundButton view) {
            int tag = (int)view.getTag(R.id.preference_slideswitch);
            EditTextStyle preferenceItem = (EditTextStyle) adapter.getItem(tag);
            if (preferenceItem != null) {
                preferenceItem.setEnabled(true);
                if (getString(R.string.enable_meeting).equals(preferenceItem.getText())) {
                    platform="webex";
                    webexItem.setEditable(true);
                    adapter.setFocusedTag(webexItem.getTag());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar_cancel view is handled; it performs the save.
        if (v.getId() == R.id.toolbar_cancel) {
            // Without a network connection nothing is changed and only a toast is shown.
            if(!ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                Logger2.logDebug(TAG, "No internet connection");
                Toast.makeText(getActivity(),getString(R.string.network_unavailable),Toast.LENGTH_LONG).show();
                return;
            }
            VCardBean vcard = getVCard();
            if (vcard != null) {
                // The hint is read again here, so text typed without pressing Done is still saved.
                // An empty URL stops the save with a prompt toast, and platform stays "webex".
                if ("webex".equalsIgnoreCase(platform)) {
                    if (webexItem != null) {
                        webexUrl = webexItem.getHint();
                    }
                    if (TextUtils.isEmpty(webexUrl)) {
                        Toast.makeText(getActivity(), getString(R.string.webex_url_pre_text), Toast.LENGTH_LONG).show();
                        return;
                    }
                    vcard.setPlatformSelection("webex");
                    vcard.setWebexMeetingsUrl(webexUrl);
                    Logger2.logDebug(TAG, "selected Webex url: " + webexUrl);
                }else if ("ucone".equalsIgnoreCase(platform)){
                    Logger2.logDebug(TAG, "selected bwks myRoom");
                    vcard.setPlatformSelection("ucone");
                } else {
                    vcard.setPlatformSelection(null);
                }
                // A missing JID falls back to the contact id, or to the logged-in username when
                // that is empty too.
                if (TextUtils.isEmpty(vcard.getJid())) {
                    vcard.setJid(TextUtils.isEmpty(vcard.getContactId()) ? HttpManager.getInstance().getUsername() : vcard.getContactId());
                }
                vCard = vcard;
                AppUtils.showProgressDialog(getActivity(), "");
                // The progress dialog stays up until onVCardUpdated runs from either callback
                // path.
                HttpManager.getInstance().setVCard(null,ContactsManager.getInstance().encodeVCard(vCard), vCardCallback);
            } else {
                Logger2.logDebug(TAG, "unable to fetch VCard information");
                Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }
    }

    private Callback<SetVCardResponse> vCardCallback = new Callback<SetVCardResponse>()
    {
        @Override
        public void onResponse(Call<SetVCardResponse> call, Response<SetVCardResponse> response) {
            // Only a successful response updates the local database; both paths then call
            // onVCardUpdated.
            if (response != null && response.isSuccessful()) {
                Logger2.logDebug(TAG, "VCard updated successfully");
                DatabaseManager dbManager = ((IrisApp)AppUtils.getAppContext()).getDatabase();
                if (dbManager != null) {
                    dbManager.saveVCard(vCard);
                }
            } else {
                Logger2.logDebug(TAG, "Error while updating VCard" + response.code());
            }
            onVCardUpdated();
        }

        @Override
        public void onFailure(Call<SetVCardResponse> call, Throwable throwable) {
            Logger2.logDebug(TAG, "Set vCardResponse : " + throwable);
            onVCardUpdated();
        }
    };

    /**
     * The dialog is hidden even when the fragment is detached. The rows are then reloaded from the
     * database, so after a failed save the screen falls back to the stored settings.
     */
    private void onVCardUpdated(){
        AppUtils.hideProgressDialog();
        if (getActivity() == null) {
            return;
        }
        loadSettings();
        refreshAdapter();
    }

    /**
     * Looks up the vCard by the current HttpManager username; returns null when there is no
     * database or no matching record.
     */
    private VCardBean getVCard() {
        VCardBean vcardInfo = null;
        DatabaseManager dbManager = ((IrisApp)getAppContext()).getDatabase();
        if (dbManager != null) {
            vcardInfo = dbManager.findVCard(HttpManager.getInstance().getUsername());
        }
        return vcardInfo;
    }
    private void loadSettings(){
        VCardBean vcardInfo = getVCard();
        if (vcardInfo != null){
            // An empty stored selection defaults to "ucone", and an empty URL becomes "".
            platform = (!TextUtils.isEmpty(vcardInfo.getPlatformSelection()))?vcardInfo.getPlatformSelection():"ucone";
            webexUrl = (!TextUtils.isEmpty(vcardInfo.getWebexMeetingsUrl()))?vcardInfo.getWebexMeetingsUrl():"";
        }else{
            platform = "ucone";
        }
    }

    private void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the application window token of the fragment's root view; does nothing when the
            // view is already gone.
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Does nothing before setupRecyclerView creates the adapter. Rebuilding also replaces
     * webexItem, so later reads use the new row.
     */
    public void refreshAdapter(){
        if (adapter!=null) {
            adapter.setItemsSilently(buildItems());
            adapter.notifyDataSetChanged();
        }
    }
}
