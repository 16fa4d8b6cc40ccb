// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (served only as an Android
// AAR). getToken() returns the last token the messaging service stand-in received.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
