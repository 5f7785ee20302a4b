/*
 * Robolectric cases drive the app through AppDriver to mark favourites from two places and then
 * check the results. The starter kit's second row is marked from Browse, and a saved design is
 * marked from My Collections. Each case checks both the bookmark map kept by PatternManager and
 * the item count of the My Favorites list. Before every case, the statics shared across cases are
 * reset, so singletons left by an earlier case are not reused.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.PatternManager;
import com.cyvetro.digiloom.utils.XmlMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Favourites: a theme pattern and a saved design are marked, listed, one unmarked, the other opened. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void freshLaunch() throws Exception {
        // Clears the fragment list, the popup instance and two singletons, as a fresh launch
        // would.
        FirmwareUpdateTest.freshStatics();
    }

    private static View item(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers pass only rows on screen; any other position fails the case with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void markedPatternAndDesignAreListedAndUnmarked() {
        // Seeds saved design ud_1 with band icon 101 and a matching bitmap, so it appears in My
        // Collections and later in My Favorites.
        XmlMaker.makeFile("ud_1.json", List.of(101), List.of(259), 4, 1);
        DigiloomConfig.saveBitmapToFile(Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888), "ud_1.png");
        HomeTest.unlockStarterKit();
        AppDriver app = HomeTest.startAtHome();

        app.tap("browse_lib", 0);
        assertTrue(app.runUntil(3000, () -> !app.find("theme_list").isEmpty()));
        RecyclerView starterKit = BrowseThemesTest.page(app, 0).findViewById(R.id.theme_page_list);
        item(starterKit, 1, R.id.theme_fav_btn).performClick();
        app.tap("btn_back", 0);
        CollectionsTest.openCollections(app);
        item((RecyclerView) app.view("theme_list", 0), 1, R.id.theme_fav_btn).performClick();
        app.tap("btn_back", 0);
        // Map.of is immutable, so it is copied into a HashMap; otherwise the remove further down
        // would throw.
        Map<String, String> marked = new HashMap<>(Map.of("starterkit_1.json", "true", "ud_1.json", "false"));
        assertEquals(marked, PatternManager.getInstance().getUserPatternHashMap(app.activity));

        app.tap("btn_fav", 0);
        assertTrue(app.runUntil(3000, () -> !app.find("theme_list").isEmpty()));
        RecyclerView favourites = (RecyclerView) app.view("theme_list", 0);
        assertEquals(3, favourites.getAdapter().getItemCount());
        String[] names = PatternManager.getInstance().getAllBookmarkPatternFileNameArr(app.activity);
        // The bookmark order is not fixed. The starter kit sits at adapter position 1 when it is
        // the first name and at 2 otherwise, so the click always lands on its heart.
        int kit = names[0].equals("starterkit_1.json") ? 1 : 2;
        item(favourites, kit, R.id.theme_fav_btn).performClick();
        // Gives the list time to drop the unmarked row before the map and the count are checked.
        app.run(200);
        marked.remove("starterkit_1.json");
        assertEquals(marked, PatternManager.getInstance().getUserPatternHashMap(app.activity));
        // The list goes from 3 items to 2 once one of its two favourites is unmarked.
        assertEquals(2, favourites.getAdapter().getItemCount());

        // Opens the remaining design. Its band shows icon 101, the value makeFile wrote.
        item(favourites, 1, R.id.theme_image).performClick();
        assertTrue(app.runUntil(10000, () -> !BrowseThemesTest.bandIcons(app).isEmpty()));
        assertEquals(List.of(101), BrowseThemesTest.bandIcons(app));
    }

    @Test
    public void favouritesRebuiltAfterProcessDeathStayFavourites() {
        // Two designs exist, but only ud_1 is bookmarked, so the list count matches the first
        // case's list holding one favourite.
        for (String name : new String[] {"ud_1", "ud_2"}) {
            XmlMaker.makeFile(name + ".json", List.of(101), List.of(259), 4, 1);
            DigiloomConfig.saveBitmapToFile(Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888), name + ".png");
        }
        AppDriver app = HomeTest.startAtHome();
        PatternManager.getInstance().bookmarkUserPatternFile(app.activity, "ud_1.json", true);
        app.tap("btn_fav", 0);
        assertTrue(app.runUntil(3000, () -> !app.find("theme_list").isEmpty()));
        assertEquals(2, ((RecyclerView) app.view("theme_list", 0)).getAdapter().getItemCount());
        // After the activity is rebuilt from saved state, the list must hold the same favourite.
        AppDriver rebuilt = AboutTest.rebuiltAfterProcessDeath(app);
        assertEquals(2, ((RecyclerView) rebuilt.view("theme_list", 0)).getAdapter().getItemCount());
    }
}
