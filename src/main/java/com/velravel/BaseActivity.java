/*
 * Runs an inactivity countdown that is shared by every screen deriving from this activity.
 * Starting the screen and each user interaction cancel the pending countdown and schedule a new
 * five-minute one on a fresh Timer. The countdown's state sits in two static fields, so one
 * countdown covers all such screens. When it fires, a stopped screen finishes every activity in
 * its task. A visible screen instead shows a dialog that cannot be cancelled, and its button opens
 * LoginActivity in a cleared task.
 */
package com.velravel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.velravel.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {

    /**
     * Written by onStart and onStop on the main thread and read by the task on the Timer's own
     * thread.
     */
    private boolean isAppInBackground = false;
    private String TAG = "BaseActivity";
    /**
     * These are static so that one countdown spans every screen. Each restart replaces both
     * objects, because a cancelled Timer cannot schedule again.
     */
    public static Timer timer;
    public static LogOutTimerTask logoutTimeTask;
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart...");
        isAppInBackground = false;
        startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop...");
        isAppInBackground = true;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Log.i(TAG, "onUserInteraction...");
        // Any touch or key event resets the five minutes.
        startTimer();
    }

    /**
     * An inner class, so it acts on the activity instance that scheduled it. Its run() executes on
     * the Timer thread, not the UI thread.
     */
    private class LogOutTimerTask extends TimerTask {

        /** Whether this countdown was started by the given screen. */
        boolean startedBy(BaseActivity activity) {
            // onDestroy uses this to tell its own countdown apart from one a later screen started.
            return activity == BaseActivity.this;
        }

        @Override
        public void run() {
            Utils.hideSoftKeyboard(BaseActivity.this);
            // close the app when in background, otherwise ask the user to log in again
            if (isAppInBackground) {
                BaseActivity.this.finishAffinity();
                Log.i(TAG, "run()...isAppInBackground==" + isAppInBackground);
            } else {
                Log.i(TAG, "run()...isAppInBackground==" + isAppInBackground);
                // The dialog has to be built on the UI thread, so it is posted there.
                BaseActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        timedOutDialog();
                    }
                });
            }

        }
    }

    /**
     * Reset Inactivity Timer (five minutes)
     */
    public synchronized void startTimer() {
        // cancelTimer leaves both fields null, so the two checks below pass on every call and a
        // new Timer and task are always created.
        cancelTimer();
        Log.i(TAG, "startTimer()...timer==" + timer + "==logoutTimeTask==" + logoutTimeTask);
        if (timer == null) {
            timer = new Timer();
        }
        if (logoutTimeTask == null) {
            logoutTimeTask = new LogOutTimerTask();
            // 300000 ms is 300 s, or five minutes. The task is scheduled once and does not repeat.
            timer.schedule(logoutTimeTask, 300000L);
        }
    }

    public synchronized void cancelTimer() {
        Log.i(TAG, "cancelTimer()...timer==" + timer + "==logoutTimeTask==" + logoutTimeTask);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (logoutTimeTask != null) {
            logoutTimeTask.cancel();
            logoutTimeTask = null;
        }
    }

    private void timedOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your session has been timed out. Please login again.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the current task, so LoginActivity is
                        // left alone in it and Back cannot return to the timed-out screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
        alert = builder.create();
        alert.setTitle("Alert !");
        alert.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the timeout dialog so that its window does not outlive this activity.
        if (alert != null)
            alert.dismiss();
        // The countdown of a destroyed screen goes with it; one that another screen has started
        // since stays.
        if (logoutTimeTask != null && logoutTimeTask.startedBy(this))
            cancelTimer();
    }
}
