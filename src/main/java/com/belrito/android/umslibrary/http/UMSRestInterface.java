/*
 * Declares the Retrofit endpoints of the gateway: device registration, messages, multi-user rooms,
 * presence, vCards and contact storage, super presence and personal assistant data. Every path
 * starts with '/', so Retrofit resolves it against the host root and drops any path the base URL
 * carries. Each method returns a Call that sends nothing until executed or enqueued. @Path values
 * are bound by name, so parameter order need not match their order in the URL.
 */
package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.SuperPresenceResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Several resources come in unversioned, v2, v3 or v4 paths; the caller picks which method to use,
 * nothing here chooses between them.
 */
public interface UMSRestInterface {

    /**
     * The API version is itself a path segment here, while unregisterDevice below is fixed to v2.
     */
    @PUT("/gateway/{version}/registration/{jid}/{udid}")
    Call<RegistrationResponse> register(@Path("version") String version, @Path("jid")
            String jid, @Path("udid") String udid, @Body DeviceRegistrationRequest deviceRegistrationRequest);

    @DELETE("/gateway/v2/registration/{jid}/{udid}")
    @Headers({"Content-Type: application/json","Content-Length: 0"})
    Call<UMSResponse> unregisterDevice(@Path("jid") String jid, @Path("udid") String udid);


    /**
     * udid names the sending device; the message itself travels as the request body.
     */
    @POST("/gateway/v2/msg/send/{udid}")
    Call<SendMessageResponse> sendNewMessage(@Path("udid") String udid, @Body SendMessageRequest request);

    /**
     * The timestamp is written into the path in decimal; changelog and history differ only in that
     * path segment.
     */
    @GET("/gateway/v2/msg/changelog/{udid}/{timestamp}")
    Call<MessageResponse> getChangeLog(@Path("udid") String udid, @Path("timestamp") long timestamp);

    @GET("/gateway/v2/msg/history/{udid}/{timestamp}")
    Call<MessageResponse> getMessageHistory(@Path("udid") String udid, @Path("timestamp") long timestamp);

    /**
     * The messages to mark as read are listed in the body, not the path.
     */
    @POST("/gateway/v2/msg/read/{udid}")
    Call<UMSResponse> markMessagesAsRead(@Path("udid") String udid, @Body MessageListRequest request);

    /**
     * Takes no arguments and fixes a JSON Content-Type header.
     */
    @GET("/gateway/version")
    @Headers("Content-Type: application/json")
    Call<VersionResponse> getVersion();

    /**
     * The room details go in the body and the created room comes back as CreateRoomResponse.
     */
    @POST("/gateway/room/create/{udid}")
    Call<CreateRoomResponse> createRoomJid(@Path("udid") String udid, @Body MUCCreateRoom request);

    @POST("/gateway/room/join/{roomjid}/user/{udid}")
    Call<UMSResponse> joinRoom(@Path("udid")String udid, @Path("roomjid") String roomJid, @Body MUCJoinRoomRequest request);

    /**
     * Leaving sends a POST with no body.
     */
    @POST("/gateway/room/leave/{roomjid}/user/{udid}")
    Call<UMSResponse> leaveRoom(@Path("udid")String udid, @Path("roomjid") String roomJid);

    /**
     * Both the queue and the active room list are fetched per device id.
     */
    @GET("/gateway/room/mucqueue/user/{udid}")
    Call<MUCQueueResponse> getMUCQueue(@Path("udid")String udid);

    @GET("/gateway/room/roomlist/user/{udid}")
    Call<MUCRoomListResponse> getActiveRoomList(@Path("udid")String udid);

    /**
     * The authorisation data for the room goes in the body.
     */
    @POST("/gateway/room/authorization/{roomjid}/user/{udid}")
    Call<UMSResponse> authoriseToJoinRoom(@Path("udid")String udid, @Path("roomjid") String roomJid, @Body AuthoriseMUCJoinRoomRequest request);


    /**
     * Configuration and participant list are read with the same room and device path pair.
     */
    @GET("/gateway/room/config/{roomjid}/user/{udid}")
    Call<MUCRoomConfigResponse> getRoomConfiguration(@Path("udid")String udid, @Path("roomjid") String roomJid);

    @GET("/gateway/room/participants/{roomjid}/user/{udid}")
    Call<MUCParticipantList> getParticipantList(@Path("udid")String udid, @Path("roomjid") String roomJid);


    /**
     * The trailing slash stays in the request URL; guest accept and reject share the
     * MUCGuestRequest body, which the subscriber variants below reuse.
     */
    @POST("/gateway/room/accept/{roomjid}/user/{udid}/guest/{guestjid}/")
    Call<UMSResponse> acceptGuestUser(@Path("udid")String udid, @Path("roomjid")String roomJid, @Path("guestjid")String guestjid, @Body MUCGuestRequest req);

    @POST("/gateway/room/reject/{roomjid}/user/{udid}/guest/{guestjid}/")
    Call<UMSResponse> rejectGuestUser(@Path("udid")String udid, @Path("roomjid")String roomJid, @Path("guestjid")String guestjid, @Body MUCGuestRequest req);

    /**
     * Same shape as the guest methods, with the subscriber jid in place of the guest jid.
     */
    @POST("/gateway/room/accept/{roomjid}/user/{udid}/subscriber/{subscriberJid}/")
    Call<UMSResponse> acceptSubscriber(@Path("udid")String udid, @Path("roomjid")String roomJid, @Path("subscriberJid")String subscriberJid, @Body MUCGuestRequest req);

    @POST("/gateway/room/reject/{roomjid}/user/{udid}/subscriber/{subscriberJid}/")
    Call<UMSResponse> rejectSubscriber(@Path("udid")String udid, @Path("roomjid")String roomJid, @Path("subscriberJid")String subscriberJid, @Body MUCGuestRequest req);

    /**
     * The room jid is the first parameter here, and the raw body is returned for the caller to
     * parse.
     */
    @POST("/gateway/room/config/{roomJid}/user/{udid}")
    Call<ResponseBody> setRoomConfig(@Path("roomJid")String roomJid, @Path("udid")String udid,@Body MUCRoomSetConfig req);

    /**
     * Unversioned presence lookup; the v2 method below takes the same request and response types.
     */
    @POST("/gateway/presence/get")
    Call<PresenceInfoResponse>getPresenceInfo(@Body PresenceInfoRequest request);

    /**
     * The PresenceBean is sent as the body for the given jid.
     */
    @PUT("/gateway/presence/set/{jid}/")
    Call<SetPresenceInfoResponse> setPresenceInfo(@Path("jid") String jid, @Body PresenceBean presenceType);

    /******************************************************************************** v2 methods **********************************************************************************/
    @POST("/gateway/v2/presence/get")
    Call<PresenceInfoResponse> getV2PresenceInfo(@Body PresenceInfoRequest request);

    /**
     * The vCard is written per jid, while getVCards below reads several through one request body.
     */
    @PUT("/gateway/v2/userinfo/vcard/{jid}/")
    Call<SetVCardResponse>setVCard(@Path("jid")String jid,@Body SetVCardRequest request);

    @POST("/gateway/v2/userinfo/vcard")
    Call<VCardResponse> getVCards(@Body VCardsRequest vCardsRequest);

    /**
     * Stores contacts for the given jid; getContactStorage reads by timestamp alone, without a
     * jid.
     */
    @PUT("/gateway/v2/userinfo/contactstorage/{jid}/")
    Call<UMSResponse> setContactStorage(@Path("jid")String jid,@Body SetContactStorageRequest request);

    @GET("/gateway/userinfo/contactstorage/{timestamp}")
    Call<ContactStorageResponse> getContactStorage(@Path("timestamp")long timestamp);

    /**
     * POST adds and DELETE on the same path removes a presence subscription; neither sends a body.
     */
    @POST("/gateway/userinfo/subscription/{udid}/{jid}/")
    Call<UMSResponse> addPresenceSubscription(@Path("udid") String udid, @Path("jid") String jid);

    @DELETE("/gateway/userinfo/subscription/{udid}/{jid}/")
    Call<UMSResponse> deletePresenceSubscription(@Path("udid") String udid, @Path("jid") String jid);

    /*************************** Super Presence ****************************************/

    @GET("/gateway/superpresence/{udid}")
    Call<SuperPresenceResponse> getSuperPresence(@Path("udid")String udid);

    /**
     * Posting sets the shown super presence and DELETE on the same path clears it.
     */
    @POST("/gateway/superpresence/show/{udid}")
    Call<UMSResponse> showSuperPresence(@Path("udid")String udid, @Body ShowPresenceRequest showPresenceRequest);

    @DELETE("/gateway/superpresence/show/{udid}")
    Call<UMSResponse> deleteSuperPresence(@Path("udid")String udid);

    /**
     * Free text and location each have their own POST to set and DELETE to clear.
     */
    @POST("/gateway/superpresence/freetext/{udid}")
    Call<UMSResponse> setSuperPresenceFreeText(@Path("udid")String udid, @Body FreeTextRequest freeTextRequest);

    @DELETE("/gateway/superpresence/freetext/{udid}")
    Call<UMSResponse> deleteSuperPresenceFreeText(@Path("udid")String udid);

    @POST("/gateway/superpresence/location/{udid}")
    Call<UMSResponse> setSuperPresenceLocation(@Path("udid")String udid, @Body LocationRequest locationRequest);

    /**
     * The v3 and v4 show calls each take their own request type but share the UMSResponse result.
     */
    @POST("/gateway/v3/superpresence/show/{udid}")
    Call<UMSResponse> showSuperPresenceV3(@Path("udid") String udid, @Body ShowPresenceRequestV3 showPresenceRequestV3);

    @DELETE("/gateway/v3/superpresence/show/{udid}")
    Call<UMSResponse> deleteSuperPresenceV3(@Path("udid") String udid);

    @POST("/gateway/v4/superpresence/show/{udid}")
    Call<UMSResponse> showSuperPresenceV4(@Path("udid") String udid, @Body ShowPresenceRequestV4 showPresenceRequestV4);

    @DELETE("/gateway/v4/superpresence/show/{udid}")
    Call<UMSResponse> deleteSuperPresenceV4(@Path("udid") String udid);

    @DELETE("/gateway/superpresence/location/{udid}")
    Call<UMSResponse> deleteSuperPresenceLocation(@Path("udid")String udid);

    /**
     * Location text has only a setter here.
     */
    @POST("/gateway/superpresence/locationtext/{udid}")
    Call<UMSResponse> setSuperPresenceLocationText(@Path("udid")String udid, @Body LocationTextRequest locationTextRequest);

    /**********************************************************   PA  **************************************************************************/

    @GET("/gateway/v2/personalassistant/{udid}")
    Call<UMSPersonalAssistantData> getV2PersonalAssistantData(@Path("udid")String udid);

    /**
     * Unversioned variant returning the same type as the v2 call.
     */
    @GET("/gateway/personalassistant/{udid}")
    Call<UMSPersonalAssistantData> getPersonalAssistantData(@Path("udid")String udid);

}
