/*
 * Pins the low-level rules the robot jobs depend on. These are the parsing of the BLE version
 * string, merging theme-unlock bits between phone and robot, resolving catalogue resources and
 * styleable indices, and the byte layout of firmware-update command and response frames. The frame
 * checks decode each command's Base64 payload and compare fixed header bytes and data offsets with
 * worked values.
 */
package com.cyvetro.digiloom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand.kISPCmdValue;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateExtendedCommand;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateResponse;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.data.Icons;
import com.cyvetro.digiloom.data.Lines;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.ThemeManager;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/** The rules the robot jobs rest on: version strings, the theme-unlock bits, the firmware frames. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A DigiloomRobot built with null arguments only carries the version string into
     * getDigiloomBleVer.
     */
    private static List<Integer> version(String v) {
        DigiloomRobot robot = new DigiloomRobot(null, null, null);
        robot.bleModuleSoftwareVersion = v;
        return DigiloomConfig.getInstance().getDigiloomBleVer(robot);
    }

    @Test
    public void versionStringGivesBootloaderThenApp() {
        // The pair is bootloader first, then app. "BL0.4" gives 4 and "V0.23" gives 23, and the
        // letters may be lower case. A string without a "+BL" part, or a null robot, gives 0, 0.
        assertEquals(List.of(4, 23), version("V0.23+BL0.4"));
        assertEquals(List.of(15, 250), version("v2.5+bl1.5"));
        assertEquals(List.of(0, 0), version("V0.2"));
        assertEquals(List.of(0, 0), DigiloomConfig.getInstance().getDigiloomBleVer(null));
    }

    @Test
    public void themeBitsBeyondFirstByteAndUnknownThemesSync() {
        // The phone stores theme "6" as unlocked, while the robot's bits already include bits in
        // its second and third bytes.
        HashMap<String, String> phone = new HashMap<>();
        phone.put("6", "6");
        Settings.setHashmap(RuntimeEnvironment.getApplication(), "UNLOCK_THEME", phone);
        DigiloomDevice robot = new DigiloomDevice();
        robot.setThemeUnlockBits((byte) 0, (byte) 0x40, (byte) 0x20, (byte) 0);
        AppDriver app = AppDriver.start(robot);
        assertTrue(app.connect());
        // After connecting, the robot's bits become the phone's unlock added into byte 0 (0x02),
        // with the robot's own 0x40 and 0x20 kept. The merge must OR the bits, not overwrite them.
        assertTrue(app.runUntil(5000, () -> Arrays.equals(new byte[]{0x02, 0x40, 0x20, 0}, robot.getThemeUnlockBits())));
        // Theme 9 was known only to the robot, yet reads as unlocked on the phone afterwards, so
        // the sync runs both ways.
        assertTrue(ThemeManager.getInstance().checkIsThemeUnlock(app.activity, 9));
    }

    @Test
    public void catalogueNamesResolveAndStyleablesSitWhereTheCodeReads() {
        // A plain set-up Activity is enough to give DataManager resources to resolve names
        // against.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataManager data = DataManager.getInstance();
        data.Load(activity);
        for (Icons icon : data.getIcons()) {
            // A 0 resource id means the icon's file name matched no drawable. The file name is the
            // failure message.
            assertNotEquals(icon.getFilename(), 0, data.getResIDFromIconID(activity, icon.getItemID()));
        }
        for (Lines line : data.getLines()) {
            // An unreplaced "xxx" placeholder would show up literally in the line's name.
            assertFalse(line.getLineName(activity).contains("xxx"));
        }
        for (int[] ids : new int[][]{data.getVerticalMaskResIDList(activity), data.getHorizontalMaskResIDList(activity),
                data.getVerticalLineThumbnailResIDList(activity), data.getHorizontalLineThumbnailResIDList(activity)}) {
            // Each mask and thumbnail list needs at least three entries, and none of them may be
            // an unresolved 0.
            assertTrue(ids.length >= 3 && Arrays.stream(ids).allMatch(id -> id != 0));
        }
        data.loadThemeByName(activity, "starterkit_1.json");
        assertEquals(5, data.getThemeDict().getConfigurationArray("PatternIcon").size());
        // Code reads these attributes by fixed index, so adding or reordering attributes in their
        // declare-styleable would shift these values.
        assertArrayEquals(new int[]{16, 1, 3, 0, 1, 0, 1}, new int[]{R.styleable.MagicTextView_typeface, R.styleable.MaskImage_content,
                R.styleable.MaskImage_mask, R.styleable.DimmableButton_highlightSrc, R.styleable.DimmableButton_normalSrc,
                R.styleable.HighlightableImage_highlightSrc, R.styleable.HighlightableImage_normalSrc});
    }

    /**
     * Every command frame is 184 Base64 characters. 184 / 4 * 3 = 138 bytes, less 2 for padding,
     * gives the 136-byte frame.
     */
    private static byte[] frame(FirmwareUpdateCommand command) {
        assertEquals(184, command.asciiBase64EncodedData.length);
        byte[] frame = Base64.getDecoder().decode(command.asciiBase64EncodedData);
        assertEquals(136, frame.length);
        return frame;
    }

    @Test
    public void firmwareCommandFrames() {
        byte[] sync = frame(FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_SyncPacketNumber, 5, 0x01020304));
        // After the four-byte command field come 5, then 0x01020304, each as a little-endian
        // 32-bit word (04 03 02 01), then a zero.
        assertArrayEquals(new byte[]{(byte) 0xA4, 0, 0, 0, 5, 0, 0, 0, 4, 3, 2, 1, 0}, Arrays.copyOf(sync, 13));

        byte[] image = new byte[1000];
        // Byte i holds i + 1 (wrapping past 255), so a byte's value shows which image offset it
        // came from.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i + 1);
        }
        List<FirmwareUpdateCommand> aprom = FirmwareUpdateExtendedCommand.updateApromCommandArrayWithData(image, 1, 0x100);
        assertEquals(8, aprom.size());
        byte[] first = frame(aprom.get(0));
        // The first frame carries 0xA0, packet 1, address 0x100 (00 01 00 00), length 1000 (E8
        // 03), then data from offset 16. That is 136 - 16 = 120 data bytes, so its last byte is
        // image[119], which holds 120.
        assertArrayEquals(new byte[]{(byte) 0xA0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, (byte) 0xE8, 3, 0, 0, 1, 2}, Arrays.copyOf(first, 18));
        assertEquals(120, first[16 + 119]);
        FirmwareUpdateExtendedCommand last = (FirmwareUpdateExtendedCommand) aprom.get(7);
        assertTrue(last.isExtendedCommand());
        assertEquals(kISPCmdValue.kISPCmd_UpdateAprom, last.parentCommand);
        assertEquals(8, last.packetCount);
        byte[] tail = frame(last);
        // The remaining 880 bytes go at 128 per frame after an 8-byte header: 120 + 6 * 128 = 888.
        // So the last frame starts with image[888], which holds (byte) 889, and its packet number
        // field reads 15.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 15, 0, 0, 0, (byte) 889}, Arrays.copyOf(tail, 9));
        assertEquals((byte) 1000, tail[8 + 111]);
        // The last frame holds 1000 - 888 = 112 bytes, ending with image[999], which holds (byte)
        // 1000. The rest of the frame is zero.
        assertEquals(0, tail[8 + 112]);
    }

    @Test
    public void firmwareResponseFrames() {
        // The first two reply bytes 05 01 read little-endian as the packet number 261, and 34 12
        // give the checksum 0x1234.
        byte[] reply = Base64.getEncoder().encode(new byte[]{5, 1, 0x34, 0x12, 0, 0, 0, 0, 0, 0, 0, 0});
        FirmwareUpdateResponse ack = FirmwareUpdateResponse.responseWithBase64EncodedData(reply, kISPCmdValue.kISPCmd_Connect);
        assertFalse(ack.isRubbishData);
        assertEquals(261, ack.packetNumber);
        assertEquals(0x1234, ack.ackChecksum);

        byte[] tenBytes = "QUJDREVGR0hJSg==".getBytes(StandardCharsets.US_ASCII);
        assertTrue(FirmwareUpdateResponse.responseWithBase64EncodedData(tenBytes, kISPCmdValue.kISPCmd_Connect).isRubbishData);
        // The first 12 Base64 characters decode to only 9 bytes, too short for a reply, so it is
        // flagged as rubbish. So is the other short payload.
        assertTrue(FirmwareUpdateResponse.responseWithBase64EncodedData(Arrays.copyOf(reply, 12), kISPCmdValue.kISPCmd_Connect).isRubbishData);
    }
}
