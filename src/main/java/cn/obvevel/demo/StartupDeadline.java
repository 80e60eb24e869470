/*
 * Removes the startup overlay when run: it stops the view's redraw loop and animation, detaches it
 * from its parent and clears MainActivity.startup. The activity is held weakly, so a pending run
 * does not keep a closed activity alive.
 */
package cn.obvevel.demo;

import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;

final class StartupDeadline implements Runnable {
    private final WeakReference<MainActivity> activity;

    StartupDeadline(MainActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public void run() {
        MainActivity current = activity.get();
        if (current == null || current.isFinishing() || current.isDestroyed()) return;
        StartupView view = current.startup;
        if (view == null) return;
        try {
            view.stop();
            view.animate().cancel();
        } catch (RuntimeException ignored) {}
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup)parent).removeView(view);
        // The field is cleared only if it still points at this view, which leaves a newer overlay
        // untouched.
        if (current.startup == view) current.startup = null;
    }
}
