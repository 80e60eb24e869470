package cn.obvevel.demo;

import static cn.obvevel.demo.Support.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Job 3: the startup background from the stub server's api/v1/login-background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupBackgroundTest {
    static byte[] png(int width, int height, int padding) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        out.write(new byte[padding]);
        return out.toByteArray();
    }

    static Bitmap shown(StartupView view) throws Exception {
        Field field = StartupView.class.getDeclaredField("background");
        field.setAccessible(true);
        return (Bitmap) field.get(view);
    }

    static int cachedWidth(MainActivity app) {
        Bitmap cached = BitmapFactory.decodeFile(new File(app.getFilesDir(), "startup-background.png").getPath());
        return cached == null ? -1 : cached.getWidth();
    }

    /** Starts the app with the consent given and waits for its background refresh. */
    static MainActivity start() throws Exception {
        MainActivity app = launchAccepted().get();
        join("startup-background");
        return app;
    }

    static void refresh(MainActivity app, String base) throws Exception {
        app.startup.refreshBackground(base);
        join("startup-background");
    }

    @Test public void backgroundIsFetchedOnConsentCachedAndShownAtNextStart() throws Exception {
        stub("background", png(40, 60, 0), "image/png");
        MainActivity app = start();
        assertEquals(40, cachedWidth(app));
        assertEquals(60, shown(app.startup).getHeight());
        assertEquals(40, shown(new StartupView(app)).getWidth());
    }

    @Test public void badAnswersLeaveTheCacheAndAnEmptyImageRevertsToGradient() throws Exception {
        stub("background", png(40, 60, 0), "image/png");
        MainActivity app = start();
        stub("background", png(80, 80, 13 << 20), "image/png");
        refresh(app, "https://chat.example/");
        stub("background", png(80, 80, 0), "text/plain");
        refresh(app, "https://chat.example/");
        refresh(app, "https://chat.example/missing/");
        assertEquals(40, cachedWidth(app));
        assertEquals(40, shown(app.startup).getWidth());

        stub("background", new byte[0], null);
        refresh(app, "https://chat.example/");
        assertFalse(new File(app.getFilesDir(), "startup-background.png").exists());
        assertNull(shown(app.startup));
    }

    @Config(qualifiers = "xhdpi")
    @Test public void pageGlidesTheLogoToItsOwnLogo() throws Exception {
        MainActivity app = start();
        bridge(app).startupLogo(40, 300, 48);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Bitmap frame = Bitmap.createBitmap(app.startup.getWidth(), app.startup.getHeight(), Bitmap.Config.ARGB_8888);
        app.startup.draw(new Canvas(frame));
        float density = app.getResources().getDisplayMetrics().density;
        int pixel = frame.getPixel((int) (40 * density), (int) (300 * density));
        // The brand icon is blue; the background around it, drawn or fetched, is not.
        assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 120);
    }
}
