// Stand-in for the Digiloom loom robot (a Bluetooth LE device) on Robolectric's Bluetooth shadows; see the class comment.
package com.cyvetro.robotstandin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Digiloom loom robot, a Bluetooth LE device, played on Robolectric's Bluetooth
 * shadows. While on and not connected it advertises as DIGILOOM (product id 60, 61 after a reboot
 * into DFU mode) to the scan callbacks registered on the shadow adapter. It accepts the GATT
 * connection and serves its GATT table in both modes (battery 180f, device information 180a,
 * command in ffe5 and out ffe0, band data ff60, module parameters ff90), answers the commands,
 * stores the band and JSON the app sends after checking their checksum, and sends them back on
 * request. Device-side events are calls: a weaving step, a button press, a motor jam, power off
 * and on, a reboot into DFU mode; in install mode (command 0x08) a step reaches the last pin and
 * the button press ends it. It notifies only where the app enabled notifications. All of it runs
 * on the main looper.
 */
public class DigiloomDevice {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NAME = "DIGILOOM";

    private static final int ADVERTISING_INTERVAL = 100;
    private static final UUID CCCD = uuid(0x2902);
    /** One byte per band line; pin 127 marks the last install pin. */
    private static final int BAND_LINES = 189;
    private static final int LAST_INSTALL_PIN = 0x7F;
    private static final byte BAND = 0, JSON = 1;
    private static final byte CALLBACK_ACTION = 0x06, INSTALL_MODE_CALLBACK_ACTION = 0x0D;
    private static final byte LEFT_PRESSED = 1, MOTOR_STOPPED = 3, MOTOR_JAM = 4;
    private static final byte STATUS_HEADER_OK = 0, STATUS_WRONG_CHECKSUM = 1, STATUS_PACKET_OK = 2,
            STATUS_BAD_DATA = 4, STATUS_ALL_DATA_SUCCESS = 5;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> notifying = new ArrayList<>();
    private final BluetoothGattCharacteristic battery, version, commandOut, status, stopPosition, getData, activation;

    private boolean on, dfuMode, installMode;
    /** The connected link, or null. */
    private BluetoothGatt gatt;
    private final Queue<Runnable> notifications = new ArrayDeque<>();
    private boolean sending;

    /** Theme t is bit (7 - t % 8) of byte t / 8; the starter kit (3) comes unlocked with the loom. */
    private byte[] themeUnlockBits = {0x10, 0, 0, 0};
    /** The band (0) and JSON (1) last received whole. */
    private final byte[][] stored = new byte[2][];
    private int position, startPosition = -1;

    /** The transfer in progress on ff61/ff62: its type (-1 none), length and checksum. */
    private int inType = -1, inLength, inSum;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();

    public DigiloomDevice() {
        service(0x180f, battery = characteristic(0x2a19, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service(0x180a, version = characteristic(0x2a28, BluetoothGattCharacteristic.PROPERTY_READ));
        service(0xffe5, characteristic(0xffe9, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        service(0xffe0, commandOut = characteristic(0xffe4, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service(0xff60,
                characteristic(0xff61, BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(0xff62, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                status = characteristic(0xff63, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                stopPosition = characteristic(0xff64, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(0xff65, BluetoothGattCharacteristic.PROPERTY_WRITE),
                getData = characteristic(0xff66, BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(0xff67, BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(0xff68, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service(0xff90,
                characteristic(0xff94, BluetoothGattCharacteristic.PROPERTY_WRITE),
                activation = characteristic(0xff9d, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        setBatteryLevel(100);
        setSoftwareVersion("V0.23+BL0.4");
        setActivationStatus((byte) 0);
        setPosition(0);

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    // Set-up

    public void setBatteryLevel(int percent) {
        battery.setValue(new byte[]{(byte) percent});
    }

    public void setSoftwareVersion(String softwareVersion) {
        version.setValue(softwareVersion);
    }

    /** Four bytes, theme t at bit 7 - t % 8 of byte t / 8. */
    public void setThemeUnlockBits(byte... bits) {
        themeUnlockBits = bits.clone();
    }

    /** An unfinished band, its design file and where the weaving stopped. */
    public void setStoredBand(byte[] band, byte[] json, int stopPosition) {
        stored[BAND] = band.clone();
        stored[JSON] = json.clone();
        setPosition(stopPosition);
    }

    public void setActivationStatus(byte activationStatus) {
        activation.setValue(new byte[]{activationStatus});
    }

    // What it received

    public byte[] getBand() {
        return stored[BAND];
    }

    public byte[] getJson() {
        return stored[JSON];
    }

    public byte[] getThemeUnlockBits() {
        return themeUnlockBits.clone();
    }

    /** The last start position written to ff68, -1 before any. */
    public int getStartPosition() {
        return startPosition;
    }

    public byte getActivationStatus() {
        return activation.getValue()[0];
    }

    public boolean isConnected() {
        return gatt != null;
    }

    // Device-side events

    /** Boots the application firmware and starts advertising. */
    public void powerOn() {
        on = true;
        dfuMode = false;
        advertise();
    }

    /** Drops the link and stops advertising. */
    public void powerOff() {
        on = false;
        handler.removeCallbacks(advertising);
        dropLink();
    }

    public void rebootIntoDfuMode() {
        dropLink();
        dfuMode = true;
        advertise();
    }

    /**
     * The motor stops at the next line ([06 03 pos]); in install mode it stops at the last pin
     * ([0D 03 7F]).
     */
    public void weavingStep() {
        if (installMode) {
            event(INSTALL_MODE_CALLBACK_ACTION, MOTOR_STOPPED, LAST_INSTALL_PIN);
            return;
        }
        int lastLine = (stored[BAND] != null ? stored[BAND].length : BAND_LINES) - 1;
        setPosition(Math.min(position + 1, lastLine));
        event(CALLBACK_ACTION, MOTOR_STOPPED, position);
    }

    /** The left button: [06 01 pos]; in install mode [0D 01 7F], which ends install mode. */
    public void pressButton() {
        if (installMode) {
            installMode = false;
            event(INSTALL_MODE_CALLBACK_ACTION, LEFT_PRESSED, LAST_INSTALL_PIN);
        } else {
            event(CALLBACK_ACTION, LEFT_PRESSED, position);
        }
    }

    public void jam() {
        event(installMode ? INSTALL_MODE_CALLBACK_ACTION : CALLBACK_ACTION, MOTOR_JAM, position);
    }

    // Radio

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (!on || gatt != null) {
                return;
            }
            byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
            byte[] record = ByteBuffer.allocate(62)
                    .put(new byte[]{2, 0x01, 0x06})
                    .put((byte) (name.length + 1)).put((byte) 0x09).put(name)
                    .put(new byte[]{2, (byte) 0xFF, (byte) (dfuMode ? 61 : 60)})
                    .array();
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                cb.onLeScan(device, -50, record);
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    private void advertise() {
        handler.removeCallbacks(advertising);
        handler.post(advertising);
    }

    private void accept(BluetoothGatt newGatt) {
        if (!on || gatt != null) {
            return;
        }
        final ShadowBluetoothGatt sg = shadowOf(newGatt);
        for (BluetoothGattService s : services) {
            sg.addDiscoverableService(s);
        }
        for (BluetoothGattCharacteristic c : notifying) {
            sg.allowCharacteristicNotification(c);
        }
        sg.setGattCallback(new Link(sg.getGattCallback()));
        gatt = newGatt;
        handler.post(() -> sg.notifyConnection(ADDRESS));
    }

    private void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
        linkDown();
    }

    private void linkDown() {
        for (BluetoothGattCharacteristic c : notifying) {
            c.getDescriptor(CCCD).setValue(null);
        }
        gatt = null;
        notifications.clear();
        installMode = false;
        inType = -1;
    }

    /** Sends notifications in order, one per main looper turn, where the app enabled them. */
    private void send(final BluetoothGattCharacteristic c, final byte... value) {
        notifications.add(() -> {
            if (gatt != null && Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                c.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
            }
        });
        if (!sending) {
            sending = true;
            handler.post(this::sendNextNotification);
        }
    }

    private void sendNextNotification() {
        Runnable next = notifications.poll();
        if (next == null) {
            sending = false;
            return;
        }
        next.run();
        handler.post(this::sendNextNotification);
    }

    private void event(byte action, byte type, int pos) {
        send(commandOut, action, type, (byte) pos);
    }

    private void setPosition(int pos) {
        position = pos;
        stopPosition.setValue(new byte[]{(byte) pos});
    }

    // Writes from the app

    private void received(UUID uuid, byte[] value) {
        int id = (int) (uuid.getMostSignificantBits() >>> 32);
        if (value.length == 0) {
            return;
        }
        switch (id) {
            case 0xffe9:
                command(value);
                break;
            case 0xff61:
                header(value);
                break;
            case 0xff62:
                data(value);
                break;
            case 0xff65:
                sendStored(value[0]);
                break;
            case 0xff68:
                startPosition = value[0] & 0xFF;
                setPosition(startPosition);
                break;
            case 0xff94:
                reboot(value[0]);
                break;
            case 0xff9d:
                setActivationStatus(value[0]);
                break;
            default:
                // ff67, the app's get-finish status, needs no answer
                break;
        }
    }

    private void command(byte[] value) {
        switch (value[0]) {
            case 0x0C:
                send(commandOut, (byte) 0x0C, themeUnlockBits[0], themeUnlockBits[1], themeUnlockBits[2], themeUnlockBits[3]);
                break;
            case 0x0B:
                if (value.length >= 5) {
                    themeUnlockBits = Arrays.copyOfRange(value, 1, 5);
                }
                break;
            case 0x1A:
                Matcher m = Pattern.compile("(\\d+)\\.(\\d+)").matcher(new String(version.getValue(), StandardCharsets.US_ASCII));
                if (m.find()) {
                    send(commandOut, (byte) 0x1A, (byte) Integer.parseInt(m.group(1)), (byte) Integer.parseInt(m.group(2)));
                }
                break;
            case 0x08:
                installMode = true;
                break;
            default:
                break;
        }
    }

    /** [lenHi lenLo s3 s2 s1 s0 type], s the sum of the unsigned bytes. A band has at most 189. */
    private void header(byte[] value) {
        if (value.length < 7 || value[6] < 0 || value[6] > JSON) {
            send(status, STATUS_WRONG_CHECKSUM);
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(value);
        int length = b.getShort() & 0xFFFF;
        int sum = b.getInt();
        if (value[6] == BAND && length > BAND_LINES) {
            send(status, STATUS_BAD_DATA);
            return;
        }
        inType = value[6];
        inLength = length;
        inSum = sum;
        in.reset();
        send(status, STATUS_HEADER_OK);
    }

    private void data(byte[] value) {
        if (inType < 0) {
            send(status, STATUS_BAD_DATA);
            return;
        }
        in.write(value, 0, value.length);
        if (in.size() < inLength) {
            send(status, STATUS_PACKET_OK);
            return;
        }
        byte[] received = in.toByteArray();
        int type = inType;
        inType = -1;
        if (received.length == inLength && sum(received) == inSum) {
            stored[type] = received;
            send(status, STATUS_ALL_DATA_SUCCESS);
        } else {
            send(status, STATUS_BAD_DATA);
        }
    }

    /** ff66: [lenHi lenLo s3 s2 s1 s0 type] and the first 13 bytes, then 20 bytes a packet. */
    private void sendStored(byte type) {
        if (type < 0 || type > JSON) {
            return;
        }
        byte[] data = stored[type] != null ? stored[type] : new byte[0];
        int first = Math.min(13, data.length);
        send(getData, ByteBuffer.allocate(7 + first)
                .putShort((short) data.length).putInt(data.length == 0 ? 0 : sum(data)).put(type)
                .put(data, 0, first).array());
        for (int i = first; i < data.length; i += 20) {
            send(getData, Arrays.copyOfRange(data, i, Math.min(i + 20, data.length)));
        }
    }

    /** ff94: 0 reset, 1 factory reset, 2 DFU mode. */
    private void reboot(byte mode) {
        if (mode == 2) {
            rebootIntoDfuMode();
            return;
        }
        if (mode == 1) {
            themeUnlockBits = new byte[4];
            stored[BAND] = null;
            stored[JSON] = null;
            setActivationStatus((byte) 0);
            setPosition(0);
        }
        dropLink();
    }

    private static int sum(byte[] data) {
        int s = 0;
        for (byte b : data) {
            s += b & 0xFF;
        }
        return s;
    }

    // GATT table

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private BluetoothGattCharacteristic characteristic(int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            notifying.add(c);
        }
        return c;
    }

    private void service(int id, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            s.addCharacteristic(c);
        }
        services.add(s);
    }

    /**
     * The device's end of the link: hands each write to the device (which answers on the main
     * looper) before the app sees its completion, and notes the link going down. The newer
     * callback forms reach the forwarded ones through BluetoothGattCallback's defaults; the app's
     * callback implements no others.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                linkDown();
                advertise();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final UUID uuid = c.getUuid();
            final byte[] value = c.getValue() != null ? c.getValue().clone() : new byte[0];
            handler.post(() -> received(uuid, value));
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
