// Stand-in for Firebase's InstanceIdResult (Firebase is served by no registry here).
package com.google.firebase.iid;

/**
 * the result of an instance-id request
 */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
