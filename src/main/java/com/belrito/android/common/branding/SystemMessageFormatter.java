/*
 * Turns a chat system message into display text by switching on its numeric type code and filling
 * a localized string resource with names, titles, event names or durations taken from the message.
 * Most branches compare the message contact's email with the current user's email from the
 * ChatManager singleton, choosing a "you" wording when they match. Branches that read a contact
 * first check it for null and otherwise fall back to the invalid-system-message string.
 * Call-duration messages reuse DateTimeFormatter.formatTime for the sent time.
 */
package com.belrito.android.common.branding;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.AppResources.Strings;
import com.belrito.android.common.chat2.ChatManager;
import com.cisco.uc.Contact;
import com.cisco.uc.Message;

public class SystemMessageFormatter {

    /**
     * Type codes with no case, such as 20 to 22, leave displayText empty; the Context is used only
     * for string lookups.
     */
    public static String formatSystemMessage(Message message, Context context) {

        String displayText = "";

        // message type codes; unknown types give an empty text
        switch (message.getType()) {
            case 1:
                // Type 1 passes the message's own text through with no resource wrapping.
                displayText = message.getMessageText();
                break;
            case 2:
                // Type 2 needs both the message contact and addedContact; the break inside the
                // guard skips the rest of the case.
                Contact addedContact = message.getExtraContact();
                if (addedContact == null || message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                // The current user is matched by email, while isAddedBySelf compares contact IDs,
                // so whether the two contacts are the same is decided independently of who the
                // current user is.
                boolean isSelfAddedContact = ChatManager.getInstance().
                        getCurrentUserEmail().equals(addedContact.getEmail());
                boolean isAddedBySelf = message.getContact().
                        getContactId().equals(addedContact.getContactId());
                // Outcomes: current user and same contact gives you-joined; current user and
                // another contact names addedContact; another user with the same contact names
                // addedContact as joined; otherwise isSelfAddedContact chooses between the
                // added-you form and the two-name form.
                if (ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail())) {
                    if (isAddedBySelf) {
                        displayText = context.getString(Strings.message_you_joined);
                    } else {
                        displayText = context.getString(Strings.message_participant_added_by_you,
                                addedContact.getDisplayName());
                    }
                } else {
                    if (isAddedBySelf) {
                        displayText = context.getString(Strings.message_participant_joined,
                                addedContact.getDisplayName());
                    } else {
                        // isSelfAddedContact is consulted only here, so it cannot change the
                        // wording when the current user is the message contact.
                        if (isSelfAddedContact) {
                            displayText = context.getString(Strings.message_participant_added_you,
                                    message.getContact().getDisplayName());
                        } else {
                            displayText = context.getString(
                                    Strings.message_participant_added,
                                    message.getContact().getDisplayName(),
                                    addedContact.getDisplayName());
                        }
                    }
                }
                break;
            case 3:
                // Type 3 mirrors type 2 with the same guard and ID comparison, but never checks
                // whether removedContact is the current user, so that case gets the two-name text.
                Contact removedContact = message.getExtraContact();
                if (removedContact == null || message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }

                boolean isRemovedBySelf = message.getContact().
                        getContactId().equals(removedContact.getContactId());
                if (ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail())) {
                    if (isRemovedBySelf) {
                        displayText = context.getString(Strings.message_you_left);
                    } else {
                        displayText = context.getString(
                                Strings.message_participant_removed_by_you,
                                removedContact.getDisplayName());
                    }
                } else {
                    if (isRemovedBySelf) {
                        displayText = context.getString(Strings.message_participant_left,
                                removedContact.getDisplayName());
                    } else {
                        displayText = context.getString(Strings.message_participant_removed,
                                message.getContact().getDisplayName(), removedContact.getDisplayName());
                    }
                }
                break;
            case 4:
                // Type 4 fills the title-update string with the message text, adding the contact's
                // name when someone else made the change.
                if (message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                if (ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail())) {
                    displayText = context.getString(
                            Strings.message_conversation_title_updated_by_you, message.getMessageText());
                } else {
                    displayText = context.getString(Strings.message_conversation_title_updated_by_other,
                            message.getContact().getDisplayName(), message.getMessageText());
                }
                break;
            case 5:
                // Types 5 and 6 fill the group-call summaries straight from the message text and
                // need no contact.
                displayText = context.getString(Strings.message_locus_summary_had_group_call, message.getMessageText());
                break;
            case 6:
                displayText = context.getString(Strings.message_locus_summary_missed_group_call, message.getMessageText());
                break;
            case 7:
                // Type 7 reads only getExtraContact, so only it is null-checked; type 10 follows
                // the same pattern.
                if (message.getExtraContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                displayText = context.getString(Strings.message_locus_summary_unavailable_for_group_call, message.getExtraContact().getDisplayName());
                break;
            case 8:
                // Type 8 expects the message text to be a whole number of seconds; non-numeric or
                // null text throws NumberFormatException and gives the invalid string.
                String durationStringForDisplay = message.getMessageText();
                int durationInSecond;
                try {
                    durationInSecond = Integer.valueOf(durationStringForDisplay);
                } catch (NumberFormatException e) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                // Above 60 seconds the count is floored to whole minutes, e.g. 125 gives 2 with
                // the minutes suffix; 60 or below keeps the original text with the seconds suffix,
                // so 60 shows as seconds and "045" stays "045".
                if (durationInSecond > 60) {
                    durationStringForDisplay = (durationInSecond / 60) + " " + context.getString(Strings.minutes_sufix);
                } else {
                    durationStringForDisplay = durationStringForDisplay + " " + context.getString(Strings.seconds_sufix);
                }
                // The summary also shows the message's sent time in the short time style.
                String timeStr = DateTimeFormatter.formatTime(message.getSentTime());
                displayText = context.getString(Strings.message_locus_summary_had_call, durationStringForDisplay, timeStr);
                break;
            case 9:
                // Types 9, 11 and 12 read nothing from the message.
                displayText = context.getString(Strings.message_locus_summary_missed_call);
                break;
            case 10:
                if (message.getExtraContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                displayText = context.getString(Strings.message_locus_summary_other_missed_call, message.getExtraContact().getDisplayName());
                break;
            case 11:
                displayText = context.getString(Strings.message_locus_summary_unavailable_for_call);
                break;
            case 12:
                displayText = context.getString(Strings.message_locus_summary_no_one_joined_call);
                break;
            case 13:
                if (message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                // Type 13 picks a no-title variant when the message text is null or empty; the
                // other-user titled string receives the title first and the name second.
                boolean isEmpty = TextUtils.isEmpty(message.getMessageText());

                if (ChatManager.getInstance().getCurrentUserEmail().equals(message.getContact().getEmail())) {
                    if (isEmpty) {
                        displayText = context.getString(Strings.message_room_created_by_self_no_title);
                    } else {
                        displayText = context.getString(Strings.message_room_created_by_self, message.getMessageText());
                    }
                } else {
                    if (isEmpty) {
                        displayText = context.getString(Strings.message_room_created_by_other_no_title,
                                message.getContact().getDisplayName());
                    } else {
                        displayText = context.getString(
                                Strings.message_room_created_by_other,
                                message.getMessageText(), message.getContact().getDisplayName());
                    }
                }
                break;
            case 14:
                if (message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }

                // Type 14 uses the message text as the room name in both wordings.
                if (ChatManager.getInstance().getCurrentUserEmail().equals(message.getContact().getEmail())) {
                    displayText = context.getString(Strings.message_new_team_room_added_by_you,
                            message.getMessageText());
                } else {
                    displayText = context.getString(Strings.message_new_team_room_added_by_other,
                            message.getContact().getDisplayName(), message.getMessageText());
                }
                break;
            case 15:
                // Type 15 compares both contacts by email with the current user, not by contact ID
                // as types 2 and 3 do. Both matching gives own-message-removed; only the message
                // contact matching names removedFromDb; only removedFromDb matching names it in
                // the message-removed form; neither names both.
                Contact removedFromDb = message.getExtraContact();
                if (removedFromDb == null || message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                boolean isRemovedBySelfLocal = ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail());
                boolean isRemovedBySelfFromDb = ChatManager.getInstance().getCurrentUserEmail().
                        equals(removedFromDb.getEmail());
                if (isRemovedBySelfLocal) {
                    if (isRemovedBySelfFromDb) {
                        displayText =
                                context.getString(Strings.own_message_removed);
                    } else {
                        displayText =
                                context.getString(Strings.message_removed_by_you, removedFromDb.getDisplayName());
                    }
                } else {
                    if (isRemovedBySelfFromDb) {
                        displayText =
                                context.getString(Strings.message_removed, removedFromDb.getDisplayName());
                    } else {
                        displayText =
                                context.getString(Strings.message_removed_by_someone, message.getContact().getDisplayName(),
                                        removedFromDb.getDisplayName());
                    }
                }
                break;
            case 16:
                if (message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                // Types 16 to 18 share one shape: the event name comes from
                // getExtraEventDisplayName, and the contact's name is added only when someone
                // other than the current user acted.
                if (ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail())) {
                    displayText = context.getString(Strings.message_event_scheduled_by_you,
                            message.getExtraEventDisplayName());
                } else {
                    displayText = context.getString(Strings.message_event_scheduled,
                            message.getContact().getDisplayName(), message.getExtraEventDisplayName());
                }
                break;
            case 17:
                if (message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                if (ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail())) {
                    displayText = context.getString(Strings.message_event_updated_by_you,
                            message.getExtraEventDisplayName());
                } else {
                    displayText = context.getString(Strings.message_event_updated,
                            message.getContact().getDisplayName(), message.getExtraEventDisplayName());
                }
                break;
            case 18:
                if (message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                if (ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail())) {
                    displayText = context.getString(Strings.message_event_cancelled_by_you,
                            message.getExtraEventDisplayName());
                } else {
                    displayText = context.getString(Strings.message_event_cancelled,
                            message.getContact().getDisplayName(), message.getExtraEventDisplayName());
                }
                break;
            case 19:
                if (message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                if (ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail())) {
                    // Type 19 uses no message text, only the contact for the other-user name.
                    displayText = context.getString(Strings.room_avatar_changed_by_you);
                } else {
                    displayText = context.getString(Strings.room_avatar_changed_by_other,
                            message.getContact().getDisplayName());
                }
                break;
            case 23:
                // Type 23 reads no contact, so it has no null guard.
                displayText = context.getString(Strings.recording_ready);
                break;
            case 24:
                if (message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                // Types 24 and 25 are set and unset counterparts, each guarding the contact before
                // the email comparison.
                if (ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail())) {
                    displayText = context.getString(Strings.announcement_set_by_you);
                } else {
                    displayText = context.getString(Strings.announcement_set_by_other,
                            message.getContact().getDisplayName());
                }
                break;
            case 25:
                if (message.getContact() == null) {
                    displayText = context.getString(Strings.invalid_system_message);
                    break;
                }
                if (ChatManager.getInstance().getCurrentUserEmail().
                        equals(message.getContact().getEmail())) {
                    displayText = context.getString(Strings.announcement_unset_by_you);
                } else {
                    displayText = context.getString(Strings.announcement_unset_by_other,
                            message.getContact().getDisplayName());
                }
                break;
        }

        // A break inside any guard lands here with the invalid-message string already assigned.
        return displayText;
    }
}
