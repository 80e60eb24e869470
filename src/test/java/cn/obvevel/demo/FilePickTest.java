/*
 * Robolectric tests that call MainActivity's WebChromeClient file chooser directly and record, in
 * order, every answer the page would get. With media permission, the gallery dialog answers the
 * tapped images in tap order, or null after back. Without it, the system picker starts under
 * request code 10, and a second request first answers the pending one with null. A request from a
 * page outside the app's page gets null at once, and no activity starts.
 */
package cn.obvevel.demo;

import static cn.obvevel.demo.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.MediaStoreProvider;

/** Job 10: the page's file input, answered from the in-app gallery or the system picker. */
@RunWith(RobolectricTestRunner.class)
public class FilePickTest {
    /**
     * One entry per callback call; a null entry means nothing was chosen.
     */
    final List<Uri[]> answers = new ArrayList<>();

    /**
     * Minimal params with a single accept type; only the type and the mode matter to the chooser.
     */
    static WebChromeClient.FileChooserParams params(String type, boolean multiple) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** The page's file input, as the WebView hands it to the app. */
    void pick(MainActivity app, String type, boolean multiple) {
        web(app).getWebChromeClient().onShowFileChooser(app.web, answers::add, params(type, multiple));
        idle();
    }

    /**
     * Content URI of an image id; image(2) is the images collection URI followed by "/2".
     */
    static Uri image(long id) { return Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id); }

    /** The gallery dialog on screen, once its query has filled the grid. */
    static MediaGalleryDialog gallery() throws InterruptedException {
        MediaGalleryDialog dialog = (MediaGalleryDialog) ShadowDialog.getLatestDialog();
        // The adapter is set only once the dialog's query has finished, so the test polls for it.
        waitFor(() -> dialog.grid.getAdapter() != null);
        return dialog;
    }

    static void tap(MediaGalleryDialog dialog, int position) {
        dialog.grid.getAdapter().getView(position, null, dialog.grid).performClick();
    }

    @Test public void withMediaAccessTheGalleryAnswersTappedImagesInOrderOrNull() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity app = launchAccepted().get();
        // Three rows give ids 1 to 3, and the grid lists them newest first: position 0 is image(3)
        // and position 2 is image(1).
        for (int i = 0; i < 3; i++) app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        pick(app, "image/*", false);
        // Position 1 is image(2), and a single-mode tap answers at once.
        tap(gallery(), 1);
        pick(app, "image/*", true);
        MediaGalleryDialog multiple = gallery();
        tap(multiple, 2);
        // Tapping 2 and then 0 picks image(1) and then image(3), which is the order of the
        // expected answer.
        tap(multiple, 0);
        multiple.send.performClick();
        pick(app, "image/*", false);
        // Back closes the dialog without a choice, so the third request is answered null.
        gallery().onBackPressed();
        idle();

        assertEquals(3, answers.size());
        assertArrayEquals(new Uri[] {image(2)}, answers.get(0));
        assertArrayEquals(new Uri[] {image(1), image(3)}, answers.get(1));
        assertNull(answers.get(2));
        // Every request was answered, so nothing is left pending.
        assertNull(app.chooser);
    }

    @Test public void withoutAccessTheSystemPickerAnswersUnderRequestCodeTen() {
        MainActivity app = launchAccepted().get();
        pick(app, "image/*", true);
        // The second request answers the first with null before opening the picker again, so two
        // picker launches are queued.
        pick(app, "image/*", true);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        shadowOf(app).getNextStartedActivityForResult(); // the first request, answered null by the second
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(10, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent chosen = new Intent();
        // A multi-selection comes back as ClipData with two items.
        chosen.setClipData(ClipData.newRawUri("", image(4)));
        chosen.getClipData().addItem(new ClipData.Item(image(5)));
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, chosen);
        assertArrayEquals(new Uri[] {image(4), image(5)}, answers.get(1));

        pick(app, "application/pdf", false);
        assertEquals("*/*", shadowOf(app).peekNextStartedActivityForResult().intent.getType());
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(image(6)));
        pick(app, "image/*", false);
        // A cancel answers the page with null.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, answers.size());
        assertArrayEquals(new Uri[] {image(6)}, answers.get(2));
        assertNull(answers.get(3));
    }

    @Test public void pickFromAnUntrustedPageIsAnsweredNullAtOnce() {
        MainActivity app = launchAccepted().get();
        // Simulates navigation away, which sets trustedPage to false.
        web(app).getWebViewClient().onPageStarted(app.web, "https://elsewhere.example/", null);
        pick(app, "image/*", false);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }
}
