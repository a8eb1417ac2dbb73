package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for the Firebase Instance ID service, which is Google's server and can't be had here.
 * getInstanceId() answers a completed Task (the real play-services-tasks) whose result carries a
 * push token made on the device once per install and kept in the app's own preferences.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = application().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String stored = preferences.getString("token", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            preferences.edit().putString("token", stored).apply();
        }
        final String token = stored;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    /** The real library is handed the application by its init provider; the stand-in asks the runtime. */
    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
