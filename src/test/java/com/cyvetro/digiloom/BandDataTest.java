/*
 * Opens a new design from home, puts a page 2 icon and a page 3 icon on the band, and compares the
 * fragment's line bytes with an expected array. It calls the private exportData and reads private
 * fields by reflection. Then a touch moves the cursor far to the right and two more icons are
 * added, of which only part reaches the bytes. Last it saves and reads the written plist back to
 * check icon ids, positions and the two colour ids.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvetro.digiloom.utils.PlistReader;
import com.longevitysoft.android.xml.plist.domain.Dict;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The band a design becomes: its 189 line bytes (exportData) and the plist its save writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BandDataTest {
    /**
     * The bytes the expected band holds for icon 101 (HEART) and icon 102 (STAR), going by the
     * plist ids checked at the end of the test.
     */
    private static final byte[] HEART = {12, 30, 62, 124, 62, 30, 12};
    private static final byte[] STAR = {4, 108, 62, 31, 62, 108, 4};

    /**
     * Finds the shown palette icon tagged "page|position", for example "2|1", and clicks its
     * parent cell. Only shown views are searched, so the page's tab must be tapped first.
     */
    private static void tapCell(AppDriver d, int page, int position) {
        for (View v : d.find("icon")) {
            if ((page + "|" + position).equals(v.getTag())) {
                ((View) v.getParent()).performClick();
                d.run(100);
                return;
            }
        }
        throw new IllegalStateException("no cell " + page + "|" + position);
    }

    /**
     * Reads a private field of the fragment by reflection, so renaming that field breaks the test
     * at run time, not at compile time.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Invokes the fragment's private exportData by reflection and returns its byte array, one byte
     * per band line.
     */
    private static byte[] export(Object fragment) throws Exception {
        Method m = fragment.getClass().getDeclaredMethod("exportData");
        m.setAccessible(true);
        return (byte[]) m.invoke(fragment);
    }

    @Test
    public void bandBytesAndPlistFollowTheIconsUpToTheDeadZone() throws Exception {
        AppDriver d = HomeTest.startAtHome();
        d.tap("create", 0);
        // The design fragment is looked up only once the save button shows, so the design screen
        // is in the content container by then.
        d.runUntil(10000, () -> !d.find("btn_save").isEmpty());
        Fragment f = ((FragmentActivity) d.activity).getSupportFragmentManager().findFragmentById(R.id.view_id_content);
        d.tap("img_bg_icon_2", 0);
        tapCell(d, 2, 1);
        d.tap("img_bg_icon_3", 0);
        tapCell(d, 3, 0);
        byte[] expected = new byte[189];
        System.arraycopy(HEART, 0, expected, 3, 7);
        System.arraycopy(STAR, 0, expected, 13, 7);
        expected[23] = -1;
        assertArrayEquals(expected, export(f));
        // The three fields are joined into one string, so a failure shows them all at once.
        assertEquals("false 10 26", field(f, "isExceedDeadZone") + " " + field(f, "affterFirstIconLineIndex") + " " + field(f, "endIconLineIndex"));

        long t = SystemClock.uptimeMillis();
        // A press with no lift at x = 8 × 141 = 1128 px on the band box moves the cursor far to
        // the right before the next two icons are added.
        d.view("layout_band_textbox", 0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 8 * 141, 10, 0));
        d.tap("img_bg_icon_2", 0);
        tapCell(d, 2, 0);
        tapCell(d, 2, 1);
        System.arraycopy(HEART, 0, expected, 142, 5);
        assertArrayEquals(expected, export(f));
        assertEquals(true, field(f, "isExceedDeadZone"));

        d.tap("btn_save", 0);
        // The save writes fileNamePrefix + ".json", which PlistReader reads back from external
        // storage.
        Dict saved = PlistReader.loadPlistFromExternalStorage(field(f, "fileNamePrefix") + ".json");
        StringBuilder icons = new StringBuilder();
        for (Dict icon : PlistReader.getSubRoot(saved, "PatternIcon")) {
            icons.append(icon.getConfigurationInteger("IconID").getValue()).append('@').append(icon.getConfigurationInteger("PositionX").getValue()).append(' ');
        }
        // Positions step by 80 for 10 lines (91, 171, 251), and 1203 = 91 + 8 × 139, matching the
        // bytes at 142. The plist keeps both icons past the cut even though the bytes stop.
        assertEquals("101@91 102@171 201@251 101@1203 102@1283 ", icons.toString());
        // No colour page is tapped in this test, so these are the ids the new design is saved with
        // by default.
        assertEquals("4 1", saved.getConfigurationInteger("HorizontalID").getValue() + " " + saved.getConfigurationInteger("VerticalID").getValue());
    }
}
