/*
 * Runs the whole app in one Robolectric process. Each activity the app starts is built and resumed
 * here and recorded in started, which serves as the back stack for current(), opened() and the
 * permission answers. follow() alternates between draining the main looper, opening started
 * intents in the order the app started them, and advancing simulated time in 250 ms steps. Intents
 * without a component go to external and are never opened. One AppDriver holds the state of one
 * test.
 */
package net.telnorel.ggcarry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric, as Android would do it: launches activities, answers
 * permission requests as a user who allows them, runs the main looper while the app's background
 * tasks talk to the backend, and starts each activity that the app itself starts.
 */
public class AppDriver {
    public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** Intents for other apps or the system (a browser, the permission screen). */
    public final List<Intent> external = new ArrayList<>();
    private final List<Intent> pending = new ArrayList<>();
    /**
     * Keyed by identity: getLastRequestedPermission keeps returning the same request object, and
     * each request must be answered only once.
     */
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Launches the app as the launcher does and follows it for up to the given simulated time. */
    public Activity launch(long millis) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        return start(intent, millis);
    }

    /** From the app's start: logs in on the login screen as a user would and goes on to MainActivity. */
    public Activity loginFromStart(String id, String password) {
        // launch returns whatever screen is current after 5000 ms of simulated time, which
        // includes WelcomeActivity's 1000 ms delay. The field lookups below assume that screen is
        // the login screen.
        Activity login = launch(5000);
        ((android.widget.EditText) login.findViewById(R.id.login_editText_userId)).setText(id);
        ((android.widget.EditText) login.findViewById(R.id.login_editText_userPwd)).setText(password);
        login.findViewById(R.id.login_button_submit).performClick();
        return follow(1000);
    }

    /** Clicks a view of the current screen and follows the app. */
    public Activity click(int id, long millis) {
        current().findViewById(id).performClick();
        return follow(millis);
    }

    public Activity start(Intent intent, long millis) {
        open(intent);
        return follow(millis);
    }

    /** Runs the app until it is quiet or the simulated time is spent, opening what it starts. */
    public Activity follow(long millis) {
        long spent = 0;
        // Started intents are drained before any time passes, so screens started one after another
        // all open without advancing the clock; time moves only when nothing new has been started.
        while (true) {
            settle();
            Intent next = nextStarted();
            if (next != null) {
                if (next.getComponent() != null) {
                    open(next);
                } else {
                    external.add(next);
                }
                continue;
            }
            // For example, follow(1000) advances the clock four times by 250 ms, settling and
            // opening new screens after each step; follow(0) only settles and opens what is
            // already pending.
            if (spent >= millis) {
                return current();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            spent += 250;
        }
    }

    /**
     * The earliest started activity not yet followed: Robolectric hands out the latest first, but
     * Android stacks them in the order the app started them.
     */
    private Intent nextStarted() {
        // Robolectric yields the newest start first, so inserting each at index 0 restores start
        // order. For example, if the app starts A then B, the shadow yields B then A, and latest
        // becomes [A, B].
        List<Intent> latest = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            latest.add(0, i);
        }
        // pending keeps intents that have not been opened yet across calls, so each call returns
        // only the oldest one.
        pending.addAll(latest);
        return pending.isEmpty() ? null : pending.remove(0);
    }

    /** Idles the main looper until the background tasks have stopped posting to it. */
    public void settle() {
        int quiet = 0;
        // Stops after four quiet rounds in a row, or after 400 rounds. Each round sleeps 25 ms of
        // real time so background threads can post their results, which limits a call to about 10
        // s of sleeping.
        for (int i = 0; i < 400 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Answered between idles, so an activity waiting for a permission result gets it
            // before the looper is checked again.
            grantRequestedPermissions();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            // Any busy round resets the count, so the four quiet rounds must come one after
            // another.
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and stops settling early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** How many screens of the given type the app has opened so far. */
    public long opened(Class<? extends Activity> type) {
        // isInstance also counts subclasses of type.
        return started.stream().filter(c -> type.isInstance(c.get())).count();
    }

    public Activity current() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        // When every screen is finishing or destroyed, the newest one is still returned; the
        // result is null only before the first launch.
        return started.isEmpty() ? null : started.get(started.size() - 1).get();
    }

    private void open(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
        // setup() takes the activity through create, start and resume, as a real launch would,
        // before it is recorded.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An intent naming a class that cannot be loaded stops the test instead of being
            // skipped.
            throw new IllegalStateException(e);
        }
    }

    private void grantRequestedPermissions() {
        for (ActivityController<? extends Activity> c : started) {
            ShadowActivity s = shadowOf(c.get());
            ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
            // add returns false for a request that was already answered, so each activity's
            // callback runs once per request.
            if (r != null && answered.add(r)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
                int[] granted = new int[r.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // Calls the activity's callback directly with every permission granted, as if the
                // user had tapped allow.
                c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
            }
        }
    }

    /** What a person sees: the top activity's texts, and the dialog over it if one shows. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity a = current();
        out.append("Screen: ").append(a == null ? "(none)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            texts(a.getWindow().getDecorView(), out);
        }
        // Only the latest dialog is checked, so an older dialog that is still showing is not
        // listed.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.append("Dialog:\n");
            texts(d.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so it is skipped along with its
        // children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                // Each text goes on its own line with two spaces in front: TextViews "a" and "b"
                // give "  a\n  b\n". Tests match runs of texts by joining them with "\n  ".
                out.append("  ").append(t.toString().trim()).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), out);
            }
        }
    }
}
