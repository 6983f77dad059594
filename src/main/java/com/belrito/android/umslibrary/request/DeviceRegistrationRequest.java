/*
 * Builds the JSON body for registering a device: the outer object holds three feature flags and
 * one "registration" object, and the nested Registration fills its "pn-types" list as soon as it
 * is constructed. Callers create it through the constructor, then supply device, app, client and
 * token values through the setters, which write straight into that one Registration instance. Each
 * PNType entry sets exactly one Attributes field, so each list element carries a single key such
 * as PS_MOD or NEW_TEXT_MSG. The three flags decide which entries are added, and they are read
 * only once, while the constructor runs.
 */
package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceRegistrationRequest {

	public static final String TAG = "DeviceRegistrationRequest";
	
	/**
	 * These initial values never reach Registration, because the only constructor assigns all
	 * three before creating it.
	 */
	private boolean doMucRegistration = false;
	private boolean isChatMessagingSupported = true;
	private boolean isLockRoomEnabled = false;

	@SerializedName("registration")
	private Registration registration;
	
	public DeviceRegistrationRequest(final boolean doMucRegistration, final boolean isChatMessagingSupported, final boolean isLockRoomEnabled) {
		this.doMucRegistration = doMucRegistration;
		this.isChatMessagingSupported = isChatMessagingSupported;
		this.isLockRoomEnabled = isLockRoomEnabled;
		// Must stay after the three assignments: Registration is an inner class whose constructor
		// reads the outer flags, so creating it earlier would see the field initial values instead
		// of the arguments.
		registration = new Registration();
	}
	
	public void setDeviceVersion(final String deviceVersion) {
		registration.deviceVersion = deviceVersion;
	}

	public void setAppId(final String appId) {
		registration.appId = appId;
	}

	public void setDeviceType(final String deviceType) {
		registration.deviceType = deviceType;
	}

	public void setClientVersion(final String clientVersion) {
		registration.clientVersion = clientVersion;
	}

	/**
	 * The same value goes into both token and resource, so the two JSON keys carry the same
	 * string.
	 */
	public void setToken(final String token) {
		registration.token = token;
		registration.resource = token;
	}
	
	/**
	 * Non-static inner class, so its constructor can read the outer instance's flags; it is
	 * serialized as the "registration" object.
	 */
	class Registration {

		@SerializedName("device-type")
		private String deviceType;
		
		@SerializedName("token")
		private String token;
		
		@SerializedName("app-id")
		private String appId;
		
		@SerializedName("resource")
		private String resource;
		
		@SerializedName("device-version")
		private String deviceVersion;
		
		@SerializedName("client-version")
		private String clientVersion;
		
		/**
		 * Starts empty and is filled only by the constructor below; the order of elements follows
		 * the order of the add calls.
		 */
		@SerializedName("pn-types")
		private List<PNType> pnTypes = new ArrayList<PNType>();
		
		/**
		 * Appends entries in a fixed order: PS_MOD, five NEW_TEXT_MSG variants when chat is
		 * supported, MSG_READ, then MUC entries. With all three flags true the list holds 1 + 5 +
		 * 1 + 8 + 4 = 19 entries; with chat supported and MUC off it holds 1 + 5 + 1 = 7; with
		 * chat off it holds 2, whatever the other two flags are.
		 */
		public Registration() {

			PNType psMod = new PNType();
			Attributes a1 = new Attributes();
			a1.silent = "on";
			a1.badge_apns = "on";
			psMod.psMod = a1;
			pnTypes.add(psMod);
			
			// The five NEW_TEXT_MSG entries differ only in msgtype, except that the chat one alone
			// also sets badge-bsft.
			if(isChatMessagingSupported) {
				PNType newTextMsgChat = new PNType();
				Attributes a2 = new Attributes();
				a2.msgtype = "chat";
				a2.silent = "auto";
				a2.badge_bsft = "on";
				a2.sound = "newtext.mp4";
				newTextMsgChat.newTextMsg = a2;
				pnTypes.add(newTextMsgChat);
				
				PNType newTextMsgGroupChat = new PNType();
				Attributes a3 = new Attributes();
				a3.msgtype = "groupchat";
				a3.silent = "auto";
				a3.sound = "newtext.mp4";
				newTextMsgGroupChat.newTextMsg = a3;
				pnTypes.add(newTextMsgGroupChat);
				
				PNType newTextMsgGroupAlias = new PNType();
				Attributes a4 = new Attributes();
				a4.msgtype = "groupAlias";
				a4.silent = "auto";
				a4.sound = "newtext.mp4";
				newTextMsgGroupAlias.newTextMsg = a4;
				pnTypes.add(newTextMsgGroupAlias);
				
				PNType newTextMsgGroupAlert = new PNType();
				Attributes a5 = new Attributes();
				a5.msgtype = "groupalert";
				a5.silent = "auto";
				a5.sound = "newtext.mp4";
				newTextMsgGroupAlert.newTextMsg = a5;
				pnTypes.add(newTextMsgGroupAlert);
				
				PNType newTextMsgGroupBroadcast = new PNType();
				Attributes a6 = new Attributes();
				a6.msgtype = "groupbroadcast";
				a6.silent = "auto";
				a6.sound = "newtext.mp4";
				newTextMsgGroupBroadcast.newTextMsg = a6;
				pnTypes.add(newTextMsgGroupBroadcast);
			}
			
			// Added regardless of the flags, so every registration has at least PS_MOD and
			// MSG_READ.
			PNType msgReadType = new PNType();
			Attributes a7 = new Attributes();
			a7.silent = "auto";
			a7.badge_apns = "off";
			a7.badge_bsft = "on";
			a7.content_available = "on";
			msgReadType.MsgRead = a7;
			pnTypes.add(msgReadType);
			
			// doMucRegistration has an effect only when chat messaging is also supported.
			if(isChatMessagingSupported && doMucRegistration) {
				
				Attributes a9;
				
				// GC_JOIN gets an Attributes with no value set, unlike the other MUC entries,
				// which all set silent.
				PNType mucGCJoinType = new PNType();
				mucGCJoinType.gcJoin = new Attributes();
				pnTypes.add(mucGCJoinType);
								
				PNType mucSelfJoinType = new PNType();
				Attributes a8 = new Attributes();
				a8.silent = "auto";
				mucSelfJoinType.mucSelfJoin = a8;
				pnTypes.add(mucSelfJoinType);
				
				PNType mucSelfLeaveType = new PNType();
				 a9 = new Attributes();
				a9.silent = "auto";
				mucSelfLeaveType.mucSelfLeave = a9;
				pnTypes.add(mucSelfLeaveType);
				
				PNType mucSelfKickType = new PNType();
				Attributes a10 = new Attributes();
				a10.silent = "auto";
				mucSelfKickType.mucSelfKick = a10;
				pnTypes.add(mucSelfKickType);
				
				PNType mucParticipantJoinType = new PNType();
				Attributes a11 = new Attributes();
				a11.silent = "auto";
				mucParticipantJoinType.mucParticipantJoin = a11;
				pnTypes.add(mucParticipantJoinType);
				
				PNType mucParticipantLeaveType = new PNType();
				Attributes a12 = new Attributes();
				a12.silent = "auto";
				mucParticipantLeaveType.mucParticipantLeave = a12;
				pnTypes.add(mucParticipantLeaveType);
				
				PNType mucParticipantKickType = new PNType();
				Attributes a13 = new Attributes();
				a13.silent = "auto";
				mucParticipantKickType.mucParticipantKick = a13;
				pnTypes.add(mucParticipantKickType);
				
				// The invite entry uses silent off, while the join, leave and kick entries above
				// use auto.
				PNType mucInviteType = new PNType();
				Attributes a14 = new Attributes();
				a14.silent = "off";
				mucInviteType.mucInvite = a14;
				pnTypes.add(mucInviteType);
				
				// Nested inside the MUC check, so these four entries need all three flags true;
				// each one reassigns a15 to a fresh Attributes, so no two entries share an object.
				if(isLockRoomEnabled) {
					
					Attributes a15;
					
					PNType mucJoinRequestType = new PNType();
					a15 = new Attributes();
					a15.silent = "off";
					mucJoinRequestType.mucJoinRequest = a15;
					pnTypes.add(mucJoinRequestType);

					PNType mucJoinAcceptedType = new PNType();
					a15 = new Attributes();
					a15.silent = "off";
					mucJoinAcceptedType.mucJoinAccepted = a15;
					pnTypes.add(mucJoinAcceptedType);
					
					PNType mucJoinRejectedType = new PNType();
					a15 = new Attributes();
					a15.silent = "off";
					mucJoinRejectedType.mucJoinRejected = a15;
					pnTypes.add(mucJoinRejectedType);
					
					PNType mucCreatedType = new PNType();
					a15 = new Attributes();
					a15.silent = "off";
					mucCreatedType.mucCreated = a15;
					pnTypes.add(mucCreatedType);
				}
			}
		}
	}
	
	/**
	 * One field per entry kind; Registration sets exactly one per instance, and under Gson's
	 * default settings the null ones are left out, so each element shows only its single key.
	 */
	class PNType {
		
		@SerializedName("PS_MOD")
		private Attributes psMod;
		
		@SerializedName("NEW_TEXT_MSG")
		private Attributes newTextMsg;
		
		@SerializedName("MSG_READ")
		private Attributes MsgRead;

		@SerializedName("MUC_SELF_JOIN")
		private Attributes mucSelfJoin;
		
		@SerializedName("MUC_SELF_KICK")
		private Attributes mucSelfKick;
		
		@SerializedName("MUC_SELF_LEAVE")
		private Attributes mucSelfLeave;
		
		@SerializedName("MUC_INVITE")
		private Attributes mucInvite;
		
		@SerializedName("MUC_PARTICIPANT_JOIN")
		private Attributes mucParticipantJoin;
		
		@SerializedName("MUC_PARTICIPANT_LEAVE")
		private Attributes mucParticipantLeave;
		
		@SerializedName("MUC_PARTICIPANT_KICK")
		private Attributes mucParticipantKick;
		
		@SerializedName("GC_JOIN")
		private Attributes gcJoin;
		
		@SerializedName("MUC_JOIN_REQUEST")
		private Attributes mucJoinRequest;
		
		@SerializedName("MUC_JOIN_ACCEPTED")
		private Attributes mucJoinAccepted;

		@SerializedName("MUC_JOIN_REJECTED")
		private Attributes mucJoinRejected;

		@SerializedName("MUC_CREATED")
		private Attributes mucCreated;
	}
	
	/**
	 * String values such as "on", "off" or "auto" under hyphenated JSON names; fields left null
	 * are omitted under Gson's default settings.
	 */
	class Attributes {

		@SerializedName("sound")
		private String sound;
		
		@SerializedName("silent")
		private String silent;
		
		@SerializedName("msgtype")
		private String msgtype;
		
		@SerializedName("badge-apns")
		private String badge_apns;
		
		@SerializedName("badge-bsft")
		private String badge_bsft;
		
		@SerializedName("mutable-content")
		private String mutable_content;
		
		@SerializedName("content-available")
		private String content_available;
	}
}
