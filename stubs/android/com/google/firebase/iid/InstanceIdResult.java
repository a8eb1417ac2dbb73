package com.google.firebase.iid;

/** Stand-in for Firebase Instance ID's result (Google's service can't be had here). */
public interface InstanceIdResult {
    String getToken();
}
