package com.zalreza.gogodroid.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** What the server stand-in keeps, read by the job tests (copies). */
public final class ServerState {
    private ServerState() {
    }

    /** The stored user with this e-mail, or null. */
    public static JsonObject user(StandInServer server, String email) {
        String id = server.api.mUserIdsByEmail.get(email.toLowerCase(Locale.US));
        JsonObject user = id == null ? null : server.api.mUsers.get(id);
        return user == null ? null : user.deepCopy();
    }

    /** The stored user whose field has that value (a provider's id), or null. */
    public static JsonObject userWith(StandInServer server, String field, String value) {
        for (JsonObject user : server.api.mUsers.values()) {
            if (user.has(field) && !user.get(field).isJsonNull() && value.equals(user.get(field).getAsString())) {
                return user.deepCopy();
            }
        }
        return null;
    }

    /** The user's in-app notifications, newest first. */
    public static List<JsonObject> notifications(StandInServer server, String email) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        JsonObject user = user(server, email);
        List<JsonObject> notes = user == null ? null : server.api.mNotifications.get(user.get("id").getAsString());
        if (notes != null) {
            for (JsonObject note : notes) {
                out.add(note.deepCopy());
            }
        }
        return out;
    }
}
