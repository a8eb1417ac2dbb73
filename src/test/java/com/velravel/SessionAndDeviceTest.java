package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.velravel.receiver.SMSListener;
import com.velravel.util.ChooseImageNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/** The session time-out, the OTP read from an SMS and the picture chooser. */
@RunWith(RobolectricTestRunner.class)
public class SessionAndDeviceTest extends AppTestSupport {

    /** What the inactivity timer runs once five minutes pass without a touch. */
    private static void timerFires() throws Exception {
        ((TimerTask) BaseActivity.class.getField("logoutTimeTask").get(null)).run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void timeOutAsksToLogInAgain() throws Exception {
        signInAsAma();
        DashboardActivity dashboard = launch(DashboardActivity.class);
        timerFires();
        assertEquals("Your session has been timed out. Please login again.", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void timeOutInTheBackgroundClosesTheApp() throws Exception {
        signInAsAma();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        controller.pause().stop();
        timerFires();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void smsListenerHandsOnlyTheCodeToTheBoundListener() {
        List<String> codes = new ArrayList<>();
        SMSListener.bindListener(codes::add);
        receiveSms("Welcome to Velravel.");
        receiveSms("Your Velravel verification code is 4821. It is valid for 5 minutes.");
        SMSListener.unbindListener();
        receiveSms("Your Velravel verification code is 1357.");
        assertEquals(List.of("4821"), codes);
    }

    @Test
    public void galleryPickReturnsItsUri() {
        ChooseImageNewActivity chooser = launch(ChooseImageNewActivity.class);
        click(chooser, R.id.galleryBtn);
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(!chooser.isFinishing());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(picked, shadowOf(chooser).getResultIntent().getData());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void cameraAsksForAccessThenReturnsTheShot() {
        ChooseImageNewActivity chooser = launch(ChooseImageNewActivity.class);
        click(chooser, R.id.cameraBtn);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(chooser).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(chooser).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        chooser.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        ShadowActivity.IntentForResult shot = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(chooser).receiveResult(shot.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertEquals(thumbnail, shadowOf(chooser).getResultIntent().getParcelableExtra("data"));
    }
}
