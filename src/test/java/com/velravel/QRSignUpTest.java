package com.velravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velravel.util.Constant;
import com.velravel.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

/** The QR code of {app, mobile, name} is drawn, uploaded and its address saved. */
@RunWith(RobolectricTestRunner.class)
public class QRSignUpTest extends AppTestSupport {

    @Test
    public void drawsUploadsAndCompletes() throws Exception {
        QRSignUpActivity activity = launch(QRSignUpActivity.class, new Intent(app, QRSignUpActivity.class)
                .putExtra("name", "Ama Mensah").putExtra("mobile", AMA));
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.doneTickIv)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        JSONObject content = new JSONObject(text);
        assertEquals("velravel", content.getString("app"));
        assertEquals(AMA, content.getString("mobile"));
        assertEquals("Ama Mensah", content.getString("name"));

        waitFor(() -> !Utils.getPreferenceValues(app, Constant.QRCODE_PIC).isEmpty());
        try (InputStream in = new URL(Utils.getPreferenceValues(app, Constant.QRCODE_PIC)).openStream()) {
            byte[] jpeg = in.readAllBytes();
            assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        }

        click(activity, R.id.setupCompleteBtn);
        waitForStart(activity, LoginActivity.class);
        assertTrue(activity.isFinishing());
    }
}
