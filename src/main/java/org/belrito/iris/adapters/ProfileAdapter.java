/*
 * Binds a contact's profile screen into a RecyclerView, where each BuddyEntry's kind picks one of
 * three row layouts: a header with name, avatar, presence, location and mood; detail rows with a
 * title, a value and action buttons; or a shortcuts strip for call, chat and SMS. onBindViewHolder
 * reads the displayMode and huntGroup fields, set through their setters, to decide what the header
 * shows. It also uses app-wide checks in AppUtils, LicenseFeatures and DialManager to show, dim or
 * disable actions. Action views send clicks to the two listeners given at construction and are
 * tagged with their BuddyEntry. isSelectable answers ItemSelectionChecker per position.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.BuddyEntry;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LicenseFeatures;

public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelectionChecker {

	/**
	 * Stored by reference without copying, and positions index straight into it; a null list makes
	 * the adapter report zero items.
	 */
	private ArrayList<BuddyEntry> items;
	private Context context;
	private View.OnClickListener clickListener;
	private View.OnLongClickListener longClickListener;
	/**
	 * Created once from the context and reused for every header bind.
	 */
	private AvatarDrawableGenerator avatarLoader;

	/**
	 * Holds the detail row currently being bound. It is assigned at the start of each kind-3 bind
	 * and read by showProfileAction, so that helper works only when called during that bind.
	 */
	private ProfileViewHolder profileRowHolder;
	// 1 shows an Android contact, 2 (default) shows presence details
	private int displayMode;

	/**
	 * Read only when the header binds; null hides the hunt-group tag.
	 */
	private CallLog huntGroup;

	/**
	 * The listeners are only stored here and are attached when holders are created; the display
	 * mode starts at 2, the presence-details mode.
	 */
	public ProfileAdapter(final Context context, final ArrayList<BuddyEntry> items, final View.OnClickListener clickListener,
			final View.OnLongClickListener longClickListener) {
		super();
		this.context = context;
		this.items = items;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		avatarLoader = new AvatarDrawableGenerator(context);
		displayMode = 2;
	}

	/**
	 * Affects only views bound afterwards, so rows already on screen keep their look until
	 * rebound. Mode 3, though not in the field comment, is also handled: it hides the presence
	 * block and names the contact with the display-name-or-unknown helper.
	 */
	public void setDisplayMode(final int mode) {
		this.displayMode = mode;
	}

	@Override
	public int getItemViewType(int position) {
		// The entry's kind is used directly as the view type: 0 is the header, 3 a detail row and
		// 4 the shortcuts strip. A position past the end falls back to 0.
		if (position < getItemCount()) {
			return ((BuddyEntry)getItem(position)).getKind();
		}
		return 0;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view;

		// Any kind other than 0 and 3 inflates the shortcuts layout, but onBindViewHolder fills it
		// only for kind 4, so other kinds keep the layout as inflated.
		switch (viewType) {
		case 0:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_profile_header_presence_view, parent, false);
			return new PresenceViewHolder(view);
		case 3:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_list_item, parent, false);
			return new ProfileViewHolder(view);
		default:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_profile_shortcuts, parent, false);
			return new ShortcutsViewHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Every case below dereferences item, and getItem gives null outside the list, so position
		// must be within range.
		int viewType = getItemViewType(position);
		BuddyEntry item = (BuddyEntry) getItem(position);
		// Captured once per bind; it gates the group and favourite blocks of detail rows.
		boolean isLimitInfo = AppUtils.isLimitedMode();
		switch (viewType) {

		case 0:
			final PresenceViewHolder presenceViewHolder = (PresenceViewHolder) holder;
			// Modes 1 and 3 reduce the header to name and photo, with location set INVISIBLE so it
			// keeps its space and mood removed. Mode 3 also hides the whole presence block, while
			// mode 1 shows it again on a recycled holder. Every other mode, including the default
			// 2, only gives the optional mood panel a tinted background.
			if (displayMode != 1 && displayMode != 3) {
				if (presenceViewHolder.getMoodPanel() != null) {
					final Drawable backgroundDrawable = AppUtils.getTintedDrawable(R.drawable.mood_bg, R.color.SecondaryBackground);
					presenceViewHolder.getMoodPanel().setBackground(backgroundDrawable);
				}
			} else {
				if (displayMode == 3) {
					if (presenceViewHolder.getPresenceRoot() != null) {
						presenceViewHolder.getPresenceRoot().setVisibility(View.GONE);
					}
				} else if (presenceViewHolder.getPresenceRoot() != null) {
					presenceViewHolder.getPresenceRoot().setVisibility(View.VISIBLE);
				}

				presenceViewHolder.getLocationView().setVisibility(View.INVISIBLE);
				presenceViewHolder.getMoodView().setVisibility(View.GONE);
				if (presenceViewHolder.getMoodPanel() != null) {
					presenceViewHolder.getMoodPanel().setVisibility(View.GONE);
				}
			}

			if (displayMode == 3) {
				presenceViewHolder.getNameView().setText(AppUtils.getDisplayNameOrUnknown(item.getContact()));
			} else {
				presenceViewHolder.getNameView().setText(AppUtils.getDefaultDisplayName(item.getContact()));
			}

			// The tag appears only for a hunt-group redirect with a non-empty redirecting name.
			// Otherwise it is set GONE so that a recycled header drops an old tag.
			if (huntGroup != null && huntGroup.isHuntGroupRedirect() && !TextUtils.isEmpty(huntGroup.getRedirectingName())) {
				presenceViewHolder.getTagView().setVisibility(View.VISIBLE);
				presenceViewHolder.getTagView().setText(context.getResources().getString(R.string.to_hunt_group_name, huntGroup.getRedirectingName()));
			} else {
				presenceViewHolder.getTagView().setVisibility(View.GONE);
			}

			// Outside mode 2 the avatar comes from the contact: loadAvatar when a photo URI
			// exists, loadAvatarIfPresent otherwise.
			if (displayMode != 2) {
				if (!TextUtils.isEmpty(item.getContact().getPhotoUri())) {
					avatarLoader.loadAvatar(item.getContact(), presenceViewHolder.getPhotoView(),
							AvatarDrawableGenerator.Companion.getTypeUser(), null);
				} else {
					avatarLoader.loadAvatarIfPresent(
							item.getContact(),
							presenceViewHolder.getPhotoView(),
							AvatarDrawableGenerator.Companion.getTypeUser(),
							null);
				}
			} else {
				// In mode 2 a cached avatar keyed by the subscriber's impid takes priority. The
				// flag records whether it was used, so the contact-based loader runs only as a
				// fallback.
				boolean loadedFromCache = false;
				if (AppUtils.isPresenceEnabled()) { // If presence is enabled, then check for avatar in cache
					// The subscriber is looked up by contact id and phone number; no match, or an
					// empty impid, skips the cache.
					SubscriberDetails subscriberDetails = AppUtils.findContactByIdentifier(item.getContact().getId(),
							item.getContact().getPhoneNumber(false));
					if (subscriberDetails != null && !TextUtils.isEmpty(subscriberDetails.getImpid())) {
						// Check for avatar in cache
						Bitmap avatarBm = ScfModuleManager.getInstance().getAvatarBitmap(subscriberDetails.getImpid());
						if (avatarBm != null) {
							// Avatar present in cache
							ScfModuleManager.getInstance()
									.loadAvatarInto(
										presenceViewHolder.getPhotoView(),
										item.getContact().getDisplayName(),
										avatarBm,
										subscriberDetails.getImpid(),
										subscriberDetails.getStatus(),
										false);
							loadedFromCache = true;
						}
					}
				}

				if (!loadedFromCache) {
					avatarLoader.loadAvatarIfPresent(
							item.getContact(),
							presenceViewHolder.getPhotoView(),
							AvatarDrawableGenerator.Companion.getTypeUser(),
							null);
				}
			}

			if (2 == displayMode) {
				presenceViewHolder.getPresenceView().setVisibility(View.VISIBLE);
				PresenceBean presence = item.getPresence();
				final boolean showPresence = AppUtils.isPresenceComponentPresent();
				if (presence != null && showPresence) {
					// Without a network connection the presence is swapped for an offline copy
					// built from it, and the status, icon, location and mood below are all drawn
					// from that copy.
					if (!ConnectivityHelper.getInstance().isNetworkConnected(context)) {
						presence = AppUtils.createOfflinePresence(presence);
					}

					PresenceBean updPresence;
					// An empty show value gets a pending label instead of the bean itself, and
					// showStatus then receives false instead of true as its last argument.
					if (!TextUtils.isEmpty(presence.getShowValue())) {
						updPresence = presence;
						PresenceManager2.getInstance().showStatus(presenceViewHolder.getPresenceView(), updPresence, true);
					} else {
						updPresence = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING));
						PresenceManager2.getInstance().showStatus(presenceViewHolder.getPresenceView(), updPresence, false);
					}

					// The icon follows updPresence so it matches the label shown, while location
					// and mood below still read presence.
					Drawable icon = PresenceManager2.getStatusIcon(updPresence);
					presenceViewHolder.getPresenceView().setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

					final String formattedLocation = PresenceManager2.getInstance().formatLocation(presence);
					if (!TextUtils.isEmpty(formattedLocation)) {
						presenceViewHolder.getLocationView().setVisibility(View.VISIBLE);
						presenceViewHolder.getLocationView().setText(formattedLocation);
						// mutate gives this drawable its own state, so later changes to it do not
						// reach other users of the same resource.
						final Drawable icn = AppUtils.getTintedDrawable(R.drawable.location_icon, R.color.ControlBackground);
						icn.mutate();
						presenceViewHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(icn, null, null, null);
					} else {
						presenceViewHolder.getLocationView().setVisibility(View.GONE);
						// The icon is cleared along with hiding, so a recycled header shows no
						// leftover location icon.
						presenceViewHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					}

					if (!TextUtils.isEmpty(presence.getStatus())) {
						presenceViewHolder.getMoodView().setVisibility(View.VISIBLE);
						// The status may hold HTML; Html.fromHtml reduces it to plain text before
						// TextFormatter formats it, and the mood view is then disabled.
						final String origStatus = TextFormatter.formatText(Html.fromHtml(presence.getStatus()).toString());
						presenceViewHolder.getMoodView().setText(origStatus);
						presenceViewHolder.getMoodView().setEnabled(false);
					} else {
						presenceViewHolder.getMoodView().setVisibility(View.GONE);
					}
				} else {
					// Reached when there is no presence bean or the presence component is absent.
					// A label is shown only if the component is present and the contact has a
					// phone number: pending when the message gateway is valid, offline otherwise.
					// In all other cases the presence view is hidden.
					if (showPresence && !TextUtils.isEmpty(item.getContact().getPhoneNumber(false))) {
						PresenceBean updPresence = null;
						boolean messageGatewayValid = AppUtils.isMessageGatewayValid();

						if (messageGatewayValid) {
							updPresence = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING));
						} else {
							updPresence = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
						}
						PresenceManager2.getInstance().showStatus(presenceViewHolder.getPresenceView(), updPresence, false);
					} else {
						presenceViewHolder.getPresenceView().setVisibility(View.GONE);
					}
					// Location goes INVISIBLE rather than GONE so its space stays, and resource id
					// 0 clears all four compound drawables.
					presenceViewHolder.getLocationView().setVisibility(View.INVISIBLE);
					presenceViewHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					presenceViewHolder.getMoodView().setVisibility(View.GONE);
					if (presenceViewHolder.getMoodPanel() != null) {
						presenceViewHolder.getMoodPanel().setVisibility(View.GONE);
					}
				}
			} else if (1 == displayMode) {
				// Mode 1 reuses the presence view for a fixed label; mode 3 leaves its text
				// unchanged.
				presenceViewHolder.getPresenceView().setText(R.string.android_contact);
			}
			break;

		case 3:
			// Assigned before any showProfileAction call below, which reads this field.
			profileRowHolder = (ProfileViewHolder) holder;
			AppUtils.tintImage(profileRowHolder.getCommonImage(), R.color.PrimaryButton);
			AppUtils.tintImage(profileRowHolder.getCallButton(), R.color.PrimaryButton);

			// getCount holds a string resource id here. It becomes the title text, and the
			// comparisons below use it to pick the row's action.
			profileRowHolder.getTitleView().setText(item.getCount());
			profileRowHolder.getTitleView().setTextColor(DynamicBranding.getColor(context, R.color.AccentText));
			profileRowHolder.getValueView().setText(item.getLabel());

			// Each detail row starts from the same state: enabled, value visible, call, video and
			// common image hidden, and the common image listener restored. Recycled holders may
			// carry changes from an earlier row, and the blocks below only turn on what their row
			// needs.
			profileRowHolder.getTitleView().setEnabled(true);
			profileRowHolder.getValueView().setEnabled(true);
			profileRowHolder.getValueView().setVisibility(View.VISIBLE);
			profileRowHolder.getCallButton().setVisibility(View.GONE);
			profileRowHolder.getVideoCallButton().setVisibility(View.GONE);
			profileRowHolder.getCommonImage().setVisibility(View.GONE);
			profileRowHolder.getCommonImage().setOnClickListener(clickListener);

			// For the groups row in limited mode or without integrated IMP, the image is shown but
			// dimmed and the title and value are disabled. Otherwise the value is single-line and
			// ellipsized, and the image is tagged. The add-to-groups block further down also
			// matches this row, and outside limited mode it replaces the image with
			// profile_add_to_group.
			if (item.getCount() == R.string.groups) {
				profileRowHolder.getCommonImage().setImageResource(R.drawable.add_group);
				profileRowHolder.getCommonImage().setId(R.id.groups);
				AppUtils.tintImage(profileRowHolder.getCommonImage(), R.color.PrimaryButton);
				if (AppUtils.isLimitedMode() || !LicenseFeatures.getInstance().hasIntegratedImp()) {
					profileRowHolder.getCommonImage().setVisibility(View.VISIBLE);
					profileRowHolder.getTitleView().setEnabled(false);
					profileRowHolder.getValueView().setEnabled(false);
					profileRowHolder.getCommonImage().getDrawable()
							.setColorFilter(DynamicBranding.getColor(context, R.color.DimmedText), PorterDuff.Mode.SRC_ATOP);
				} else {
					if (TextUtils.isEmpty(item.getLabel())) {
						profileRowHolder.getValueView().setVisibility(View.GONE);
					} else {
						profileRowHolder.getValueView().setVisibility(View.VISIBLE);
						profileRowHolder.getValueView().setSingleLine();
						profileRowHolder.getValueView().setEllipsize(TextUtils.TruncateAt.END);
					}
					profileRowHolder.getCommonImage().setVisibility(View.VISIBLE);
					profileRowHolder.getCommonImage().setTag(item);
				}
			}

			else if (item.getCount() == R.string.profile_work_phone || item.getCount() == R.string.profile_extension
					|| item.getCount() == R.string.profile_dial_in || item.getCount() == R.string.profile_mobile
					|| item.getCount() == R.string.profile_personal_phone || item.getCount() == R.string.pager_number) {
				// For phone-number rows the call button is shown and wired. The video button is
				// shown and tagged only when DialManager allows calls.
				profileRowHolder.getCallButton().setVisibility(View.VISIBLE);
				profileRowHolder.getCallButton().setOnClickListener(clickListener);
				profileRowHolder.getVideoCallButton().setOnClickListener(clickListener);

				boolean isCallAllowed = DialManager.getInstance().isCallAllowed(false);
				if (isCallAllowed) {
					profileRowHolder.getVideoCallButton().setVisibility(View.VISIBLE);
					profileRowHolder.getVideoCallButton().setTag(item);
					AppUtils.tintImage(profileRowHolder.getVideoCallButton(), R.color.PrimaryButton);
				} else {
					profileRowHolder.getVideoCallButton().setVisibility(View.GONE);
				}

				// A dial-in row whose value equals the unavailable string, ignoring case, gets
				// both button drawables mutated and then dimmed, so the shared resource drawable
				// is not dimmed for other rows. Its listeners are cleared so taps do nothing. An
				// available dial-in is tinted and coloured normally again.
				if (item.getCount() == R.string.profile_dial_in) {
					if (item.getLabel().equalsIgnoreCase(context.getString(R.string.unavailable))) {
						if (null != profileRowHolder.getCallButton()) {
						    Drawable drawable = profileRowHolder.getCallButton().getDrawable();
							if (drawable != null) {
								drawable = drawable.mutate();
								AppUtils.tintDrawable(drawable, R.color.DimmedText);
							}

							drawable = profileRowHolder.getVideoCallButton().getDrawable();
							if (drawable != null) {
								drawable = drawable.mutate();
								AppUtils.tintDrawable(drawable, R.color.DimmedText);
							}

							profileRowHolder.getCallButton().setOnClickListener(null);
						}
						profileRowHolder.getVideoCallButton().setOnClickListener(null);
						profileRowHolder.getValueView().setTextColor(DynamicBranding.getColor(context, R.color.DimmedText));
					} else {
						AppUtils.tintImage(profileRowHolder.getCallButton(), R.color.PrimaryButton);
						profileRowHolder.getValueView().setTextColor(DynamicBranding.getColor(context, R.color.PrimaryContentText));
					}
				}
				// Every phone row is tagged, including an unavailable dial-in whose listener was
				// removed.
				profileRowHolder.getCallButton().setTag(item);
			}

			// Email is available in every mode, while the IM and SCF rows below get their action
			// only in full mode.
			if (item.getCount() == R.string.profile_email) {
				showProfileAction(R.drawable.profile_mail, R.id.profile_email, item);
			}

			if (item.getCount() == R.string.profile_im && AppUtils.isFullMode()) {
				showProfileAction(R.drawable.profile_chat, R.id.profile_im, item);
			}

			if (item.getCount() == R.string.profile_scf && AppUtils.isFullMode()) {
				showProfileAction(R.drawable.profile_chat, R.id.profile_scf, item);
			}

			// isLimitInfo already excludes limited mode, so in practice the dimmed, unclickable
			// state here comes from a missing integrated IMP.
			if (!isLimitInfo && (item.getCount() == R.string.add_to_groups || item.getCount() == R.string.groups)) {
				profileRowHolder.getCommonImage().setImageResource(R.drawable.profile_add_to_group);
				AppUtils.tintImage(profileRowHolder.getCommonImage(), R.color.PrimaryButton);
				if (AppUtils.isLimitedMode() || !LicenseFeatures.getInstance().hasIntegratedImp()) {
					profileRowHolder.getCommonImage().setVisibility(View.VISIBLE);
					profileRowHolder.getTitleView().setEnabled(false);
					profileRowHolder.getValueView().setEnabled(false);
					profileRowHolder.getValueView().setTextColor(DynamicBranding.getColor(context, R.color.DimmedText));
					profileRowHolder.getCommonImage().getDrawable()
							.setColorFilter(DynamicBranding.getColor(context, R.color.DimmedText), PorterDuff.Mode.SRC_ATOP);
					profileRowHolder.getCommonImage().setOnClickListener(null);
				}
			}

			// The title is chosen from isChecked, not from the count. For example, a row whose
			// count is add_to_favorite but which is checked shows "remove favorite" and the remove
			// selector.
			if (!isLimitInfo && (item.getCount() == R.string.add_to_favorite || item.getCount() == R.string.remove_favorite)) {
				profileRowHolder.getCommonImage().setId(R.id.favorite_button);
				if (TextUtils.isEmpty(item.getLabel())) {
					profileRowHolder.getValueView().setVisibility(View.GONE);
				} else {
					profileRowHolder.getValueView().setVisibility(View.VISIBLE);
				}

				if (item.isChecked()) {
					profileRowHolder.getCommonImage().setVisibility(View.VISIBLE);
					profileRowHolder.getTitleView().setText(R.string.remove_favorite);
					profileRowHolder.getCommonImage().setImageResource(R.drawable.remove_favorite_selector);
					AppUtils.tintImage(profileRowHolder.getCommonImage(), R.color.PrimaryButton);
				} else {
					profileRowHolder.getCommonImage().setVisibility(View.VISIBLE);
					profileRowHolder.getTitleView().setText(R.string.add_to_favorite);
					profileRowHolder.getCommonImage().setImageResource(R.drawable.add_favorite_selector);
					AppUtils.tintImage(profileRowHolder.getCommonImage(), R.color.PrimaryButton);
				}

				// In limited mode or without integrated IMP the row is dimmed and its listener
				// removed; otherwise the image is tagged so a tap can reach the listener.
				if (AppUtils.isLimitedMode() || !LicenseFeatures.getInstance().hasIntegratedImp()) {
					profileRowHolder.getTitleView().setEnabled(false);
					profileRowHolder.getValueView().setEnabled(false);
					profileRowHolder.getValueView().setTextColor(DynamicBranding.getColor(context, R.color.DimmedText));
					AppUtils.tintDrawable(profileRowHolder.getCommonImage().getDrawable(), R.color.DimmedText);
					profileRowHolder.getCommonImage().setOnClickListener(null);
				} else {
					profileRowHolder.getCommonImage().setTag(item);
				}
			}

			// setClickable(false) comes after the listener set above, so the common image on this
			// row does not respond to taps.
			if (item.getCount() == R.string.view_in_android_contacts) {
				profileRowHolder.getCommonImage().setImageResource(R.drawable.profile_local_contact);
				AppUtils.tintImage(profileRowHolder.getCommonImage(), R.color.PrimaryButton);
				profileRowHolder.getCommonImage().setVisibility(View.VISIBLE);
				profileRowHolder.getCommonImage().setClickable(false);

				if (TextUtils.isEmpty(item.getLabel())) {
					profileRowHolder.getValueView().setVisibility(View.GONE);
				} else {
					profileRowHolder.getValueView().setVisibility(View.VISIBLE);
				}
			}

			if (AppUtils.isFullMode()) {
				// The send-SMS row uses the same view id as the IM row, so the click listener sees
				// the same id for both.
				if (item.getCount() == R.string.profile_send_sms) {
					showProfileAction(R.drawable.sms_profile_icon, R.id.profile_im, item);
				}
			}

			if (item.getCount() == R.string.profile_address) {
				showProfileAction(R.drawable.location_icon, R.id.profile_address, item);
			}

			// The add-to-contacts rows replace the title's layout params so it fills its parent
			// and is centred.
			if (item.getCount() == R.string.add_to_phone_contacts || item.getCount() == R.string.add_to_existing_contact) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				profileRowHolder.getTitleView().setLayoutParams(params);
			}

			// Id 15 is assigned as given, and the value is hidden after the action is set up.
			if (item.getCount() == R.string.view_shared_content) {
				showProfileAction(R.drawable.icon_hub, 15, item);
				profileRowHolder.getValueView().setVisibility(View.GONE);
			}

			break;

		case 4:
			final ShortcutsViewHolder shortcutsViewHolder = (ShortcutsViewHolder) holder;

			// In modes 1 and 3 chat is hidden, and only here is the call root tagged. In other
			// modes chat is shown only with integrated IMP. The SMS root is tagged and tinted in
			// both branches when the layout has it.
			if (displayMode == 1 || displayMode == 3) {
				if (shortcutsViewHolder.getSmsRootLayout() != null) {
					shortcutsViewHolder.getSmsRootLayout().setTag(item);
					AppUtils.tintImage(((ImageView) shortcutsViewHolder.getSmsRootLayout().findViewById(R.id.new_sms_imgview)), R.color.PrimaryButton);
				}
				shortcutsViewHolder.getCallRootLayout().setTag(item);
				shortcutsViewHolder.getChatRootLayout().setVisibility(View.GONE);
			} else {
				if (shortcutsViewHolder.getSmsRootLayout() != null) {
					shortcutsViewHolder.getSmsRootLayout().setTag(item);
					AppUtils.tintImage(((ImageView) shortcutsViewHolder.getSmsRootLayout().findViewById(R.id.new_sms_imgview)), R.color.PrimaryButton);
				}
				shortcutsViewHolder.getChatRootLayout().setVisibility(LicenseFeatures.getInstance().hasIntegratedImp() ? View.VISIBLE : View.GONE);
			}
			// A contact with no phone number loses both call and chat.
			if (item.getContact() != null && TextUtils.isEmpty(item.getContact().getPhoneNumber(false))) {
				shortcutsViewHolder.getCallRootLayout().setVisibility(View.GONE);
				shortcutsViewHolder.getChatRootLayout().setVisibility(View.GONE);
			}

			// SMS is shown when an SMS domain exists and the contact has a mobile or a number.
			// There is no else branch here.
			if (AppUtils.hasSmsDomain() && item.getContact() != null && (!TextUtils.isEmpty(item.getContact().getMobile()) || !TextUtils.isEmpty(item.getContact().getNumber()))) {
				shortcutsViewHolder.smsRootLayout.setVisibility(View.VISIBLE);
			}

			// This check runs after the phone-number check, so it sets the call root's final
			// visibility. For example, an empty phone number with an email set makes the call root
			// visible again; a null contact also leaves it visible.
			if (item.getContact() != null && TextUtils.isEmpty(item.getContact().getMobile())
					&& TextUtils.isEmpty(item.getContact().getNumber()) && TextUtils.isEmpty(item.getContact().getEmailAddress())) {

				shortcutsViewHolder.callRootLayout.setVisibility(View.GONE);
			} else {
				shortcutsViewHolder.callRootLayout.setVisibility(View.VISIBLE);
			}

			// On the home screen outside full mode chat is hidden; this runs after every other
			// chat decision, so it always wins.
			if (context != null) {
				if (context instanceof HomeScreenActivity) {
					if (!AppUtils.isFullMode()) {
						shortcutsViewHolder.chatRootLayout.setVisibility(View.GONE);
					}
				}
			}
			break;

		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an item's id changes when entries before it are added or
		// removed.
		return (long) position;
	}

	@Override
	public boolean isSelectable(final View view, int position) {
		// The header and shortcuts rows cannot be selected; every other kind can, including other
		// kinds that use the shortcuts layout.
		final int viewType = getItemViewType(position);
		return viewType != 0
				&& viewType != 4;
	}

	public Object getItem(int location) {
		// Returns null for a negative index, an index past the end or a null list.
		if (items != null && location > -1 && items.size() > location) {
			return items.get(location);
		}
		return null;
	}

	/**
	 * Read only while binding the header, so the change shows once that row is rebound.
	 */
	public void setHuntGroup(final CallLog hg) {
		this.huntGroup = hg;
	}

	/**
	 * Sets the image, tint, visibility and tag on the current detail row's common image, and
	 * replaces its view id with the action id so the click listener receives a view whose id names
	 * the action.
	 */
	private void showProfileAction(final int image, final int profileAction, final BuddyEntry item) {
		profileRowHolder.getCommonImage().setImageResource(image);
		AppUtils.tintImage(profileRowHolder.getCommonImage(), R.color.PrimaryButton);
		profileRowHolder.getCommonImage().setId(profileAction);
		profileRowHolder.getCommonImage().setVisibility(View.VISIBLE);
		profileRowHolder.getCommonImage().setTag(item);
	}

	/**
	 * An inner class because it reads the adapter's context for the photo's content description.
	 * The mood panel and presence root may be missing from the layout, so the bind code
	 * null-checks them.
	 */
	class PresenceViewHolder extends RecyclerView.ViewHolder {

		private TextView nameView;
		private TextView tagView;
		private TextView presenceView;
		private TextView locationView;
		private ImageView photoView;
		private TextView moodView;
		private View moodPanel;
		private View presenceRoot;

		PresenceViewHolder(@NonNull View itemView) {
			super(itemView);

			photoView = (ImageView) itemView.findViewById(R.id.userPhoto);
			photoView.setContentDescription(context.getString(R.string.contact_profile_photo));
			nameView = (TextView) itemView.findViewById(R.id.userName);
			tagView = (TextView) itemView.findViewById(R.id.tagName);
			presenceView = (TextView) itemView.findViewById(R.id.presence);
			locationView = (TextView) itemView.findViewById(R.id.location);
			moodPanel = itemView.findViewById(R.id.mood_panel);
			moodView = (TextView) itemView.findViewById(R.id.mood);
			presenceRoot = itemView.findViewById(R.id.presence_root);

		}

		public TextView getNameView() { return nameView; }
		ImageView getPhotoView() {
			return photoView;
		}
		TextView getTagView() { return tagView; }
		public TextView getPresenceView() { return presenceView; }
		TextView getLocationView() { return locationView; }
		TextView getMoodView() { return moodView; }
		View getMoodPanel() { return moodPanel; }
		View getPresenceRoot() {return  presenceRoot;}
	}

	class ShortcutsViewHolder extends RecyclerView.ViewHolder {
		private View callLayout;
		private View chatLayout;

		private View callRootLayout;
		private View chatRootLayout;

		private View smsRootLayout;

		/**
		 * Listeners are attached once here. SMS starts hidden when there is no SMS domain, and the
		 * bind may show it again.
		 */
		ShortcutsViewHolder(final View itemView) {
			super(itemView);

			callLayout = itemView.findViewById(R.id.shortcut_call_layout);
			chatLayout = itemView.findViewById(R.id.shortcut_chat_layout);
			callRootLayout = itemView.findViewById(R.id.shortcut_call_root_layout);
			chatRootLayout = itemView.findViewById(R.id.shortcut_chat_root_layout);
			smsRootLayout = itemView.findViewById(R.id.shortcut_sms_root_layout);

			// The inner call and chat layouts receive the clicks, while the bind controls the root
			// layouts' visibility and tags.
			chatLayout.setOnClickListener(clickListener);
			callLayout.setOnClickListener(clickListener);
			callLayout.setOnLongClickListener(longClickListener);

			smsRootLayout.setOnClickListener(clickListener);
			smsRootLayout.setOnLongClickListener(longClickListener);

			if (!AppUtils.hasSmsDomain()) {
				smsRootLayout.setVisibility(View.GONE);
			}
		}

		View getChatRootLayout() {
			return chatRootLayout;
		}

		View getCallRootLayout() {
			return callRootLayout;
		}

		View getSmsRootLayout() {
			return smsRootLayout;
		}

	}

	class ProfileViewHolder extends RecyclerView.ViewHolder {
		private TextView titleView;
		private TextView valueView;
		private ImageView callButton;
		private ImageView commonImage;
		private ImageView videoCallButton;

		/**
		 * Listeners are attached once per holder; detail-row binds later replace or clear some of
		 * them, so each bind restores the ones its row uses.
		 */
		ProfileViewHolder(@NonNull View itemView) {
			super(itemView);

			titleView = (TextView) itemView.findViewById(R.id.title);
			valueView = (TextView) itemView.findViewById(R.id.value);
			callButton = (ImageView) itemView.findViewById(R.id.profile_call);

			videoCallButton = (ImageView) itemView.findViewById(R.id.profile_video_call);
			commonImage = (ImageView) itemView.findViewById(R.id.commonImage);

			callButton.setOnClickListener(clickListener);
			callButton.setOnLongClickListener(longClickListener);

			videoCallButton.setOnClickListener(clickListener);
			commonImage.setOnClickListener(clickListener);
		}

		ImageView getCommonImage() {
			return commonImage;
		}

		public ImageView getCallButton() { return callButton; }
		public TextView getTitleView() {
			return titleView;
		}
		public TextView getValueView() { return valueView; }
		ImageView getVideoCallButton() {
			return videoCallButton;
		}
	}

}
