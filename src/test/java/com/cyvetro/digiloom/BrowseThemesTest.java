/*
 * Opens Browse after the starter kit is unlocked and checks its eight theme pages. Page 1 shows a
 * lock overlay, and a tap on its pattern opens no design. Page 0's pattern opens the design screen
 * with the pattern's icons, and saving it writes a new ud_ file. bandIcons, page and pattern are
 * also used by the other test classes to read the band and reach a theme's views.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.data.DisplayIconNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Browse: a locked theme shows its lock overlay and keeps its patterns shut; an unlocked pattern opens. */
@RunWith(RobolectricTestRunner.class)
public class BrowseThemesTest {

    /** The catalogue ids of the icons on the design screen's band, left to right. */
    static List<Integer> bandIcons(AppDriver app) {
        // Only band children tagged with a DisplayIconNode are counted. Ids come in child order
        // across every shown band box.
        List<Integer> ids = new ArrayList<>();
        for (View box : app.find("layout_band_textbox")) {
            for (int i = 0; i < ((ViewGroup) box).getChildCount(); i++) {
                Object tag = ((ViewGroup) box).getChildAt(i).getTag();
                if (tag instanceof DisplayIconNode) {
                    ids.add(((DisplayIconNode) tag).getIconID());
                }
            }
        }
        return ids;
    }

    static View page(AppDriver app, int position) {
        // The pager is scrolled and the looper run for 200 ms so the page's holder gets laid out.
        // findViewHolderForAdapterPosition gives null for a position not laid out, and the call
        // below would then throw.
        RecyclerView pages = (RecyclerView) app.view("theme_list", 0);
        pages.scrollToPosition(position);
        app.run(200);
        return pages.findViewHolderForAdapterPosition(position).itemView;
    }

    static View pattern(View page, int position) {
        RecyclerView patterns = page.findViewById(R.id.theme_page_list);
        // The pattern's image is looked up inside that page's own list.
        return patterns.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.theme_image);
    }

    @Test
    public void lockedThemeShowsLockAndUnlockedPatternOpens() {
        // The unlock is done before launch, so the starter kit already shows as unlocked when
        // Browse loads.
        HomeTest.unlockStarterKit();
        AppDriver app = HomeTest.startAtHome();
        app.tap("browse_lib", 0);
        assertTrue(app.runUntil(3000, () -> !app.find("theme_list").isEmpty()));
        assertEquals(8, ((RecyclerView) app.view("theme_list", 0)).getAdapter().getItemCount());

        View rockDiva = page(app, 1);
        assertEquals(View.VISIBLE, rockDiva.findViewById(R.id.theme_lock_popup).getVisibility());
        pattern(rockDiva, 1).performClick();
        app.run(1500);
        // After 1.5 s the make button has not appeared, so the locked pattern opened no design.
        assertTrue(app.find("btn_make_digiband").isEmpty());

        View starterKit = page(app, 0);
        assertEquals(View.INVISIBLE, starterKit.findViewById(R.id.theme_lock_popup).getVisibility());
        pattern(starterKit, 1).performClick();
        assertTrue(app.runUntil(10000, () -> !bandIcons(app).isEmpty()));
        // The opened pattern's icons in band order, left to right.
        assertEquals(List.of(103, 104, 101, 102, 103), bandIcons(app));
        // Saved, a theme's pattern becomes a design of the user's own.
        assertTrue(app.runUntil(3000, () -> !app.find("btn_save").isEmpty()));
        app.tap("btn_save", 0);
        // Two files are expected: the design's .json and its .png. Sorting puts the .json first,
        // and its name must be ud_ followed by digits.
        String[] saved = CollectionsTest.savedFiles();
        assertEquals(2, saved.length);
        assertTrue(saved[0], saved[0].matches("ud_\\d+\\.json"));
    }
}
