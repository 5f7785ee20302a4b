/*
 * Walks the design screen. Palette pages 0 and 1 set the thread and band colours, and page 2 adds
 * icons. A touch moves the cursor; space and backspace shift icons; drags place an icon from the
 * palette, move one on the band, or remove one. A locked icon is refused both by a tap and by a
 * hold. The band is read back through icons and band as "id@line ... |cursor line", and one
 * assertion covers each step. Two smaller tests check that a PatternImage built from layout
 * attributes draws, and that a recycled locked palette cell turns opaque when rebound to an
 * unlocked icon.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.data.DisplayIconNode;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.PatternImage;
import com.cyvetro.digiloom.utils.PatternMaskCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import java.util.TreeMap;

/** Designing a band: palette icons, thread colours, cursor, space, backspace, drags, a locked icon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignBandTest {

    /**
     * The popup text both the tap and the hold on the locked page 2 cell must show.
     */
    private static final String LOCKED = "This icon belongs to the Rock Diva theme. Unlock the theme to use it.";

    @Before
    public void freshLaunch() throws Exception {
        // Each test starts from the state FirmwareUpdateTest.freshStatics sets.
        FirmwareUpdateTest.freshStatics();
    }

    /** The icons shown on the band, by line. */
    private static TreeMap<Integer, View> icons(AppDriver d) {
        TreeMap<Integer, View> icons = new TreeMap<>();
        for (View box : d.find("layout_band_textbox")) {
            for (int i = 0; i < ((ViewGroup) box).getChildCount(); i++) {
                View v = ((ViewGroup) box).getChildAt(i);
                // Hidden PatternImages are skipped. Keying by line sorts icons left to right, and
                // a second icon on the same line would replace the first.
                if (v instanceof PatternImage && v.getVisibility() == View.VISIBLE) {
                    icons.put(((DisplayIconNode) v.getTag()).getLineNumber(), v);
                }
            }
        }
        return icons;
    }

    /** The band as icon id@line ..., then |the cursor's line. */
    private static String band(AppDriver d) {
        StringBuilder sb = new StringBuilder();
        icons(d).forEach((line, v) -> sb.append(((DisplayIconNode) v.getTag()).getIconID()).append('@').append(line).append(' '));
        int cursor = ((RelativeLayout.LayoutParams) d.view("cursor_image", 0).getLayoutParams()).getMarginStart();
        return sb.append('|').append(cursor / 8).toString();
    }

    /** The palette cell of that page and position. */
    private static View cell(AppDriver d, int page, int position) {
        for (View v : d.find("icon")) {
            if ((page + "|" + position).equals(v.getTag())) {
                // The icon's parent is the cell that takes clicks and long clicks.
                return (View) v.getParent();
            }
        }
        throw new IllegalStateException("no cell " + page + "|" + position);
    }

    private static void tapCell(AppDriver d, int page, int position) {
        cell(d, page, position).performClick();
        d.run(100);
    }

    private static void touch(AppDriver d, float x) {
        long t = SystemClock.uptimeMillis();
        // Only a press is sent, with no lift, at height 10, so whatever the band box does on
        // ACTION_DOWN decides the cursor.
        d.view("layout_band_textbox", 0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        d.run(100);
    }

    private static String text(AppDriver d, String id) {
        return ((TextView) d.view(id, 0)).getText().toString();
    }

    @Test
    public void designBand() {
        AppDriver d = HomeTest.startAtHome();
        d.tap("create", 0);
        d.runUntil(10000, () -> !icons(d).isEmpty() && !d.find("btn_save").isEmpty());
        assertEquals("101@0 |10", band(d));
        d.tap("img_bg_icon_0", 0);
        tapCell(d, 0, 1);
        d.tap("img_bg_icon_1", 0);
        tapCell(d, 1, 2);
        // Page 0 cell 1 set the thread and page 1 cell 2 the band, as the two labels read.
        assertEquals("Black thread / Blue Digiband", text(d, "makedigiloom_vertical_shutterTextView") + " / " + text(d, "makedigiloom_horizontal_shutterTextView"));
        d.tap("img_bg_icon_2", 0);
        tapCell(d, 2, 1);
        assertEquals("101@0 102@10 |20", band(d));
        touch(d, 92);
        assertEquals("101@0 102@10 |10", band(d));
        d.tap("btn_space", 0);
        // Space adds 3 lines at the cursor: icon 102 moves from 10 to 13, and so does the cursor.
        assertEquals("101@0 102@13 |13", band(d));
        d.tap("btn_backspace", 0);
        assertEquals("101@0 102@10 |10", band(d));
        d.tap("btn_backspace", 0);
        // The first backspace removed the space. The second removes icon 101 before the cursor, so
        // 102 shifts from 10 to 0 and the cursor to 0.
        assertEquals("102@0 |0", band(d));
        d.hold(cell(d, 2, 2));
        d.drop("rope_band", 8 * 20);
        assertEquals("102@0 103@19 |30", band(d));
        d.hold(icons(d).get(0));
        d.drop("rope_band", 8 * 40);
        assertEquals("103@9 102@38 |48", band(d));
        View smile = icons(d).get(9);
        // A drag that ends with no drop removes the dragged icon. The drop helper is not used
        // because it always sends a drop first.
        smile.performLongClick();
        d.view("rope_band", 0).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
        d.run(100);
        // With 103 gone, 102 moves from 38 to 27, the cursor stays at 48, and the removed view is
        // detached from the band.
        assertEquals("102@27 |48", band(d));
        assertNull(smile.getParent());
        // Page 2 cell 4 is locked: a tap shows the popup and adds nothing.
        tapCell(d, 2, 4);
        assertEquals(LOCKED, text(d, "popup_content"));
        d.tap("btn_ok_action", 0);
        // A hold on the locked cell shows the same popup instead of starting a drag, and the band
        // stays as it was.
        d.hold(cell(d, 2, 4));
        assertEquals(LOCKED, text(d, "popup_content"));
        assertEquals("102@27 |48", band(d));
    }

    /** A heart inflated from layout attributes, cut from a band image that is already as wide as the band (scale 3). */
    @Test
    public void patternFromLayoutOnBandAtImageWidth() {
        Context context = RuntimeEnvironment.getApplication();
        // The creator width is BAND_ORI_IMAGE_WIDTH_LINE × 3 × PATTERN_PX_WIDTH, so the band image
        // is already as wide as the band at scale 3.
        PatternMaskCreator.getInstance().initCreator(context, DigiloomConfig.BAND_ORI_IMAGE_WIDTH_LINE * 3 * DigiloomConfig.PATTERN_PX_WIDTH);
        PatternMaskCreator.getInstance().updateBandImage(R.drawable.mask_horizontal_mix_rainbow);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.content, "@drawable/mask_horizontal_mix_rainbow")
                .addAttribute(R.attr.mask, "@drawable/icon_heart_1").build();
        PatternImage heart = new PatternImage(context, attrs);
        heart.refreshPatternImage();
        Bitmap screen = Bitmap.createBitmap(168, 192, Bitmap.Config.ARGB_8888);
        heart.draw(new Canvas(screen));
        // The heart drawn into a 168 × 192 bitmap must leave the centre pixel (84, 96) not fully
        // transparent.
        assertNotEquals(0, Color.alpha(screen.getPixel(84, 96)));
    }

    @Test
    public void recycledCellOfLockedIconShowsUnlockedIconOpaque() {
        AppDriver d = HomeTest.startAtHome();
        d.tap("create", 0);
        d.runUntil(10000, () -> !d.find("btn_save").isEmpty());
        d.tap("img_bg_icon_2", 0);
        // The palette grid is the cell's parent, so its holders can be rebound directly.
        RecyclerView grid = (RecyclerView) cell(d, 2, 4).getParent();
        RecyclerView.ViewHolder locked = grid.findViewHolderForAdapterPosition(4);
        ImageView icon = locked.itemView.findViewById(R.id.icon);
        // The locked icon at position 4 is drawn at alpha 0.3.
        assertEquals(0.3f, icon.getAlpha(), 0f);
        // Rebinding the same holder to position 1, an unlocked icon, must set alpha back to 1.
        grid.getAdapter().bindViewHolder(locked, 1);
        assertEquals(1f, icon.getAlpha(), 0f);
    }
}
