/*
 * Creates a design, saves it, and checks the saved .json and .png pair. The design is then
 * reopened from My Collections and saved again under the same name. Finally it is marked favourite
 * and deleted, with No keeping it and Yes removing the files, the list row and the favourite. The
 * helpers reach home, My Collections and the saved folder for the other test classes. A second
 * test checks that a folder whose parent is missing lists as empty.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.utils.GSonUtils;
import com.cyvetro.digiloom.utils.PatternManager;
import com.cyvetro.digiloom.utils.XmlMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** My Collections: a created design is saved, listed, opened again and deleted after a question. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    /**
     * File.list gives null when the folder is missing, which becomes an empty array. Sorting puts
     * a name's .json before its .png.
     */
    static String[] savedFiles() {
        String[] names = new File(XmlMaker.getFileDir()).list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        return names;
    }

    /** Leaves the design screen by its back button and Yes, back on home. */
    static void leaveDesign(AppDriver app) {
        app.tap("btn_back", 0);
        // The back button asks before leaving the design, and Yes confirms it.
        app.tap("btn_yes_action", 0);
        assertTrue(app.runUntil(3000, () -> !app.find("home_list").isEmpty()));
    }

    /** Opens My Collections from its home row; returns its list. */
    static RecyclerView openCollections(AppDriver app) {
        RecyclerView home = (RecyclerView) app.view("home_list", 0);
        // Row 1 of the home list is My Collections, and its action button opens it.
        home.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.home_theme_action_btn).performClick();
        assertTrue(app.runUntil(3000, () -> !app.find("theme_list").isEmpty()));
        return (RecyclerView) app.view("theme_list", 0);
    }

    @Test
    public void savedDesignIsListedOpenedAndDeletedAfterAsking() {
        AppDriver app = HomeTest.startAtHome();
        app.tap("create", 0);
        // Saving waits for the band icons too, so the design is on screen before it is written.
        assertTrue(app.runUntil(10000, () -> !app.find("btn_save").isEmpty() && !BrowseThemesTest.bandIcons(app).isEmpty()));
        app.tap("btn_save", 0);
        assertTrue(app.texts().contains(app.activity.getString(R.string.popup_save_finish_content)));
        app.tap("btn_ok_action", 0);
        String[] saved = savedFiles();
        assertEquals(2, saved.length);
        // The shared name is taken from the .json. The pair must be exactly that name's .json and
        // .png, with nothing else in the folder.
        String name = saved[0].replace(".json", "");
        assertArrayEquals(new String[] {name + ".json", name + ".png"}, saved);
        leaveDesign(app);

        // Position 1 is the saved design: the list counts 2 items for one design, so position 0 is
        // not it.
        ImageView thumbnail = openCollections(app).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.theme_image);
        assertNotNull(thumbnail.getDrawable());
        thumbnail.performClick();
        assertTrue(app.runUntil(10000, () -> !BrowseThemesTest.bandIcons(app).isEmpty()));
        // The new design was saved holding only icon 101, the icon a new design starts with.
        assertEquals(List.of(101), BrowseThemesTest.bandIcons(app));
        // Saving it again keeps its name.
        assertTrue(app.runUntil(3000, () -> !app.find("btn_save").isEmpty()));
        app.tap("btn_save", 0);
        app.tap("btn_ok_action", 0);
        // The same sorted file names after a second save, so reopening and saving overwrote the
        // file instead of adding another.
        assertArrayEquals(saved, savedFiles());
        leaveDesign(app);

        RecyclerView list = openCollections(app);
        assertEquals(2, list.getAdapter().getItemCount());
        // The design is made a favourite first, so the delete must also clear the favourites map
        // checked at the end.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.theme_fav_btn).performClick();
        View delete = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.theme_delete_btn);
        // The first delete only asks, and No must leave both files in place.
        delete.performClick();
        app.run(100);
        assertTrue(app.texts().contains(app.activity.getString(R.string.popup_delete_band_content)));
        app.tap("btn_no_action", 0);
        assertEquals(2, savedFiles().length);
        delete.performClick();
        app.run(100);
        // Yes removes both files and drops the list from 2 items to 1.
        app.tap("btn_yes_action", 0);
        assertEquals(0, savedFiles().length);
        assertEquals(1, list.getAdapter().getItemCount());
        // A deleted favourite leaves the favourites too.
        assertTrue(PatternManager.getInstance().getUserPatternHashMap(app.activity).isEmpty());
    }

    @Test
    public void folderThatCannotBeMadeListsNothing() {
        // Its parent folder is missing, so it cannot be made.
        assertEquals(List.of(), GSonUtils.LoadDirectory(RuntimeEnvironment.getApplication(), "missing/designs"));
    }
}
