/*
 * Holds app-wide constants: store names, sound ids, resource type names, band pattern
 * measurements, a font path and a storage folder. A lazily created singleton carries a debug flag.
 * The helpers resolve resource ids from file-like names, convert between dp and px, and size views
 * as percentages of the screen size stored on DigiloomApplication. They also scale pattern bitmaps
 * to a height, parse the robot's BLE version string into integers, and save or load PNG bitmaps in
 * a folder on external storage. The helpers keep no state between calls; only the debug flag lives
 * on the instance.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.digiloom.DigiloomApplication;
import com.cyvetro.digiloom.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class DigiloomConfig {

    public static String STORE_CHINA = "China";
    public static String STORE_GOOGLE_PLAY = "GooglePlay";
    public static String STORE_AMAZON = "Amazon";

    // sound
    public static int SOUND_CLICK = R.raw.click_switch_1;
    public static int SOUND_ALERT = R.raw.fun_app_save;
    public static int SOUND_CONFIRM = R.raw.friendly_confirm_button;
    public static int SOUND_SWIPE = R.raw.menu_next_button;
    public static int SOUND_ERROR = R.raw.folky_oops_alert;
    public static int SOUND_CONGRA = R.raw.mobile_app_congratulations;

    // resource
    public static final String RESOURCE_DRAWABLE = "drawable";
    public static final String RESOURCE_RAW = "raw";
    public static final String RESOURCE_STRING = "string";

    //Pattern
    public static int PATTERN_PX_WIDTH = 8;
    public static int PATTERN_START_X_OFFSET = 67;
    public static int BAND_ACTUAL_WIDTH_LINE = 189;
    public static int BAND_ORI_IMAGE_WIDTH_LINE = 197;
    public static int DEAD_ZONE_FRONT_LINE_1 = 3;
    public static int DEAD_ZONE_BACK_LINE_1 = 42;

    // Font
    public static String FONT_BOLD = "fonts/BoosterNextFY_Bold.otf";

    // folder and path
    public static final String DIGILOOM_PATH = "/Digiloom";

    public static DigiloomConfig instance = null;
    private boolean isDebug = false;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so a debug
     * flag set through one caller is seen by every other caller.
     */
    public static DigiloomConfig getInstance() {
        if (instance == null) {
            instance = new DigiloomConfig();
        }
        return instance;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public void switchDebug() {
        isDebug = !isDebug;
    }

    /**
     * Lowercases the name and cuts it at the first dot, so "Star.PNG" looks up "star" of the given
     * resourceType in the app's own package. A null name returns -1, while a name with no matching
     * resource gets 0 from getIdentifier.
     */
    public int getResourceIdFromName(Context context, String resourceName,String resourceType)
    {
        if(resourceName != null)
        {
            resourceName = resourceName.toLowerCase();

            int firstSplit = resourceName.indexOf(".");

            // Index 0 is excluded, so a name that starts with a dot is looked up whole, only
            // lowercased.
            if(firstSplit > 0)
            {
                resourceName = resourceName.substring(0, resourceName.indexOf("."));
            }

            return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
        }
        else
        {
            return -1;
        }
    }

    /**
     * Works like the three-argument overload, but extension is appended after the dot is cut off:
     * "Band.png" with extension "_on" is looked up as "band_on".
     */
    public int getResourceIdFromName(Context context, String resourceName,String extension,String resourceType)
    {

        if(resourceName == null)
        {
            return -1;
        }

        resourceName = resourceName.toLowerCase();

        int firstSplit = resourceName.indexOf(".");

        if(firstSplit > 0) {
            resourceName = resourceName.substring(0, resourceName.indexOf("."));
        }
        resourceName += extension;

        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    /**
     * Each byte is masked to 0..255 and offset by 0x100 so its base-16 form always has three
     * digits; dropping the leading "1" leaves two zero-padded digits. For example, byte 0x0A
     * becomes 0x10A, then "10a", then "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        String hex = "";
        for ( int i = 0; i < bytes.length; i++) {
            String s = Integer.toString( (bytes[i] & 0xff) + 0x100, 16).substring( 1);
            hex += s;
        }
        return hex;
    }

    /**
     * Divides by the display density; at density 2.0, 30 px is 15 dp. pxFromDp below multiplies
     * instead and is the inverse.
     */
    public float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Reads text from a file in the assets
     */
    private String readFileFromAssets(Context context, String fileName) {
        // The lines are joined without their line breaks. If an IOException occurs, the method
        // returns whatever was read before it, which may be an empty string.
        StringBuilder buf = new StringBuilder();
        try {
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Finds the navigation icon view by making sure it has a content description and then
     * searching the toolbar for views with that text. hadContentDescription is true when the
     * description was empty. In that case the placeholder "navigationIcon" is used and cleared
     * again before returning. Returns null if no view matched.
     */
    public static View getToolbarNavigationIcon(Toolbar toolbar){
        //check if contentDescription previously was set
        boolean hadContentDescription = TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        String contentDescription = !hadContentDescription ? String.valueOf(toolbar.getNavigationContentDescription()) : "navigationIcon";
        toolbar.setNavigationContentDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<View>();
        //find the view based on it's content description, set programmatically or with android:contentDescription
        toolbar.findViewsWithText(potentialViews,contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        //Nav icon is always instantiated at this point because calling setNavigationContentDescription ensures its existence
        View navIcon = null;
        if (potentialViews.size() > 0){
            navIcon = potentialViews.get(0);
        }
        //Clear content description if not previously present
        if (hadContentDescription)
            toolbar.setNavigationContentDescription(null);
        return navIcon;
    }

    public static final int getColor(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        // From API 23 the theme-aware ContextCompat lookup is used; older versions fall back to
        // the deprecated Resources.getColor.
        if (version >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }


    public static int getWidthByPercentage(float percentage) {
        // Scales the screen width stored on DigiloomApplication: 50 on a 1080-pixel width gives
        // 540, and any fraction is truncated toward zero.
        return (int) (DigiloomApplication.SCREEN_WIDTH * percentage / 100);
    }


    public static int getHeightByPercentage(int percentage) {
        // The height is converted to float so the fraction survives until the final cast: 33
        // percent of 1920 is 633.6, returned as 633.
        return (int) ((float) DigiloomApplication.SCREEN_HEIGHT * percentage / 100.0F);
    }


    // Clamp a value between Min and Max
    public static float clamp(float value, float minValue, float maxValue)
    {
        return Math.max(minValue, Math.min(maxValue, value));
    }

    /**
     * Decodes the resource only to read its size and returns the width that keeps its aspect ratio
     * at patternHeight. A 40x80 bitmap at height 160 gives scale 2 and width 80. If decoding
     * returns null, the height is returned as the width. The bitmap is recycled at once, so none
     * is kept.
     */
    public static int getPatternWidth(Resources res, int patternId, int patternHeight) {
        int patternWidth = patternHeight;
        float scale = 1f;

        Bitmap bitmap = BitmapFactory.decodeResource(res, patternId);
        if (bitmap != null) {
            scale = (float) patternHeight / bitmap.getHeight();
            patternWidth = (int) (bitmap.getWidth() * scale);
            bitmap.recycle();
        }

        return patternWidth;
    }

    /**
     * Turns bleModuleSoftwareVersion, an application part and a bootloader part joined by "+",
     * into the list [bootloader*10, application*100]. A null robot, a null version or one of 5
     * characters or fewer gives [0, 0]. Example: "V1.23+BL0.4" gives App "1.23" and Bootloader
     * "0.4", so the result is [4, 123].
     */
    public List<Integer> getDigiloomBleVer(DigiloomRobot digiloomRobot) {
        List<Integer> list = new ArrayList<>();
        int blebootloaderNumber = 0;
        int bleappNumber = 0;
        if (digiloomRobot != null && digiloomRobot.bleModuleSoftwareVersion != null && digiloomRobot.bleModuleSoftwareVersion.length() > 5) {
            List<String> versionParts = new ArrayList<>(Arrays.asList(digiloomRobot.bleModuleSoftwareVersion.split(Pattern.quote("+"))));
            int VerLen = 0;
            if (versionParts != null && versionParts.size() > 0) {
                // skip any leading non-digit prefix of the application version
                for (int cnt = 0; cnt < versionParts.get(0).length(); cnt++) {
                    if ((versionParts.get(0).charAt(cnt) >= '0' && versionParts.get(0).charAt(cnt) <= '9')) {
                        // If the first part has no digit at all, VerLen stays 0 and the whole part
                        // is parsed.
                        VerLen = cnt;
                        break;
                    }
                }
                String App = versionParts.get(0).substring(VerLen, versionParts.get(0).length());
                // The first two characters of the bootloader part are dropped before parsing.
                String Bootloader = versionParts.get(1).substring(2, versionParts.get(1).length());

                float fblebootloaderVersion = Float.parseFloat(Bootloader);
                float fbleappVersion = Float.parseFloat(App);

                // Multiplying before the int cast turns one bootloader decimal and two application
                // decimals into whole numbers. Any further digits are truncated, so an application
                // "1.239" becomes 123.
                blebootloaderNumber = (int) (fblebootloaderVersion * 10);
                bleappNumber = (int) (fbleappVersion * 100);

            }
        }
        list.add(blebootloaderNumber);
        list.add(bleappNumber);
        return list;
    }


    /**
     * Writes bitmap as a PNG, for which the quality argument has no effect, into DIGILOOM_PATH
     * under external storage. mkdir creates only that last folder. A failure to open or write is
     * printed and not passed to the caller, and the stream is closed in every case where it
     * opened.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DigiloomConfig.DIGILOOM_PATH);
        dir.mkdir();

        File file = new File(dir, fileName);
        FileOutputStream fOut = null;

        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads fileName from the same folder as ARGB_8888; BitmapFactory returns null when the file
     * is missing or cannot be decoded. The folder is created as a side effect.
     */
    public static Bitmap getBitmapFromFile(String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DigiloomConfig.DIGILOOM_PATH);
        dir.mkdir();
        File file = new File(dir, fileName);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), bitmapOptions);
        return bitmap;
    }

    /**
     * Returns bits 8 to 15 of theValue. Together with getIntLowByte it splits a 16-bit value:
     * 0x1234 gives 0x12 and 0x34.
     */
    public static byte getIntHighByte(int theValue) {
        return (byte) ((theValue >> 8) & 0x000000FF);
    }

    public static byte getIntLowByte(int theValue) {
        return (byte) ((theValue) & 0x000000FF);
    }

}
