/*
 * Checks the bootloader update's packet building and reply parsing directly, and its handshake
 * through a FirmwareUpdateProtocol bound to a BluetoothRobotPrivate subclass. The subclass records
 * each command in sent and at once calls the given callback with null, so the protocol continues
 * as though every send succeeded. Replies are fed in through processResponseData as Base64 frames
 * built by reply(). start() begins an update whose watchdog resends connect when no reply comes,
 * so stopWatchdog runs after every test.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand.kISPCmdValue;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateExtendedCommand;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateProtocol;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateResponse;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The bootloader update's packets and replies, and its request/reply chain over a robot that only records what it is given to send. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateProtocolTest {
    /**
     * A copy-on-write list lets connects() iterate while retries are still being recorded.
     */
    private final List<FirmwareUpdateCommand> sent = new CopyOnWriteArrayList<>();
    private final BluetoothRobotPrivate robot = new BluetoothRobotPrivate(null, null, null) {
        @Override
        public HashMap<String, BRBaseService> buildPeripheralServiceDict(BluetoothLeService leService) {
            // Returning null means no peripheral services are built for this robot.
            return null;
        }

        @Override
        public void sendFirmwareCommand(FirmwareUpdateCommand cmd, BRBaseService.BRServiceAction callback) {
            sent.add(cmd);
            if (callback != null) {
                callback.serviceActionCallback(null);
            }
        }
    };
    private final FirmwareUpdateProtocol protocol = new FirmwareUpdateProtocol(robot);

    @After
    public void stopWatchdog() {
        protocol.stopWatchdog();
    }

    @Test
    public void imagesShorterThanTheFirstPacketAreSplit() {
        byte[] image = new byte[50];
        // Even a 50-byte image produces two commands, for APROM and for data flash alike.
        assertEquals(2, FirmwareUpdateExtendedCommand.updateApromCommandArrayWithData(image, 1, 0).size());
        assertEquals(2, FirmwareUpdateExtendedCommand.updateFlashDataCommandArrayWithData(image, 1, 0).size());
    }

    @Test
    public void replyPayloadFollowsItsHeader() {
        // Each reply uses the same fixed header from response(); the parsed fields come from the
        // payload ints that follow it.
        assertEquals(0x12345678, response(kISPCmdValue.kISPCmd_GetDeviceId, 0x12345678).deviceId);
        FirmwareUpdateResponse config = response(kISPCmdValue.kISPCmd_ReadConfig, 7, 9);
        // The two payload ints map in order to config0 and config1.
        assertEquals(7, config.config0);
        assertEquals(9, config.config1);
        // year 17, month 2, day 3, revision 4 as the payload's first four bytes
        FirmwareUpdateResponse version = response(kISPCmdValue.kISPCmd_GetFirmwareVersion, 0x04030211);
        assertEquals(17, version.firmwareDateYear);
        assertEquals(2, version.firmwareDateMonth);
        assertEquals(3, version.firmwareDateDay);
        assertEquals(4, version.firmwareVerRevision);
        assertEquals("LDRom", response(kISPCmdValue.kISPCmd_GetFlashMode, 2).bootModeString());
    }

    @Test
    public void replyOutsideBase64IsRubbish() {
        // the three characters outside the alphabet are skipped, leaving 13 that decode to no whole bytes
        FirmwareUpdateResponse response = FirmwareUpdateResponse.responseWithBase64EncodedData(
                "AAAAAAAAAAAAA!!!".getBytes(StandardCharsets.US_ASCII), kISPCmdValue.kISPCmd_GetFlashMode);
        assertTrue(response.isRubbishData);
        // Rubbish data leaves no boot mode to read, so the string falls back to "Unknown".
        assertEquals("Unknown", response.bootModeString());
    }

    @Test
    public void connectTimingOutTwiceIsRetriedTwice() throws InterruptedException {
        start();
        long end = System.currentTimeMillis() + 6000;
        // No reply is ever fed in, so each connect times out; three connects means the first plus
        // two retries, waited for up to 6 seconds.
        while (connects() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("connects sent: " + connects(), connects() >= 3);
    }

    @Test
    public void badReplyRestartsTheHandshake() {
        start();
        // 16 characters that decode to 10 bytes, not 12
        protocol.processResponseData("AAAAAAAAAAAAAA==".getBytes(StandardCharsets.US_ASCII));
        // The bad reply is not accepted and a second connect is sent.
        assertEquals(2, connects());
        // A reply that echoes the last command's checksum is accepted, and the protocol moves on
        // to syncing the packet number.
        protocol.processResponseData(reply(2, checksum(last())));
        assertEquals(kISPCmdValue.kISPCmd_SyncPacketNumber, last().cmdValue);
        // A packet number 5 away from the one just sent makes the protocol start over with a third
        // connect.
        protocol.processResponseData(reply(last().packetNumber + 5, checksum(last())));
        assertEquals(3, connects());
    }

    private void start() {
        // A 300-byte zeroed image with callbacks that do nothing; only the commands recorded in
        // sent are inspected.
        protocol.updateFirmwareWithData(new byte[300], new Date(), (byte) 1,
                () -> { }, () -> { }, progress -> { });
    }

    private int connects() {
        int n = 0;
        for (FirmwareUpdateCommand cmd : sent) {
            n += cmd.cmdValue == kISPCmdValue.kISPCmd_Connect ? 1 : 0;
        }
        return n;
    }

    private FirmwareUpdateCommand last() {
        return sent.get(sent.size() - 1);
    }

    private static int checksum(FirmwareUpdateCommand cmd) {
        // Computed over the decoded bytes of the command, which is the value an accepted reply
        // carries back.
        return FirmwareUpdateCommand.calculateChecksumForData(Base64.getDecoder().decode(cmd.asciiBase64EncodedData));
    }

    private static FirmwareUpdateResponse response(kISPCmdValue cmd, int... payload) {
        // Packet number 5 and checksum 0x1234 only fill the header; these tests read nothing but
        // the payload.
        return FirmwareUpdateResponse.responseWithBase64EncodedData(reply(5, 0x1234, payload), cmd);
    }

    /** A 12-byte reply: packet number and ack checksum as 16-bit, then the payload ints, all little-endian, in Base64. */
    private static byte[] reply(int packetNumber, int checksum, int... payload) {
        // Exactly 12 bytes: a 4-byte header plus room for two ints; a third int would throw
        // BufferOverflowException, and payload space left unused stays zero.
        ByteBuffer frame = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) packetNumber).putShort((short) checksum);
        for (int value : payload) {
            frame.putInt(value);
        }
        return Base64.getEncoder().encode(frame.array());
    }
}
