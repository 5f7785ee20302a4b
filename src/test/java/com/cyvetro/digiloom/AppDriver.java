package com.cyvetro.digiloom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.robotstandin.BluetoothHost;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the running app as a user would: lets the main looper run in real time, finds the shown
 * views by their id names (the top dialog included), taps them and prints or draws the screen.
 * Shared by the launcher and the job tests. For the launcher it also does the phone's part
 * (printAndStart): it prints what the app starts and asks for, and starts the app's YoutubePlayer.
 */
public class AppDriver {
    /** The activity shown: MainActivity, or the YoutubePlayer that it started. */
    public Activity activity;
    private ActivityController<MainActivity> main;
    private ActivityController<YoutubePlayer> player;
    public boolean printAndStart;
    /** Whether the last hold started a drag: the app's long-click handlers take a hold only when they start one. */
    private boolean dragging;
    /** The phone's permission prompt, which Activity.requestPermissions starts, and its extra with the names asked for. */
    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    public AppDriver(Activity activity) {
        this.activity = activity;
    }

    /** Runs the main looper for ms of real time, the way it runs on a device: its clock keeps up with the real one. */
    public void run(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (printAndStart) {
                startPending();
            }
        } while (last < end);
    }

    /** Runs the main looper until the condition holds, for at most ms of real time. */
    public boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(20);
        }
        return true;
    }

    /** The roots shown now: the activity's window, then each shown dialog, the top one last. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (player == null && d.isShowing() && d.getWindow() != null) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /** The shown views with that id name, the topmost first: dialogs, then sub-overlay, overlay, content. */
    public List<View> find(String idName) {
        List<View> found = new ArrayList<>();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (i == 0) {
                collect(activity.findViewById(R.id.view_id_sub_overlay), idName, found);
                collect(activity.findViewById(R.id.view_id_overlay), idName, found);
            }
            collect(roots.get(i), idName, found);
        }
        return found;
    }

    private void collect(View v, String idName, List<View> found) {
        if (v == null || !v.isShown()) {
            return;
        }
        if (idName.equals(idName(v)) && !found.contains(v)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), idName, found);
            }
        }
    }

    public View view(String idName, int n) {
        List<View> found = find(idName);
        if (found.size() <= n) {
            throw new IllegalStateException("no shown view " + idName + " #" + n);
        }
        return found.get(n);
    }

    /**
     * Taps as a finger does: the view's own touch listener gets a press and a lift, else the
     * nearest view around it that takes clicks is clicked.
     */
    public void tap(String idName, int n) {
        View v = view(idName, n);
        if (shadowOf(v).getOnTouchListener() != null) {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        } else {
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.performClick();
        }
        run(100);
    }

    /** Presses and holds: the nearest view from this one outwards that takes long clicks is long-clicked. */
    public void hold(String idName, int n) {
        hold(view(idName, n));
    }

    public void hold(View v) {
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        dragging = v.performLongClick();
        run(100);
    }

    /** Ends the drag that the last hold started by dropping it on the shown view at x pixels; without one nothing is dropped. */
    public void drop(String idName, float x) {
        if (!dragging) {
            System.out.println("nothing is being dragged");
            return;
        }
        dragging = false;
        for (int action : new int[] {DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            view(idName, 0).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(10).build());
            run(100);
        }
    }

    /** Prints each activity and service that the app has started (Robolectric lists bound services with them) and its permission request; a YoutubePlayer is started over MainActivity. */
    private void startPending() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("started or bound service " + describe(i));
        }
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (REQUEST_PERMISSIONS.equals(i.getAction())) {
                System.out.println("asked for permissions " + String.join(" ", i.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES)));
                continue;
            }
            System.out.println("started activity " + describe(i));
            if (i.getComponent() != null && i.getComponent().getClassName().equals(YoutubePlayer.class.getName())) {
                main.pause();
                player = Robolectric.buildActivity(YoutubePlayer.class, i).setup();
                main.stop();
                activity = player.get();
            }
        }
    }

    private static String describe(Intent i) {
        StringBuilder sb = new StringBuilder(i.getComponent() != null ? i.getComponent().getClassName() : String.valueOf(i.getAction()));
        if (i.getData() != null) {
            sb.append(' ').append(i.getData());
        }
        Bundle extras = i.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return sb.toString();
    }

    /** The back key: it closes a shown YoutubePlayer, and MainActivity comes back; else MainActivity gets it. */
    public void back() {
        if (player == null) {
            activity.onBackPressed();
        } else {
            player.get().onBackPressed();
            player.pause();
            main.restart().resume();
            player.stop().destroy();
            player = null;
            activity = main.get();
        }
        run(300);
    }

    /**
     * Answers the app's latest permission request as the phone's prompt does, waiting up to 5 s for
     * it to show: every permission in it is granted or refused.
     */
    public void answerPermissions(boolean allow) {
        if (!runUntil(5000, () -> shadowOf(main.get()).getLastRequestedPermission() != null)) {
            throw new IllegalStateException("no permission request");
        }
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        run(300);
    }

    /** The user leaves the app: the shown activity is paused and stopped. */
    public void home() {
        (player == null ? main : player).pause().stop();
        run(100);
    }

    /** The user comes back to the app: the shown activity is restarted and resumed. */
    public void open() {
        (player == null ? main : player).restart().resume();
        run(300);
    }

    public void type(String idName, String text) {
        ((EditText) view(idName, 0)).setText(text);
        run(50);
    }

    public void done(String idName) {
        ((TextView) view(idName, 0)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        run(100);
    }

    /** The text of every shown view, the top dialog's first, one per line. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            print(roots.get(i), "", sb, false);
        }
        return sb.toString();
    }

    /** One line per shown view: class, id name, text and state. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            sb.append(i == 0 ? "== screen\n" : "== dialog\n");
            print(roots.get(i), "", sb, true);
        }
        return sb.toString();
    }

    private void print(View v, String indent, StringBuilder sb, boolean full) {
        if (!v.isShown()) {
            return;
        }
        String name = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (full) {
            sb.append(indent).append(v.getClass().getSimpleName());
            if (name != null) {
                sb.append(" #").append(name);
            }
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
                sb.append(res > 0 ? " [" + v.getResources().getResourceEntryName(res) + "]" : "");
            }
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            }
            if (v instanceof WebView) {
                sb.append(' ').append(shadowOf((WebView) v).getLastLoadedUrl());
            }
            if (!v.isEnabled()) {
                sb.append(" disabled");
            }
            if (v instanceof Checkable && ((Checkable) v).isChecked()) {
                sb.append(" checked");
            }
            sb.append('\n');
        } else if (text != null && text.length() > 0) {
            sb.append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ", sb, full);
            }
        }
    }

    static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || ((id >>> 24) != 0x7f && (id >>> 24) != 0x01)) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Draws the screen, with the shown dialogs on top, into a PNG file. */
    public void png(String file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            canvas.save();
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            if (root != screen) {
                canvas.drawARGB(0x80, 0, 0, 0);
            }
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts the app as a user does, landscape, with the host's part done: Bluetooth on, the
     * permissions granted (with -Dapp.permissions=ask none, and the app asks) and the stand-in
     * robot switched on when there is one. The activity is never destroyed: MainActivity.onDestroy
     * ends the process.
     */
    public static AppDriver start(DigiloomDevice device) {
        RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers", "w731dp-h411dp-land"));
        BluetoothHost.setUp(RuntimeEnvironment.getApplication());
        if ("ask".equals(System.getProperty("app.permissions"))) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BluetoothHost.PERMISSIONS);
        }
        if (device != null) {
            device.powerOn();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver driver = new AppDriver(main.get());
        driver.main = main;
        driver.run(1500);
        return driver;
    }

    /** From the scan screen's greeting, Yes and OK start the scan; true once home shows connected. */
    public boolean connect() {
        tap("btn_yes_action", 0);
        tap("btn_ok_action", 0);
        return runUntil(15000, () -> DigiloomPlayer.getInstance().getPlayerDigiloom() != null && !find("home_list").isEmpty());
    }

    /** From the scan screen's greeting, No goes home without a robot and OK closes the reconnect hint; true once home shows. */
    public boolean skipToHome() {
        tap("btn_no_action", 0);
        boolean home = runUntil(5000, () -> !find("home_list").isEmpty());
        tap("btn_ok_action", 0);
        return home;
    }
}
