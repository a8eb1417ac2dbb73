package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.velravel.util.Constant;
import com.velravel.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** The launcher entry starts SplashActivity, which asks for SMS access and then moves on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    private SplashActivity launchFromLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);
        main.setClassName(app, found.get(0).activityInfo.name);
        return (SplashActivity) Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(SplashActivity.class), main).setup().get();
    }

    @Test
    public void firstStartAsksForSmsThenOpensVerification() throws Exception {
        SplashActivity splash = launchFromLauncher();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECEIVE_SMS, asked[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        splash.onRequestPermissionsResult(3, asked, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(VerifyMobileActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartsOpenLoginAfterTwoSeconds() throws Exception {
        Utils.savePreferenceValues(app, Constant.IS_FIRST_LOGIN, "Yes");
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        SplashActivity splash = launchFromLauncher();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
