/*
 * Converts a Message to and from a flat JSON object for Gson, mapping each field to a fixed key.
 * windowId is stored as "thread_id", and members is stored as an array of JID handled through
 * Gson's context. Reading leaves a field unset when its key is absent or JSON null. Writing emits
 * most keys even when their value is null.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Both interface methods delegate to public methods, so the same conversion can also be called
 * directly outside Gson.
 */
public class MessageJsonAdapter implements JsonDeserializer<Message>, JsonSerializer<Message> {

    @Override
    public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return deserializeMessage(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(Message src, Type typeOfSrc, JsonSerializationContext context) {
        return serializeMessage(src, typeOfSrc, context);
    }

    public Message deserializeMessage(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        // A null element yields null. Any element that is not an object makes getAsJsonObject
        // throw IllegalStateException.
        if (json == null) {
            return null;
        }

        Message message = new Message();

        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement element;

        // Each key is copied only when it is present and not JSON null, so a missing key leaves
        // the Message default in place.
        element = jsonObject.get("msgid");
        if (element != null && !element.isJsonNull()) {
            message.setMsgId(element.getAsString());
        }

        element = jsonObject.get("thread_id");
        if (element != null && !element.isJsonNull()) {
            message.setWindowId(element.getAsString());
        }

        element = jsonObject.get("type");
        if (element != null && !element.isJsonNull()) {
            message.setType(element.getAsString());
        }

        element = jsonObject.get("customType");
        if (element != null && !element.isJsonNull()) {
            message.setCustomType(element.getAsString());
        }

        element = jsonObject.get("from");
        if (element != null && !element.isJsonNull()) {
            message.setFrom(element.getAsString());
        }

        element = jsonObject.get("to");
        if (element != null && !element.isJsonNull()) {
            message.setTo(element.getAsString());
        }

        element = jsonObject.get("participant");
        if (element != null && !element.isJsonNull()) {
            message.setParticipant(element.getAsString());
        }

        element = jsonObject.get("body");
        if (element != null && !element.isJsonNull()) {
            message.setBody(element.getAsString());
        }

        element = jsonObject.get("isSender");
        if (element != null && !element.isJsonNull()) {
            message.setIsSender(element.getAsBoolean());
        }

        element = jsonObject.get("lang");
        if (element != null && !element.isJsonNull()) {
            message.setLang(element.getAsString());
        }

        element = jsonObject.get("read");
        if (element != null) {
            message.setRead(element.getAsBoolean());
        }

        element = jsonObject.get("guestFirst");
        if (element != null && !element.isJsonNull()) {
            message.setGuestFirst(element.getAsString());
        }

        element = jsonObject.get("guestLast");
        if (element != null && !element.isJsonNull()) {
            message.setGuestLast(element.getAsString());
        }

        element = jsonObject.get("members");
        if (element != null && !element.isJsonNull()) {
            // The TypeToken keeps the generic List<JID> type so that Gson builds JID elements.
            // Gson's default handling of a List produces the ArrayList this assignment expects.
            Type collectionType = new TypeToken<List<JID>>() {}.getType();
            ArrayList<JID> members = context.deserialize(element, collectionType);
            message.setMembers(members);
        }

        element = jsonObject.get("createdTs");
        if (element != null && !element.isJsonNull()) {
            // Timestamps are read as longs, and a non-numeric string here makes getAsLong throw
            // NumberFormatException.
            message.setCreatedTs(element.getAsLong());
        }

        element = jsonObject.get("updatedTs");
        if (element != null && !element.isJsonNull()) {
            message.setUpdatedTs(element.getAsLong());
        }

        return message;
    }

    public JsonElement serializeMessage(Message src, Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject result = new JsonObject();

        // addProperty stores a null value as JSON null. deserializeMessage skips JSON null, so
        // null fields read back as unset.
        result.addProperty("msgid", src.getMsgId());

        result.addProperty("thread_id", src.getWindowId());

        result.addProperty("type", src.getType());

        // customType is written only when non-empty, so an empty string reads back as unset.
        if (!TextUtils.isEmpty(src.getCustomType())) {
            result.addProperty("customType", src.getCustomType());
        }

        result.addProperty("from", src.getFrom());

        // A message of type "groupalias" gets no "to" key. getType must be non-null at this point
        // or the equals call throws.
        if (!src.getType().equals("groupalias")) {
            result.addProperty("to", src.getTo());
        }

        result.addProperty("participant", src.getParticipant());

        result.addProperty("body", src.getBody());

        result.addProperty("isSender", src.isSender());

        result.addProperty("lang", src.getLang());

        result.addProperty("guestFirst", src.getGuestFirst());

        result.addProperty("guestLast", src.getGuestLast());

        // msgStatus is written, but deserializeMessage reads no such key, so it does not come back
        // from this JSON. The "read" key works the other way: it is read but never written.
        result.addProperty("msgStatus", src.getMsgStatus());

        Type collectionType = new TypeToken<List<JID>>() {}.getType();
        // Members are written with the same List<JID> type used on read, and a null list is
        // written as JSON null.
        result.add("members", (context.serialize(src.getMembers(), collectionType)));

        result.addProperty("createdTs", src.getCreatedTs());

        result.addProperty("updatedTs", src.getUpdatedTs());

        return result;
    }
}
