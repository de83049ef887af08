/*
 * Holds a session's integer id and access token, which Gson maps to and from the JSON keys "id"
 * and "access_token".
 */
package io.draveza.model;

import com.google.gson.annotations.SerializedName;

public class Session {
    @SerializedName("id")
    int sessionId;

    @SerializedName("access_token")
    String accessToken;

    public int getId() {
        return sessionId;
    }

    public void setId(int id) {
        this.sessionId = id;
    }

    public String getAccess_token() {
        return accessToken;
    }

    public void setAccess_token(String access_token) {
        this.accessToken = access_token;
    }
}
