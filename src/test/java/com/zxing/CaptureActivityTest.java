package com.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alnovik.checkme.util.PrefsHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zxing.camera.PictureCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private static final String LEFT = "AB112233441040307123400000064000000640000000012345678ABCDEFGHIJKLMNOPQRSTUV==:**********:2:2:1:牛奶:1:32:";
    private static final String RIGHT = "**麵包:1:32";

    @After
    public void lensOff() {
        PictureCamera.aim(null);
    }

    @Test
    public void joinsTheTwoQrHalvesOfAnEInvoice() throws Exception {
        aimAt(BarcodeFormat.QR_CODE, 300, 300, LEFT, RIGHT);
        Intent result = scan(1);
        assertEquals(LEFT + "!@$" + RIGHT, result.getStringExtra("result"));
        assertFalse(result.getBooleanExtra("inputInvoice", true));
    }

    @Test
    public void readsABarcode() throws Exception {
        aimAt(BarcodeFormat.CODE_128, 400, 120, "CM-4710088-001");
        Intent result = scan(0);
        assertEquals("CM-4710088-001", result.getStringExtra("result"));
    }

    /** Starts the scanner in the given mode, lets it read the lens's picture, returns its result. */
    private Intent scan(int scannerType) {
        PrefsHelper.savePreference(RuntimeEnvironment.getApplication(), "scannerType", scannerType);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /** Draws the codes side by side on white into a PNG file, and aims the camera at it. */
    private static void aimAt(BarcodeFormat format, int width, int height, String... texts) throws Exception {
        BufferedImage picture = new BufferedImage(width * texts.length + 40, height + 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                picture.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int i = 0; i < texts.length; i++) {
            BitMatrix code = new MultiFormatWriter().encode(texts[i], format, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (code.get(x, y)) {
                        picture.setRGB(20 + i * width + x, 20 + y, 0);
                    }
                }
            }
        }
        File file = File.createTempFile("lens", ".png");
        file.deleteOnExit();
        ImageIO.write(picture, "png", file);
        PictureCamera.aim(file.getPath());
    }
}
