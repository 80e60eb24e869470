/*
 * Draws the full-screen loading screen. Each frame paints a cached or downloaded background, or a
 * gradient scene when there is none, then a rounded logo, a title, five pulsing bars and a
 * caption. refreshBackground fetches a data-URI image on a worker thread, caps and downsamples it,
 * and saves it as the PNG that the next constructor reads. It hands the bitmap to the UI thread
 * with post(). moveLogo animates logoMotion from 0 to 1 so the logo group slides toward a target,
 * and onDraw re-posts itself every 32 ms until stop() clears running.
 */
package cn.obvevel.demo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class StartupView extends View {
    private final File cache; private final Bitmap logo; private Bitmap background;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private boolean running = true;
    private final long started = SystemClock.uptimeMillis();

    public StartupView(Context context) {
        super(context); setContentDescription("\u84dd\u4fe1\u6b63\u5728\u52a0\u8f7d"); setClickable(true);
        cache = new File(context.getFilesDir(), "startup-background.png");
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.brand_icon_transparent);
        // decodeFile yields null for an unreadable file, so a broken cache falls back to the
        // painted scene.
        if (cache.isFile()) background = BitmapFactory.decodeFile(cache.getPath());
    }

    /**
     * A negative target size means no target has been set, and onDraw then keeps the logo at its
     * resting place whatever logoMotion holds.
     */
    private float logoTargetX = -1f, logoTargetY = -1f, logoTargetSize = -1f, logoMotion = 0f;

    public void moveLogo(float x, float y, float size) {
        logoTargetX = x; logoTargetY = y; logoTargetSize = size;
        // With system animations off, the logo jumps straight to the target.
        if (!ValueAnimator.areAnimatorsEnabled()) { logoMotion = 1f; invalidate(); return; }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(170);
        animator.setInterpolator(new DecelerateInterpolator());
        // Each call starts a fresh animator from 0, so the slide restarts from the resting place
        // rather than from the current position.
        animator.addUpdateListener(update -> { logoMotion = (Float)update.getAnimatedValue(); invalidate(); });
        animator.start();
    }

    public void stop() { running = false; }

    public void refreshBackground(String base) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(base + "api/v1/login-background").openConnection();
                // Redirects are not followed, so a redirect, like any other non-200 answer, leaves
                // the current background unchanged.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Gives up without changing anything once the body would pass 12 MiB (12 ×
                        // 1024 × 1024 bytes).
                        if (body.size() + read > 12 * 1024 * 1024) return;
                        body.write(buffer, 0, read);
                    }
                }

                JSONObject payload = new JSONObject(body.toString("UTF-8"));
                String data = payload.optString("image", "");
                // An absent or empty image field deletes the cached file and clears the shown
                // background, so the painted scene returns now and on later launches.
                if (data.isEmpty()) {
                    cache.delete();
                    post(() -> { background = null; invalidate(); });
                    return;
                }
                // Only PNG, JPEG and WebP data URIs are used, and anything else keeps the current
                // background; (?s) lets the base64 part span line breaks.
                if (!data.matches("(?s)^data:image/(png|jpe?g|webp);base64,.*")) return;
                byte[] image = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
                // This first decode reads only the dimensions; a non-positive size means the bytes
                // are not a decodable image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                // inSampleSize is first counted as a power-of-two exponent, then turned into the factor
                BitmapFactory.Options sampling = new BitmapFactory.Options();
                // Grows the exponent until the scaled image fits 2000 wide and 3000 tall. For 5000
                // × 4000, exponent 1 still gives 2500 wide, while exponent 2 gives 1250 × 1000, so
                // the factor becomes 4.
                while (bounds.outWidth / (1 << sampling.inSampleSize) > 2000
                        || bounds.outHeight / (1 << sampling.inSampleSize) > 3000) sampling.inSampleSize++;
                sampling.inSampleSize = 1 << sampling.inSampleSize;
                Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length, sampling);
                if (decoded == null) return;
                try (FileOutputStream output = new FileOutputStream(cache)) {
                    // The image is re-encoded as lossless PNG whatever the source format, to match
                    // the file the constructor decodes.
                    decoded.compress(Bitmap.CompressFormat.PNG, 100, output);
                }
                // The bitmap is handed to the UI thread, where onDraw reads the background field.
                post(() -> { background = decoded; invalidate(); });
            } catch (Exception ignored) {
            } finally {
                // Any failure is swallowed and the old background stays; the connection is
                // released on every exit, including the early returns.
                if (connection != null) connection.disconnect();
            }
        }, "startup-background").start();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        paint.setShader(null); paint.setAlpha(255);
        if (background != null) {
            // Center-crop: the larger ratio makes the bitmap cover the whole view, and the
            // overflow is split evenly. For example, a 1000 × 1000 bitmap in a 1080 × 1920 view
            // scales by 1.92 to 1920 × 1920 and starts at x = −420.
            float scale = Math.max(width / background.getWidth(), height / background.getHeight());
            float drawWidth = background.getWidth() * scale, drawHeight = background.getHeight() * scale;
            canvas.drawBitmap(background, null, new RectF((width - drawWidth) / 2, (height - drawHeight) / 2,
                    (width + drawWidth) / 2, (height + drawHeight) / 2), paint);
        } else {
            paint.setShader(new LinearGradient(0, 0, width, height, new int[] {0xff3e1021, 0xff9f2438, 0xffdf8b68},
                    new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(new RadialGradient(width * .77f, height * .25f, width * .9f,
                    new int[] {0x70ffdbab, 0x00f6a77a}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null); paint.setColor(0x555b142b); Path wave = new Path();
            wave.moveTo(-.1f * width, .76f * height); wave.cubicTo(.3f * width, .6f * height, .7f * width, .8f * height, 1.1f * width, .73f * height);
            wave.lineTo(width, height); wave.lineTo(0, height); wave.close(); canvas.drawPath(wave, paint);
            paint.setColor(0x88381225); wave.reset(); wave.moveTo(0, .87f * height);
            wave.cubicTo(.4f * width, .7f * height, .7f * width, .87f * height, width, .87f * height);
            wave.lineTo(width, height); wave.lineTo(0, height); wave.close(); canvas.drawPath(wave, paint);
            paint.setColor(0x99fbe1b2); Path star = new Path(); float cx = width * .8f, cy = height * .13f, r = width * .044f;
            // Ten vertices, 36° apart starting from the top (−90°), alternate between radius r and
            // 0.42r, which traces a five-pointed star.
            for (int i = 0; i < 10; i++) {
                float radius = i % 2 == 0 ? r : r * .42f;
                double angle = -Math.PI / 2 + i * Math.PI / 5;
                float x = cx + radius * (float)Math.cos(angle), y = cy + radius * (float)Math.sin(angle);
                if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close(); canvas.drawPath(star, paint);
        }
        // A faint dark wash and a dark fade over the top 96 dp cover both the bitmap and the
        // painted scene.
        paint.setShader(null); paint.setColor(0x33180a15); canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(new LinearGradient(0, 0, 0, 96 * getResources().getDisplayMetrics().density,
                new int[] {0xff360b19, 0x00360b19}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint); paint.setShader(null);

        float density = getResources().getDisplayMetrics().density;
        // The resting logo is 82 dp, or 21% of the width on narrow views, and is centered at 41%
        // of the height.
        float staticIconSize = Math.min(82 * density, width * .21f);
        float staticCenterX = width / 2f, staticCenterY = height * .41f;
        float iconSize = staticIconSize, centerX = staticCenterX, centerY = staticCenterY;
        if (logoTargetSize > 0) {
            // Blends linearly from rest to target by logoMotion; for example, a 100 px icon with a
            // 40 px target is 70 px at 0.5.
            iconSize = staticIconSize + (logoTargetSize - staticIconSize) * logoMotion;
            centerX = staticCenterX + (logoTargetX - staticCenterX) * logoMotion;
            centerY = staticCenterY + (logoTargetY - staticCenterY) * logoMotion;
        }
        paint.setAlpha(255);
        if (logo != null) {
            canvas.save(); Path iconShape = new Path();
            RectF iconRect = new RectF(centerX - iconSize / 2, centerY - iconSize / 2, centerX + iconSize / 2, centerY + iconSize / 2);
            iconShape.addRoundRect(iconRect, iconSize * .22f, iconSize * .22f, Path.Direction.CW);
            // Clips to a rounded square with corner radius at 22% of the size; save/restore keeps
            // the clip off later drawing.
            canvas.clipPath(iconShape);
            canvas.drawBitmap(logo, null, iconRect, paint);
            canvas.restore();
        }
        paint.setColor(0xfffff3e8); paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(25 * density);
        // The title, bars and caption hang below the icon's bottom edge on its center X, so they
        // move with the logo.
        float iconBottom = centerY + iconSize / 2;
        float titleY = iconBottom + 38 * density;
        canvas.drawText("\u84dd\u4fe1", centerX, titleY, paint);
        float dotsY = iconBottom + 74 * density; boolean animated = ValueAnimator.areAnimatorsEnabled();
        double time = (SystemClock.uptimeMillis() - started) / 1000.0;
        for (int i = 0; i < 5; i++) {
            // Each bar follows a sine shifted 0.65 rad per index, so the pulse travels across the
            // bars, with the height scale running from 0.35 to 1. Without animations every bar
            // stays at 0.6.
            float pulse = animated ? (float)((Math.sin(time * 6 - i * .65) + 1) / 2) : .6f;
            float scale = animated ? .35f + pulse * .65f : pulse, x = centerX + (i - 2) * 8 * density;
            paint.setColor(0xffffdeb0); float barHeight = 12 * density * scale;
            canvas.drawRoundRect(x - 1.7f * density, dotsY - barHeight, x + 1.7f * density,
                    dotsY + barHeight, 2 * density, 2 * density, paint);
        }
        paint.setTextSize(13 * density); paint.setTypeface(Typeface.DEFAULT); paint.setColor(0xffffe5d1);
        canvas.drawText("\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u5019\u2026", centerX, dotsY + 36 * density, paint);
        // Requests the next frame about 32 ms later; once stop() clears running or animations are
        // off, no further frame is requested.
        if (running && animated) postInvalidateDelayed(32);
    }
}
