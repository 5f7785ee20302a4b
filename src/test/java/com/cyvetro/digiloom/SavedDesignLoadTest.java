/*
 * Saves designs with XmlMaker, opens them through My Collections and reads back what the design
 * screen shows. band turns the screen into one comparable string: a map from line number to icon
 * id, sorted by line, then the two shutter texts. The tests cover a normal design, a design
 * holding an unknown icon id that ends in the missing-icon popup, and a design left and reopened
 * before any clock time passes.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.data.DisplayIconNode;
import com.cyvetro.digiloom.utils.XmlMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/** A saved design's plist read back by the design screen: lines, thread colours, an unknown icon. */
@RunWith(RobolectricTestRunner.class)
public class SavedDesignLoadTest {

    @Before
    public void freshLaunch() throws Exception {
        // Each launch needs statics reset, or state left by an earlier test would carry over.
        FirmwareUpdateTest.freshStatics();
    }

    private static String band(AppDriver d) {
        // Each child of the band's text box carries its DisplayIconNode as a tag. The TreeMap
        // orders entries by line, so the string does not depend on child order.
        ViewGroup box = (ViewGroup) d.view("layout_band_textbox", 0);
        Map<Integer, Integer> icons = new TreeMap<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            DisplayIconNode n = (DisplayIconNode) box.getChildAt(i).getTag();
            icons.put(n.getLineNumber(), n.getIconID());
        }
        return icons + " " + ((TextView) d.view("makedigiloom_vertical_shutterTextView", 0)).getText() + " / " + ((TextView) d.view("makedigiloom_horizontal_shutterTextView", 0)).getText();
    }

    /** Saves the design file with its thumbnail, then opens the newest from My Collections. */
    private static void open(AppDriver d, String name, Integer[] ids, Integer[] xs) throws Exception {
        // The design file and an empty thumbnail file sit side by side, and the collection list is
        // built from these files.
        XmlMaker.makeFile(name + ".json", Arrays.asList(ids), Arrays.asList(xs), 6, 2);
        new File(XmlMaker.getFilePath(name + ".png")).createNewFile();
        RecyclerView home = (RecyclerView) d.view("home_list", 0);
        // Home row 1's action button opens the collections list. Position 1 there is the newest
        // design.
        home.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.home_theme_action_btn).performClick();
        assertTrue(d.runUntil(3000, () -> !d.find("theme_list").isEmpty()));
        ((RecyclerView) d.view("theme_list", 0)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.theme_image).performClick();
        // The wait ends at the design screen or at a popup, and its result is not asserted, so
        // each caller checks which one appeared.
        d.runUntil(10000, () -> !d.find("btn_save").isEmpty() || !d.find("popup_content").isEmpty());
    }

    @Test
    public void savedLinesAndColoursReadBackAndUnknownIconLeads() throws Exception {
        AppDriver d = HomeTest.startAtHome();
        open(d, "ud_1", new Integer[] {101, 102, 201, 103}, new Integer[] {91, 131, 251, 1203});
        assertEquals("{0=101, 10=102, 20=201, 139=103} Black thread / Blue Digiband", band(d));
        // Making ud_1 older ensures that ud_2, saved next, is the newest and sits at position 1.
        new File(XmlMaker.getFilePath("ud_1.json")).setLastModified(1000);
        d.tap("btn_back", 0);
        d.tap("btn_yes_action", 0);
        assertTrue(d.runUntil(3000, () -> !d.find("home_list").isEmpty()));
        open(d, "ud_2", new Integer[] {101, 999}, new Integer[] {91, 171});
        // Icon id 999 is unknown, so the design does not open and the missing-icon popup shows
        // instead.
        assertEquals(d.activity.getString(R.string.popup_new_icon_missing), ((TextView) d.view("popup_content", 0)).getText().toString());
        d.tap("btn_ok_action", 0);
        assertTrue(d.runUntil(3000, () -> !d.find("home_list").isEmpty()));
    }

    @Test
    public void designLeftWithinItsFirstSecondLoadsOnReturn() throws Exception {
        AppDriver d = HomeTest.startAtHome();
        XmlMaker.makeFile("ud_1.json", Arrays.asList(101, 102), Arrays.asList(91, 131), 6, 2);
        new File(XmlMaker.getFilePath("ud_1.png")).createNewFile();
        CollectionsTest.openCollections(d).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.theme_image).performClick();
        // The design screen is built without the clock moving on, and the user leaves at once.
        shadowOf(Looper.getMainLooper()).idle();
        d.home();
        d.open();
        assertTrue(d.runUntil(5000, () -> !d.find("btn_save").isEmpty()));
        // On return, the same design is on screen with both icons and default colours.
        assertEquals("{0=101, 10=102} Black thread / Blue Digiband", band(d));
    }
}
