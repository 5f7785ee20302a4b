/*
 * Cases that open each home row and each top-bar button, then come back. A stored unlock entry
 * makes the Starter Kit show as unlocked. row scrolls the home list so that a row's view holder
 * exists before a child view is taken from it. openAndBack taps a view, waits for a view that only
 * the target screen shows, optionally checks its title, and goes back to home. A separate case
 * checks that the loading dialog is shown on a live activity even after it was first requested
 * with a destroyed one.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.utils.LoadingDialog;
import com.cyvetro.digiloom.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/** Home: the theme rows with their locks, Browse, Create, the rows and the top bar's buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The starter kit unlocked earlier, as its robot does on connecting. */
    static void unlockStarterKit() {
        HashMap<String, String> unlocked = new HashMap<>();
        // Written under UNLOCK_THEME before launch, so the Starter Kit row loads without its lock.
        unlocked.put("3", "3");
        Settings.setHashmap(RuntimeEnvironment.getApplication(), "UNLOCK_THEME", unlocked);
    }

    static AppDriver startAtHome() {
        // No robot is passed, so home is reached with nothing connected.
        AppDriver app = AppDriver.start(null);
        assertTrue(app.skipToHome());
        return app;
    }

    /** Taps the view, waits for the screen it opens (shown view shownId), then goes back. */
    private static void openAndBack(AppDriver app, View tapped, String shownId, String title) {
        tapped.performClick();
        // The shown view's id is the assertion message, so a failed wait names the screen that did
        // not open.
        assertTrue(shownId, app.runUntil(3000, () -> !app.find(shownId).isEmpty()));
        // Only theme list screens have a title to check; the others pass null.
        if (title != null) {
            assertEquals(title, ((TextView) app.view("theme_list_title", 0)).getText().toString());
        }
        assertTrue(app.runUntil(3000, () -> !app.find("btn_back").isEmpty()));
        app.tap("btn_back", 0);
        // Some screens ask for confirmation on Back, and Yes is tapped when they do.
        if (!app.find("btn_yes_action").isEmpty()) {
            app.tap("btn_yes_action", 0);
        }
        // Home counts as back when the opened screen's view is gone and Browse is visible again.
        assertTrue(app.runUntil(3000, () -> app.find(shownId).isEmpty() && !app.find("browse_lib").isEmpty()));
    }

    private static View row(AppDriver app, int position, int id) {
        RecyclerView home = (RecyclerView) app.view("home_list", 0);
        // Scrolling and running the looper make the row's holder bound; otherwise
        // findViewHolderForAdapterPosition returns null.
        home.scrollToPosition(position);
        app.run(100);
        return home.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void homeRowsAndTopBarOpenTheirScreens() {
        unlockStarterKit();
        AppDriver app = startAtHome();
        // Home lists 10 rows; row 0 carries the top bar's buttons.
        assertEquals(10, ((RecyclerView) app.view("home_list", 0)).getAdapter().getItemCount());
        // My Collections and the unlocked Starter Kit show no lock, Rock Diva does.
        assertEquals(List.of(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), List.of(
                row(app, 1, R.id.home_lock_img).getVisibility(), row(app, 2, R.id.home_lock_img).getVisibility(),
                row(app, 3, R.id.home_lock_img).getVisibility()));

        openAndBack(app, row(app, 1, R.id.home_theme_action_btn), "theme_list", "My Collections");
        // A locked theme opens its lock popup, titled with the theme's name.
        openAndBack(app, row(app, 3, R.id.home_theme_action_btn), "theme_lock_popup", "Rock Diva");
        openAndBack(app, row(app, 0, R.id.btn_fav), "theme_list", "My Favorites");
        openAndBack(app, row(app, 0, R.id.btn_setting), "setting_restoreBtn", null);
        openAndBack(app, row(app, 0, R.id.btn_tutorial), "video_grid", null);
        openAndBack(app, row(app, 0, R.id.btn_about), "text_link_teaser", null);
        openAndBack(app, row(app, 0, R.id.browse_lib), "theme_page_list", "Starter Kit");
        openAndBack(app, row(app, 0, R.id.create), "btn_make_digiband", null);
    }

    @Test
    public void loadingShowsOnTheActivityAlive() throws Exception {
        // A launch starts with no loading dialog: MainActivity ends the process when destroyed.
        Field instance = LoadingDialog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The first getInstance gets a destroyed activity, so the show on the live activity must
        // not use that one.
        LoadingDialog.getInstance(Robolectric.buildActivity(Activity.class).setup().destroy().get());
        Activity alive = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingDialog.getInstance(alive).show();
        // Runs the queued show before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's context may wrap the activity, so the base context is compared.
        assertSame(alive, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }
}
