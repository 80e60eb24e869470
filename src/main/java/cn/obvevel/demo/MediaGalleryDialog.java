/*
 * Shows the device's images or videos in a full-screen, three-column grid, newest first, and hands
 * the chosen content URIs to a Result callback. onCreate builds the views and calls load. load
 * queries the media store on a two-thread pool, then on the UI thread sets the status text and
 * installs an adapter whose cells fetch thumbnails on the same pool into a memory-bounded cache.
 * The finished flag lets the callback fire only once, with null when the dialog closes without a
 * choice. The closed flag keeps late background results away from the views after dismissal.
 */
package cn.obvevel.demo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaGalleryDialog extends Dialog {
    /**
     * Gets null when the dialog closes without a choice; otherwise it gets the tapped item, or the
     * selection in the order it was tapped.
     */
    interface Result { void done(Uri[] uris); }
    final Activity activity;
    final String type;
    final boolean multiple;
    final Result result;
    /**
     * Guards the callback; it is set before result.done runs, so finish and dismiss cannot both
     * report.
     */
    boolean finished = false;
    /**
     * Set in dismiss and read in tasks posted to the UI thread, so work that finishes after
     * closing changes no views.
     */
    boolean closed = false;
    /**
     * Filled on a pool thread, and read by the adapter only after the UI-thread handoff.
     */
    final ArrayList<Uri> items = new ArrayList<>();
    /**
     * Insertion order is kept, so the array that is sent lists items in the order they were
     * picked.
     */
    final LinkedHashSet<Uri> selected = new LinkedHashSet<>();
    /**
     * Shared by the listing query and every thumbnail load; dismiss shuts it down with
     * shutdownNow.
     */
    final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * The limit is 12 << 20 = 12,582,912 bytes, counted in bitmap bytes: a 240 by 240 thumbnail at
     * four bytes per pixel uses 230,400, so about 54 fit.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    TextView status; GridView grid; Button send;

    MediaGalleryDialog(Activity activity, String type, boolean multiple, Result result) {
        super(activity, android.R.style.Theme_Material_Light_NoActionBar);
        this.activity = activity; this.type = type; this.multiple = multiple; this.result = result;
    }

    /**
     * Converts dp to pixels by truncating: at density 2.5, dp(56) gives 140.
     */
    int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density); }

    /**
     * Reports the result before dismissing, so dismiss sees finished and does not also report
     * null.
     */
    void finish(Uri[] uris) {
        if (finished) return;
        finished = true;
        result.done(uris);
        dismiss();
    }

    /**
     * Runs for every way of closing, so this is where the pool is stopped and a missing choice
     * becomes null.
     */
    @Override public void dismiss() {
        closed = true;
        executor.shutdownNow();
        // Closing without a choice reports null to the caller
        if (!finished) { finished = true; result.done(null); }
        super.dismiss();
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xfffff8f2);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xfffff8f2);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(activity); back.setText("‹ 返回");
        back.setOnClickListener(v -> finish(null));
        header.addView(back, new LinearLayout.LayoutParams(dp(90), dp(56)));
        TextView title = new TextView(activity);
        title.setText(type.startsWith("video") ? "选择视频 · 相册" : "选择照片 · 相册");
        title.setTextSize(19); title.setTextColor(0xff382b31); title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        root.addView(header);
        status = new TextView(activity); status.setPadding(dp(16), dp(10), dp(16), dp(10));
        status.setText("正在读取相册…"); root.addView(status);
        grid = new GridView(activity); grid.setNumColumns(3); grid.setHorizontalSpacing(dp(4));
        grid.setVerticalSpacing(dp(4)); grid.setPadding(dp(8), dp(8), dp(8), dp(8));
        root.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        send = new Button(activity); send.setText("选择照片或视频"); send.setEnabled(false);
        send.setTextColor(0xffb62025);
        send.setOnClickListener(v -> finish(selected.toArray(new Uri[0])));
        root.addView(send, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        setContentView(root);
        // Back-button and outside cancels also count as closing without a choice.
        setOnCancelListener(d -> finish(null));
        // Called last because its UI-thread step writes to status and grid, which must exist
        // first.
        load();
    }

    void load() {
        executor.execute(() -> {
            // The generic failure text stays unless the query succeeds. A SecurityException swaps
            // in the permission text; any other exception keeps the generic text.
            String error = "相册读取失败，请返回后重试。";
            try {
                Uri collection = type.startsWith("video")
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                try (Cursor cursor = activity.getContentResolver().query(collection,
                        new String[]{MediaStore.MediaColumns._ID}, null, null,
                        MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
                    // Each row id becomes a content URI in the queried collection; a null cursor
                    // leaves the list empty.
                    if (cursor != null) while (cursor.moveToNext()) items.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                }
                error = null;
            } catch (SecurityException e) { error = "未获得相册权限，请返回后重新选择并授权。"; }
            catch (Exception ignored) {}
            final String message = error;
            activity.runOnUiThread(() -> {
                if (closed) return;
                // Shows the error if there is one, otherwise an empty-state text, otherwise the
                // item count with a hint that depends on multiple.
                status.setText(message != null ? message : items.isEmpty() ? "暂无可访问的照片或视频，请检查相册授权。"
                        : "共 " + items.size() + " 项，" + (multiple ? "点选后点击发送" : "点击即可选择"));
                grid.setAdapter(new BaseAdapter() {
                    public int getCount() { return items.size(); }
                    public Object getItem(int i) { return items.get(i); }
                    public long getItemId(int i) { return i; }
                    // convertView is ignored, so every call builds a fresh cell and starts its own
                    // thumbnail lookup.
                    public View getView(int i, View convertView, ViewGroup parent) {
                        Uri uri = items.get(i);
                        FrameLayout cell = new FrameLayout(activity);
                        // The cell height is one third of the screen width minus 32dp: with a
                        // width of 1080 px at density 2.5, that is (1080 - 80) / 3 = 333 px.
                        int h = (activity.getResources().getDisplayMetrics().widthPixels - dp(32)) / 3;
                        cell.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, h));
                        ImageView image = new ImageView(activity);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        image.setBackgroundColor(0xffe4dedb);
                        cell.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                        TextView badge = new TextView(activity);
                        badge.setText(selected.contains(uri) ? "✓" : type.startsWith("video") ? "▶" : "○");
                        badge.setTextSize(23); badge.setTextColor(0xffffffff);
                        badge.setBackgroundColor(selected.contains(uri) ? 0xffb62025 : 0x66000000);
                        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP | Gravity.RIGHT);
                        badge.setGravity(Gravity.CENTER); cell.addView(badge, p);
                        cell.setOnClickListener(v -> {
                            // In single mode, a tap returns that item at once.
                            if (!multiple) { finish(new Uri[]{uri}); return; }
                            // Toggles membership: remove returns false when the item is absent,
                            // and then the item is added.
                            if (!selected.remove(uri)) selected.add(uri);
                            // Rebuilds the cells so that the badges show the new selection; send
                            // stays disabled while nothing is selected.
                            notifyDataSetChanged(); send.setEnabled(!selected.isEmpty());
                            send.setText("发送（" + selected.size() + "）");
                        });
                        Bitmap cached = cache.get(uri.toString());
                        if (cached != null) image.setImageBitmap(cached);
                        else if (!closed) executor.execute(() -> {
                            try {
                                // Any failure is ignored, leaving the cell showing only its grey
                                // background.
                                Bitmap thumb = activity.getContentResolver().loadThumbnail(uri, new Size(240, 240), null);
                                cache.put(uri.toString(), thumb);
                                activity.runOnUiThread(() -> { if (!closed) image.setImageBitmap(thumb); });
                            } catch (Exception ignored) {}
                        });
                        return cell;
                    }
                });
            });
        });
    }
}
