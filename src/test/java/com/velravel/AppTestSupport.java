package com.velravel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.velravel.util.Constant;
import com.velravel.util.Urls;
import com.velravel.util.Utils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: the stand-in server from stubs/ running on this machine where Urls
 * points, reset to its seed before each test, and this device's ANDROID_ID set to the one the seed
 * gives Ama Mensah's account (241234567, PIN 1234).
 */
public abstract class AppTestSupport {
    static final String DEVICE = "a1b2c3d4e5f60718";
    static final String AMA = "241234567", KOFI = "201234567";
    static final String SEED = "stubs/server/seed.txt";

    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server("start", new Class<?>[]{int.class, String.class}, URI.create(Urls.BASE_URL).getPort(), SEED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    /**
     * Calls the stand-in server's static methods through the JVM's own class loader, so that one
     * server serves every Robolectric sandbox.
     */
    static Object server(String method, Class<?>[] types, Object... args) throws Exception {
        Class<?> c = ClassLoader.getSystemClassLoader().loadClass("com.velravel.stubserver.StubServer");
        Method m = c.getMethod(method, types);
        return m.invoke(null, args);
    }

    static Object server(String method, String arg) throws Exception {
        return server(method, new Class<?>[]{String.class}, arg);
    }

    /** Restarts the server's data from the seed file with these records added (later settings win). */
    static void useSeed(String... records) throws Exception {
        java.nio.file.Path seed = java.nio.file.Files.createTempFile("seed", ".txt");
        java.nio.file.Files.write(seed, java.nio.file.Files.readAllLines(java.nio.file.Paths.get(SEED)));
        java.nio.file.Files.write(seed, java.util.Arrays.asList(records), java.nio.file.StandardOpenOption.APPEND);
        server("reset", seed.toString());
    }

    @SuppressWarnings("unchecked")
    static String lastSms(String mobile) throws Exception {
        List<String> texts = (List<String>) server("messages", mobile);
        return texts.get(texts.size() - 1);
    }

    /** Stores what a login leaves, as Ama on this device. */
    void signInAsAma() {
        Utils.savePreferenceValues(app, Constant.ID, "1");
        Utils.savePreferenceValues(app, Constant.MOBILE, AMA);
        Utils.savePreferenceValues(app, Constant.FULL_NAME, "Ama Mensah");
        Utils.savePreferenceValues(app, Constant.EMAIL, "ama@velravel.local");
        Utils.savePreferenceValues(app, Constant.DEVICE_TOKEN_SERVER, DEVICE);
        Utils.savePreferenceValues(app, Constant.IS_FIRST_LOGIN, "Yes");
    }

    /** A picture in the gallery, as the content Uri that the gallery hands back. */
    Uri galleryPicture() {
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** The width of the bitmap an image view shows. */
    static int shownWidth(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    /** Runs the main looper, letting real server replies arrive, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent waitForStart(Activity activity, Class<?> next) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(activity).peekNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(next.getName())) {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return true;
            }
            return false;
        });
        return started[0];
    }

    /** An incoming SMS as the phone broadcasts it: one SMS-DELIVER PDU, text in UCS-2. */
    void receiveSms(String text) {
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        // no SMSC; SMS-DELIVER; sender 2335000 (7 digits, international); PID; DCS UCS-2; time stamp
        pdu.writeBytes(new byte[]{0x00, 0x04, 0x07, (byte) 0x91, 0x32, 0x53, 0x00, (byte) 0xF0, 0x00, 0x08,
                0x62, 0x21, 0x71, 0x10, 0x00, 0x00, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        Intent sms = new Intent(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog's message, for framework and AppCompat alert dialogs alike. */
    static String dialogMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits for a shown dialog that holds the view id (the OTP dialogs). */
    static android.app.Dialog waitForDialogWith(int id) {
        waitFor(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id) != null;
        });
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest alert dialog, framework or AppCompat. */
    static void clickDialogButton(int which) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((android.widget.EditText) activity.findViewById(id)).setText(text);
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
    }
}
