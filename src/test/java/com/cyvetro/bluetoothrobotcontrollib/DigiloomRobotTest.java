/*
 * Exercises DigiloomRobot and DigiloomRobotFinder end to end against a DigiloomDevice that is
 * powered on before each test. connect() clears the finder singleton, scans for the device,
 * registers an Events recorder and connects, so every test begins with a robot that has reported
 * ready. Each test then makes library calls or changes the device and polls with waitFor until the
 * Events fields or the device's stored values show the outcome. waitFor never fails on its own, so
 * the assertions after it are what report a timeout. Some tests call handlers or finder internals
 * directly instead.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotConstant.kDigiloomBandDataType;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotConstant.kDigiloomSendBandDataStatus;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.services.nuvotonbootloader.BRNuvotonBootloaderService;
import com.cyvetro.robotstandin.BluetoothHost;
import com.cyvetro.robotstandin.DigiloomDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The robot library over the stand-in robot: DigiloomRobotFinder finds it, DigiloomRobot works it. */
@RunWith(RobolectricTestRunner.class)
public class DigiloomRobotTest {
    private Application app;
    /**
     * Powered on in connect() and read back by tests to see what the robot library actually wrote
     * to it.
     */
    private DigiloomDevice device;
    private DigiloomRobot robot;
    /**
     * Registered as the robot's callback interface, so every callback a test waits on lands in its
     * fields.
     */
    private final Events events = new Events();

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BluetoothHost.setUp(app);
        // Sets the finder's static instance to null so getInstance() builds a new finder, and
        // robots found in an earlier test cannot be returned by find().
        Field instance = DigiloomRobotFinder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        device = new DigiloomDevice();
        device.powerOn();
        robot = find();
        // The callback is set before connect so the ready event cannot arrive while no listener is
        // registered.
        robot.setCallbackInterface(events);
        robot.connect(app);
        waitFor(() -> events.ready);
        // Needed because waitFor returns silently after its 8 second limit.
        assertTrue("robot ready", events.ready);
    }

    @After
    public void unbind() {
        // Unbinds the Bluetooth LE service from the application context after each test.
        BluetoothRobot.unbindBluetoothLeService(app);
    }

    @Test
    public void findsAndConnectsTheRobot() {
        assertEquals("DIGILOOM", robot.getName());
        // Product id 60 is the value the device reports in normal mode; the DFU reboot test
        // expects 61 instead.
        assertEquals(60, robot.getProductId());
        assertFalse(robot.isDFUMode);
        // The finder must hand back this same object, not a copy, as its first connected robot.
        assertSame(robot, DigiloomRobotFinder.getInstance().firstConnectedDIGILOOM());
        assertTrue(device.isConnected());
    }

    @Test
    public void readsBatteryAndVersion() {
        device.setBatteryLevel(57);
        device.setSoftwareVersion("V0.22+BL0.4");
        robot.getBluetoothBatteryLevel();
        robot.getBluetoothModuleSoftwareVersion();
        // Battery and version replies come back separately, so the wait covers both before either
        // is asserted.
        waitFor(() -> robot.getBatteryLevel() == 57 && events.version != null);
        assertEquals(57, robot.getBatteryLevel());
        assertEquals("V0.22+BL0.4", events.version);
        assertEquals("V0.22+BL0.4", robot.bleModuleSoftwareVersion);
    }

    @Test
    public void getsThemeUnlockBits() {
        device.setThemeUnlockBits((byte) 0x80, (byte) 0, (byte) 0, (byte) 0x01);
        robot.digiloomGetThemeUnlock();
        waitFor(() -> events.unlock != null);
        // Worked example: bytes 0x80,0,0,0x01 become 32 characters, one per bit, with the first
        // byte's top bit as the first character and the last byte's lowest bit as the last.
        assertEquals("10000000000000000000000000000001", events.unlock);
    }

    @Test
    public void setsThemeUnlockBits() {
        robot.digiloomSetThemeUnlock(Arrays.asList(0, 10), true);
        // Same bit order in reverse: index 0 is the top bit of byte 0 (0x80), and index 10 is byte
        // 1, two bits below its top (0x80 >> 2 = 0x20).
        byte[] expected = {(byte) 0x80, 0x20, 0, 0};
        waitFor(() -> Arrays.equals(expected, device.getThemeUnlockBits()));
        assertArrayEquals(expected, device.getThemeUnlockBits());
    }

    @Test
    public void sendsBandAndJson() {
        byte[] band = bytes(189);
        byte[] json = "{\"band\":\"a design file longer than one packet\"}".getBytes(StandardCharsets.UTF_8);
        // Turned on before band transfers; the read test below does the same.
        robot.turnOnService();
        robot.sendBandDataHeader(kDigiloomBandDataType.kDigiloomBandDataTypeBand, band);
        // The JSON header is sent only after the band transfer has counted as completed, so the
        // two transfers never overlap.
        waitFor(() -> events.completed == 1);
        robot.sendBandDataHeader(kDigiloomBandDataType.kDigiloomBandDataTypeJson, json);
        waitFor(() -> events.completed == 2);
        assertEquals(2, events.completed);
        assertArrayEquals(band, device.getBand());
        assertArrayEquals(json, device.getJson());
    }

    @Test
    public void refusedBandReachesFailPath() {
        robot.turnOnService();
        // One byte longer than the 189-byte band accepted above; the device refuses it with
        // BadData, nothing completes and no band is stored.
        robot.sendBandDataHeader(kDigiloomBandDataType.kDigiloomBandDataTypeBand, bytes(190));
        waitFor(() -> events.failed != null);
        assertEquals(kDigiloomSendBandDataStatus.kDigiloomSendDataStatusBadData, events.failed);
        assertEquals(0, events.completed);
        assertNull(device.getBand());
    }

    @Test
    public void readsStoredBandAndStopPosition() {
        byte[] band = bytes(189);
        device.setStoredBand(band, new byte[]{'{', '}'}, 42);
        robot.turnOnService();
        robot.getCurrentBandStopPosition();
        robot.getBandData(kDigiloomBandDataType.kDigiloomBandDataTypeBand);
        // The received stream carries 7 bytes before the band itself, so the wait is for 7 + 189
        // bytes, and the stop position starts at -1 so 42 must really arrive.
        waitFor(() -> events.bandData.size() == 7 + 189 && events.stopPosition == 42);
        byte[] received = events.bandData.toByteArray();
        assertArrayEquals(band, Arrays.copyOfRange(received, 7, received.length));
        assertEquals(42, events.stopPosition);
    }

    @Test
    public void weavingStepReachesRobotCallback() {
        robot.sendBandDataStartPosition(3);
        // The device must hold start position 3 before the step, because the step's button
        // callback reports from it.
        waitFor(() -> device.getStartPosition() == 3);
        device.weavingStep();
        waitFor(() -> events.button != null);
        // After one weaving step from start position 3, the callback reports 3 and 4.
        assertArrayEquals(new int[]{3, 4}, events.button);
    }

    @Test
    public void roundsToOneDigit() {
        // Rounds to the nearest tenth: 0.46 becomes 0.5, exact tenths such as 2.3 and 10.5 stay
        // unchanged, and negative values keep their sign.
        assertEquals(0.5f, robot.roundToOneDigit(0.46f), 0f);
        assertEquals(2.3f, robot.roundToOneDigit(2.3f), 0f);
        assertEquals(5.0f, robot.roundToOneDigit(5.0f), 0f);
        assertEquals(10.5f, robot.roundToOneDigit(10.5f), 0f);
        assertEquals(-2.3f, robot.roundToOneDigit(-2.3f), 0f);
    }

    @Test
    public void oneByteInstallModeCallbackReachesInstallModeCallback() {
        // Calls the command handler directly with a payload of one byte.
        robot.handleReceivedDigiloomCommand(DigiloomCommandValues.kDigiloomInstallModeCallbackAction,
                new ArrayList<>(Arrays.asList((byte) 1)));
        // The missing second value is reported as 0, and only the install-mode callback fires, not
        // the ordinary button callback.
        assertArrayEquals(new int[]{1, 0}, events.installButton);
        assertNull(events.button);
    }

    @Test
    public void chipStatusOfRobotWithoutBootloaderIsNull() {
        BRNuvotonBootloaderService bootloader = new BRNuvotonBootloaderService(robot.mBluetoothLeService, null,
                robot.getBluetoothDevice().getAddress());
        // The connected robot has no Nuvoton bootloader, so reading its chip status gives null
        // instead of a status.
        assertNull(bootloader.readNuvotonChipStatus_im());
    }

    @Test
    public void advertisementsQueuedTogetherListTheRobotOnce() throws Exception {
        DigiloomRobotFinder finder = DigiloomRobotFinder.getInstance();
        // The scan callback is private; reflection lets the test feed advertisements in without a
        // real scan.
        Field field = DigiloomRobotFinder.class.getDeclaredField("mLeScanCallback");
        field.setAccessible(true);
        BluetoothAdapter.LeScanCallback callback = (BluetoothAdapter.LeScanCallback) field.get(finder);
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02");
        byte[] record = Arrays.copyOf(new byte[]{2, 1, 6, 9, 9, 'D', 'I', 'G', 'I', 'L', 'O', 'O', 'M', 2, (byte) 0xFF, 60}, 62);
        // Two identical advertisements from a second address are queued before the main looper
        // runs, so both are handled in the same pass.
        callback.onLeScan(other, -50, record);
        callback.onLeScan(other, -50, record);
        shadowOf(Looper.getMainLooper()).idle();
        // One entry is the robot from find() and one is the second device, which is listed only
        // once despite two advertisements.
        assertEquals("found", 2, finder.getDigiloomFoundList().size());
        finder.scanForConnectedBroadcastDIGILOOM();
        callback.onLeScan(other, -50, record);
        callback.onLeScan(other, -50, record);
        shadowOf(Looper.getMainLooper()).idle();
        // In connected-broadcast mode the same pair of advertisements also yields one entry.
        assertEquals("connected broadcast", 1, finder.getDevicesWithConnectedBroadcast().size());
    }

    @Test
    public void rebootsIntoDfuModeAndIsFoundAgain() {
        // After this call the robot disconnects and comes back under product id 61 with isDFUMode
        // set.
        robot.nordicRebootToMode((byte) 2);
        waitFor(() -> events.disconnected);
        assertTrue(events.disconnected);
        DigiloomRobot dfu = find();
        assertEquals(61, dfu.getProductId());
        assertTrue(dfu.isDFUMode);
    }

    @Test
    public void disconnectsWithoutReportingIt() {
        robot.disconnect();
        waitFor(() -> !device.isConnected());
        assertFalse(device.isConnected());
        // A requested disconnect resets the state to 0 and does not fire
        // digiloomDeviceDisconnected.
        assertEquals(0, robot.kBluetoothRobotState);
        assertFalse(events.disconnected);
    }

    private DigiloomRobot find() {
        final DigiloomRobotFinder finder = DigiloomRobotFinder.getInstance();
        // The adapter and context are set before scanning starts.
        finder.setBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
        finder.setApplicationContext(app);
        finder.scanForDIGILOOM();
        waitFor(() -> !finder.getDigiloomFoundList().isEmpty());
        finder.stopScanForDIGILOOM();
        // Exactly one robot must be seen; a second match would mean state left over from another
        // test.
        assertEquals("robots found", 1, finder.getDigiloomFoundList().size());
        return finder.getDigiloomFoundList().get(0);
    }

    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Filler that is i * 7 truncated to a byte, so neighbouring bytes differ and values
            // wrap past 127 (i = 19 gives 133, stored as -123).
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    /** Runs the main looper in step with real time (the library's threads sleep) until done. */
    private static void waitFor(BooleanSupplier done) {
        // An 8 second limit; on timeout the loop just ends and the caller's assertion fails.
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances Robolectric's main looper clock by 20 ms, then sleeps 20 ms of real time,
            // so posted main-thread work and the library's sleeping threads both move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without failing.
                return;
            }
        }
    }

    /**
     * Each field is written by a callback and read by the test thread inside waitFor, hence
     * volatile.
     */
    private static class Events implements DigiloomRobot.DIGILOOMRobotInterface {
        volatile boolean ready, disconnected;
        volatile String version, unlock;
        /**
         * stopPosition starts at -1 so a real position of 0 can be told apart from no reply.
         */
        volatile int completed, stopPosition = -1;
        volatile kDigiloomSendBandDataStatus failed;
        volatile int[] button, installButton;
        final ByteArrayOutputStream bandData = new ByteArrayOutputStream();

        public void didReceiveCurrentStopPosition(int stopPosition) { this.stopPosition = stopPosition; }
        public void digiloomDeviceReady(DigiloomRobot robot) { ready = true; }
        public void digiloomDeviceDisconnected(DigiloomRobot robot) { disconnected = true; }
        public boolean digiloomBluetoothDidProcessedReceiveRobotCommand(DigiloomRobot robot, RobotCommand cmd) { return false; }
        /**
         * Appends every chunk in arrival order, so the stream holds the whole transfer including
         * its leading bytes.
         */
        public void digiloomDidReceiveBandData(byte[] data) { bandData.write(data, 0, data.length); }
        public void digiloomDidReceiveBandDataCompleted(DigiloomRobot robot) { completed++; }
        public void digiloomDidReceiveBandDataFailed(DigiloomRobot robot, kDigiloomSendBandDataStatus result) { failed = result; }
        public void digiloomDidReceiveFirmwareVersion(DigiloomRobot robot, int major, int minor) { }
        public void digiloomDidReceiveTestModeResponse(DigiloomRobot robot, String data) { }
        public void didReceiveButtonCallback(DigiloomRobot robot, int buttonData, int data) { button = new int[]{buttonData, data}; }
        public void didReceiveInstallModeButtonCallback(DigiloomRobot robot, int buttonData, int data) { installButton = new int[]{buttonData, data}; }
        public void didReceiveActivationStatus(DigiloomRobot robot, boolean activation, boolean sentToFlurry) { }
        public void didReceiveUnlockTheme(DigiloomRobot robot, String theme) { unlock = theme; }
        public void didReceiveDeviceSoftwareVersion(DigiloomRobot robot, String softwareVersion) { version = softwareVersion; }
    }
}
