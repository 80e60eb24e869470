/*
 * Robolectric tests of the bridge's call audio methods and of media saving through GallerySaver.
 * Before each test, a stub MediaStore provider is registered under the "media" authority. The
 * audio tests set the communication devices that the shadow AudioManager reports and read the JSON
 * returned by each bridge call. The media tests save data URLs or streams, then read the newest
 * row and its bytes back from the images or videos collection.
 */
package cn.obvevel.demo;

import static android.media.AudioDeviceInfo.*;
import static cn.obvevel.demo.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaStoreProvider;

/** Jobs 8 and 9: call audio and saving media, called by the page through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    @Before public void mediaStore() {
        // Registered before each test, so MediaStore content URIs resolve to the stub.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * A device of one type, for setAvailableCommunicationDevices.
     */
    static AudioDeviceInfo device(int type) { return AudioDeviceInfoBuilder.newBuilder().setType(type).build(); }

    static String route(String json) throws Exception { return new JSONObject(json).getString("route"); }

    @Test public void callAudioGoesThroughTheBridgeAndEndsWithTheActivity() throws Exception {
        ActivityController<MainActivity> controller = launchAccepted();
        MainActivity.Bridge page = bridge(controller.get());
        AudioManager audio = controller.get().getSystemService(AudioManager.class);
        shadowOf(audio).setAvailableCommunicationDevices(List.of(device(TYPE_BUILTIN_EARPIECE), device(TYPE_BUILTIN_SPEAKER)));
        // Before audioBegin, audioSpeaker returns an error instead of changing the route.
        assertEquals("通话音频尚未开启", new JSONObject(page.audioSpeaker(true)).getString("error"));
        assertTrue(new JSONObject(page.audioBegin()).getBoolean("active"));
        assertEquals("speaker", route(page.audioSpeaker(true)));
        // Once begun, the audio mode is MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals("earpiece", route(page.audioSpeaker(false)));
        JSONObject state = new JSONObject(page.audioState());
        assertTrue(state.getBoolean("active") && !state.getBoolean("speaker"));
        // Destroying the activity ends audio through onDestroy, which restores MODE_NORMAL and
        // clears the communication device.
        controller.destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
    }

    @Test public void routeFailsWithoutItsDeviceAndEndRestoresTheSystemRoute() throws Exception {
        MainActivity.Bridge page = bridge(launchAccepted().get());
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        shadowOf(audio).setAvailableCommunicationDevices(List.of(device(TYPE_BUILTIN_EARPIECE)));
        page.audioBegin();
        // With only an earpiece present, the speaker route fails and the earpiece route succeeds.
        assertEquals("无法切换到扬声器，请检查系统音频设置", new JSONObject(page.audioSpeaker(true)).getString("error"));
        assertEquals("earpiece", route(page.audioSpeaker(false)));
        shadowOf(audio).setAvailableCommunicationDevices(List.of(device(TYPE_BUILTIN_SPEAKER)));
        // With only a speaker present, the earpiece route fails.
        assertEquals("未找到可用的听筒或耳机", new JSONObject(page.audioSpeaker(false)).getString("error"));
        // After end, the route is "system" and active is false.
        assertEquals("{\"ok\":true,\"active\":false,\"supported\":true,\"speaker\":false,\"route\":\"system\"}",
                page.audioEnd());
    }

    static String dataUrl(String type, byte[] bytes) {
        // The MIME encoder breaks lines every 76 characters, and the saves below still succeed, so
        // wrapped base64 is accepted.
        return "data:" + type + ";base64," + Base64.getMimeEncoder().encodeToString(bytes);
    }

    /** The newest published item of a collection: its name, path, type and bytes. */
    static List<Object> newest(Uri collection) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.MIME_TYPE}, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            // Returns null when the collection is empty.
            if (!cursor.moveToFirst()) return null;
            try (InputStream in = resolver.openInputStream(Uri.withAppendedPath(collection, cursor.getString(0)))) {
                return Arrays.asList(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        Base64.getEncoder().encodeToString(in.readAllBytes()));
            }
        }
    }

    @Test public void savedMediaIsPublishedInTheGalleryAndToasted() throws Exception {
        MainActivity.Bridge page = bridge(launchAccepted().get());
        // 70000 bytes of a repeating pattern, so a lost or reordered chunk fails the byte
        // comparison.
        byte[] png = new byte[70000];
        for (int i = 0; i < png.length; i++) png[i] = (byte) (i * 31);
        page.saveMedia(dataUrl("image/png", png), "cat.png", "image/png");
        // Waits for the save thread, so the toast and the row both exist before the checks.
        join("save-media");
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("cat.png", "Pictures/蓝信", "image/png", Base64.getEncoder().encodeToString(png)),
                newest(IMAGES));
        byte[] mp4 = Arrays.copyOf(png, 999);
        // A name without an extension gets ".mp4" from the type, and the file lands under Movies.
        page.saveMedia(dataUrl("video/mp4", mp4), "clip", "video/mp4");
        join("save-media");
        assertEquals(Arrays.asList("clip.mp4", "Movies/蓝信", "video/mp4", Base64.getEncoder().encodeToString(mp4)),
                newest(VIDEOS));
    }

    @Test public void unsupportedTypesAreRefusedAndFailedSavesLeaveNoItem() throws Exception {
        MainActivity.Bridge page = bridge(launchAccepted().get());
        page.saveMedia(dataUrl("image/svg+xml", new byte[9]), "logo.svg", "image/svg+xml");
        // The type is refused before any thread starts, so idle is enough here.
        idle();
        assertEquals("不支持保存此类型的文件", ShadowToast.getTextOfLatestToast());
        // An empty payload fails the save and gives the failure toast.
        page.saveMedia("data:image/png;base64,", "empty.png", "image/png");
        join("save-media");
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(IMAGES, "1"), null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // The size limit is checked before anything is created, and a short copy is removed again.
        assertThrows(IOException.class, () -> GallerySaver.save(resolver, new ByteArrayInputStream(new byte[1]),
                "big.png", "image/png", GallerySaver.MAX_BYTES + 1, (w, t) -> {}));
        assertThrows(IOException.class, () -> GallerySaver.save(resolver, new ByteArrayInputStream(new byte[5]),
                "short.png", "image/png", 6, (w, t) -> {}));
        // Neither failed save left a row at id 1 or id 2.
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(IMAGES, "2"), null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test public void typeAndNameRules() throws Exception {
        // The type is lowercased and its parameters dropped: "Image/PNG; charset=x" gives
        // image/png.
        assertEquals("image/png", GallerySaver.mediaType("Image/PNG; charset=x", null));
        // A generic type falls back to the extension, ignoring case: a.JPG gives image/jpeg.
        assertEquals("image/jpeg", GallerySaver.mediaType("application/octet-stream", "a.JPG"));
        assertNull(GallerySaver.mediaType("", "no-extension"));
        // A declared non-media type is not overridden by the name's extension.
        assertNull(GallerySaver.mediaType("text/plain", "a.png"));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String longName = "x".repeat(130);
        for (String name : new String[] {"a/b\\c\n", ".png", longName}) {
            GallerySaver.save(resolver, new ByteArrayInputStream(new byte[1]), name, "image/png", 1, (w, t) -> {});
        }
        List<String> names = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(IMAGES,
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        // Slashes, a backslash and a newline each become "_"; ".png" alone gains another ".png";
        // 130 x's are cut to 120 before ".png" is added.
        assertEquals(Arrays.asList("x".repeat(120) + ".png", ".png.png", "a_b_c_.png"), names);
    }
}
