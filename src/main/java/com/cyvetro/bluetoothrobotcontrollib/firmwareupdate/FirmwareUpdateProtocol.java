/*
 * Drives a firmware upload to a robot's bootloader as a chain of request and reply steps. Each
 * outgoing command is handed to parentBluetoothRobot.sendFirmwareCommand, and each reply fed into
 * processResponseData picks the next command from the recorded currentCommand. An upload runs
 * connect, packet-number sync, device id, config read and firmware version, then the APROM data
 * packets and the checksum write, then a second connect and sync that ends by running the APROM.
 * packetNumber, firmwareSentStack and currentCommand are shared between the senders and the reply
 * handler. A Timer watchdog reconnects after a silent period and gives up after repeated timeouts,
 * and progress, success and failure go out through the caller's callbacks.
 */
package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.os.Handler;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotPrivate;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpdateProtocol {

    /**
     * Past this count of consecutive reconnects, a timeout is reported as failure. Starting from
     * zero, four watchdog expiries each reconnect and the fifth calls the failure callback.
     */
    private final int kMaxFailRetries = 3;
    /**
     * Milliseconds the watchdog waits for a reply to ordinary commands. The connect command uses
     * kResponseTimeoutWhenConnect instead, so an unanswered connect is retried after two seconds
     * rather than fifteen.
     */
    private final int kResponseTimeout = 15000;
    private final int kResponseTimeoutWhenConnect = 2000;
    private final int kWaitAfterUartChange = 3000;
    private final boolean checkTotalLengthValue = false;
    /**
     * A reply carrying this packet number is treated as a bootloader error and ends the update at
     * once, without going through the retry path.
     */
    private final int kErrorPacketNumber = 65535;

    public BluetoothRobotPrivate parentBluetoothRobot;
    /**
     * Sequence number stamped on each outgoing command. It advances once when a reply of the right
     * size is decoded, and the handler usually advances it again before building the next command.
     * For example, connect goes out as 1, its reply lifts it to 2, the handler lifts it to 3 for
     * sync, and the sync reply must carry 4.
     */
    private int packetNumber;
    /**
     * Counts consecutive watchdog expiries. processResponseData clears it on every incoming reply,
     * so only timeouts with no reply between them add up to a failure.
     */
    private int failRetryCount;
    private FirmwareUploadSuccessCallback successCallback;
    private FirmwareUploadFailureCallback failureCallback;
    private byte[] data;
    /**
     * Every command sent, appended in order. The last entry is the one whose checksum the next
     * reply must echo, and for extended packets its parentCommand decides the finishing step.
     * Entries are only cleared by cancelFirmwareUpdate or replaced by clearVars.
     */
    public ArrayList<FirmwareUpdateCommand> firmwareSentStack;
    /**
     * Remaining data packets of a bulk write, built by updateApromAtStartAddress. The head is
     * removed as each packet is sent, and the remaining size drives the progress fraction.
     */
    private ArrayList<FirmwareUpdateCommand> largeDataCommandQueue;
    public FirmwareUpdateResponse lastFirmwareResponse;
    /**
     * Kind of command awaiting a reply. processResponseData passes it to the decoder and switches
     * on it to choose the next step.
     */
    private FirmwareUpdateCommand.kISPCmdValue currentCommand;
    /**
     * Both checks are reset to true by clearVars, which updateFirmwareWithData calls, so turning
     * either off must happen after an upload has started.
     */
    public boolean useAckChecksum;
    public boolean checkAckPacketNumber;
    public boolean isConnected;
    public FirmwareUpdateCommand.kISPFlashModeValue flashMode;
    public int config0;
    public int config1;
    /**
     * Rate the module's UART is switched to when the bootloader acknowledges kISPCmd_SetBaudRate.
     */
    public BluetoothRobotConstants.kModuleParameterUARTBaudRateValues currentBaudRate;
    /**
     * False during the first pass and set by the checksum reply. The second connect and sync then
     * run the APROM instead of reading the device id again.
     */
    private boolean flashedCorrectly;
    private FirmwareUploadProgressCallback progressCallback;
    private byte[] uploadFirmwareData;
    /**
     * Packet count of the bulk write, including the first packet sent directly; used as the
     * denominator of the progress fraction.
     */
    private int uploadFirmwareDataTotalPackets;
    private Date uploadFirmwareVerDate;
    private byte uploadFirmwareVerRev;
    private byte[] uploadFlashData;
    /**
     * Watchdog timer; null whenever no watchdog is armed.
     */
    private Timer responseTimeout;
    private Timer sendTimer;

    /**
     * Leaves parentBluetoothRobot null, and it must be set before any command is sent, because
     * every send goes through it.
     */
    public FirmwareUpdateProtocol() {
        clearVars();
    }

    public FirmwareUpdateProtocol(BluetoothRobotPrivate robot ) {
        this();
        parentBluetoothRobot = robot;
    }

    public void checkForBootloader() {
    }

    /**
     * Returns per-upload state to its starting values and replaces firmwareSentStack with a new
     * empty list. progressCallback, currentCommand, largeDataCommandQueue and currentBaudRate keep
     * their values.
     */
    public void clearVars() {
        packetNumber = 1;
        failRetryCount = 0;
        successCallback = null;
        failureCallback = null;
        data = null;
        firmwareSentStack = new ArrayList<FirmwareUpdateCommand>();
        lastFirmwareResponse = null;
        useAckChecksum = true;
        checkAckPacketNumber = true;
        isConnected = false;
        flashedCorrectly = false;
        uploadFirmwareData = null;
        uploadFirmwareVerDate = null;
        uploadFirmwareVerRev = (byte)0;
        uploadFlashData = null;

    }

    /**
     * Cancelling the Timer keeps its pending task from running again, and nulling the field marks
     * that no watchdog is armed.
     */
    public void stopWatchdog() {
        if (responseTimeout != null) {
            responseTimeout.cancel();
            responseTimeout.purge();
            responseTimeout = null;
        }
    }

    /**
     * Arms the watchdog with the default fifteen-second reply timeout.
     */
    public void resetWatchdog() {
        resetWatchdog(kResponseTimeout);
    }

    /**
     * Each call cancels any armed timer first, so only one watchdog exists at a time. The task
     * stops its own timer before acting, so it acts once despite the periodic schedule, and the
     * timer that a reconnect arms stays.
     */
    public void resetWatchdog(int timeout ) {
        stopWatchdog();
        responseTimeout = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                stopWatchdog();
                // Runs on the Timer's background thread, so any reconnect it starts is issued from
                // that thread.
                watchdogTimeout();
            }
        };
        responseTimeout.schedule(timerTask, timeout, timeout);
    }

    /**
     * Either gives up, calling the failure callback once failRetryCount exceeds kMaxFailRetries,
     * or counts the attempt and restarts the handshake with connect. That connect resets
     * packetNumber to 1 and arms the short connect watchdog. processResponseData also calls this
     * directly for rubbish or out-of-sequence replies, so those take the same reconnect path.
     */
    private void watchdogTimeout() {
        if (failRetryCount > kMaxFailRetries) {
            Log.d("Bootloader", "FirmwareUpdateProtocol: Error - Tried 3 times but some commands timed out");
            if (failureCallback != null) {
                failureCallback.callbackAction();
            }
        }
        else {
            failRetryCount++;
            connectWithCallback(null);
        }
    }
    public void setCurrentBaudRate(BluetoothRobotConstants.kModuleParameterUARTBaudRateValues baudRate) {
        currentBaudRate = baudRate;
    }

    /**
     * Handles one reply from the bootloader. A reply is acted on only when some command has been
     * sent and its length is exactly kFirmwareResponseEncodedCommandSize. It is then decoded
     * against currentCommand and checked for rubbish, for the error packet number, for sequence
     * and for checksum, and finally the switch sends whatever follows currentCommand.
     */
    public void processResponseData(byte[] responseData) {
        // Any reply, valid or not, counts as a sign of life and clears the retry count.
        failRetryCount = 0;
        StringBuilder sb = new StringBuilder();
        for (byte b : responseData) {
            sb.append(String.format("%02X ", b));
        }
        Log.d("Bootloader", "Raw Response Data ("+ responseData.length +" bytes) "+sb.toString());

        // With nothing sent there is no command to decode the reply against, so the reply is
        // dropped and the watchdog stopped.
        if (firmwareSentStack.size() == 0) {
            stopWatchdog();
            Log.d("Bootloader", "FIRMWARE PROTOCOL: Received a firmware response but cannot process as we have no sent command context");

            return;
        }
        data = responseData.clone();
        // A reply of any other length is kept in data but triggers nothing. The watchdog stays
        // armed, so its expiry reconnects.
        if (data.length == FirmwareUpdateResponse.kFirmwareResponseEncodedCommandSize) {
            stopWatchdog();
            FirmwareUpdateResponse response = FirmwareUpdateResponse.responseWithBase64EncodedData(data, currentCommand);
            Log.d("Bootloader", "processResponseData " + response.toString());
            data = null;
            // Advancing here, before the sequence check, means the expected reply number is one
            // above the number its command went out with.
            packetNumber++;

            // Unusable data goes through the timeout path at once: it counts a retry and
            // reconnects.
            if (response.isRubbishData == true) {
                watchdogTimeout();
                Log.d("Bootloader", "FirmwareUpdateProtocol: Error - Invalid Response (the bootloader sent rubbish data)");

                return;
            }
            else if (response.packetNumber == kErrorPacketNumber) {
                // The bootloader reported an error. The failure callback is fired once and
                // cleared, so a later path cannot fire it again.
                stopWatchdog();
                Log.d("Bootloader", "FirmwareUpdateProtocol: Error from Bootloader aborting");
                if (failureCallback != null) {
                    failureCallback.callbackAction();
                    failureCallback = null;
                }
                return;
            }

            else if (checkAckPacketNumber && response.cmdValue != FirmwareUpdateCommand.kISPCmdValue.kISPCmd_Connect && response.packetNumber != packetNumber) {
                // The connect reply is exempt from this check because connect resets packetNumber
                // to 1. Any other reply off sequence is discarded and the handshake restarts.
                watchdogTimeout();
                Log.d("Bootloader", "FirmwareUpdateProtocol: Error - This FirmwareCommand packet is discarded because packet number ("+ response.packetNumber + ") doesn't match with our expected (" + packetNumber+")");
                return;
            }
            // Only a reply that passed the sequence check replaces lastFirmwareResponse.
            lastFirmwareResponse = response;

            // The reply must echo the checksum of the most recently sent command. A mismatch is
            // final and skips the retry path.
            if (useAckChecksum && firmwareSentStack.get(firmwareSentStack.size() - 1).commandChecksum != lastFirmwareResponse.ackChecksum) {
                stopWatchdog();
                int ackChecksum = response.ackChecksum;
                Log.d("Bootloader", "FirmwareUpdateProtocol: Error - Failed to update firmware, got invalid checksum from resopnse!! (got "+ackChecksum +" but expected "+ firmwareSentStack.get(firmwareSentStack.size() - 1).commandChecksum);
                if (failureCallback != null) {
                    failureCallback.callbackAction();
                    failureCallback = null;
                }
                return;
            }
            else {
                failRetryCount = 0;
                switch (currentCommand) {
                    case kISPCmd_Connect:
                        Log.d("Bootloader", "FirmwareUpdateProtocol: Connected to Bootloader");
                        // Progress values mark the stages: 0.05 connected, 0.1 synced, 0.15 device
                        // id, 0.2 config read, 0.2 to 0.8 across the data packets, 0.85 APROM
                        // written, 0.95 checksum written, and 1 when the APROM runs. In the second
                        // pass only connect and sync run, and no stage value is sent before the
                        // final 1.
                        if (!flashedCorrectly) {
                            progressCallback.callbackAction(0.05f );
                        }
                        isConnected = true;
                        packetNumber++;
                        syncPacketNumberWithCallback(new FirmwareCommandSendCallback() {
                            @Override
                            public void callbackAction() {

                            }
                        });
                        break;
                    case kISPCmd_SyncPacketNumber:
                        Log.d("Bootloader", "FirmwareUpdateProtocol: Packet Number Synced to "+ packetNumber);
                        packetNumber++;
                        // Second pass: the checksum has been written, so the APROM is started and
                        // the update completes.
                        if (flashedCorrectly) {
                            runApromWithCallback(new FirmwareCommandSendCallback() {
                                @Override
                                public void callbackAction() {

                                }
                            });
                        }
                        else {
                            progressCallback.callbackAction(0.1f);
                            getDeviceIdWithCallback(new FirmwareCommandSendCallback() {
                                @Override
                                public void callbackAction() {

                                }
                            });
                        }
                        break;
                    case kISPCmd_Disconnect:
                        Log.d("Bootloader", "FirmwareUpdateProtocol: Disconnected from Bootloader");
                        isConnected = false;
                        break;
                    case kISPCmd_SetBaudRate:
                        Log.d("Bootloader", "FirmwareUpdateProtocol: Changed Baud Rate to " + currentBaudRate);
                        // The module's UART is switched only after the bootloader has acknowledged
                        // the new rate.
                        parentBluetoothRobot.setBluetoothUARTBuardRate(currentBaudRate);
                        break;
                    case kISPCmd_GetDeviceId:
                        Log.d("Bootloader", "FirmwareUpdateProtocol: DeviceID=" + response.deviceId);
                        progressCallback.callbackAction( 0.15f);
                        packetNumber++;
                        readConfigWithCallback(new FirmwareCommandSendCallback() {
                            @Override
                            public void callbackAction() {

                            }
                        });
                        break;
                    case kISPCmd_Error:
                        stopWatchdog();
                        Log.d("Bootloader", "FirmwareUpdateProtocol: There was an unknown error updating");
                        // Called without the null check used on the other failure paths, so a
                        // failure callback must be supplied for this case.
                        failureCallback.callbackAction();
                        break;
                    case kISPCmd_UpdateAprom:
                        packetNumber++;
                        // Reply to the first packet of the APROM write. The next queued packet is
                        // sent, or the write finishes if it fit in one packet.
                        if (largeDataCommandQueue.size() > 0) {
                            sendNextCommandFromQueueWithCallback(new FirmwareCommandSendCallback() {
                                @Override
                                public void callbackAction() {

                                }
                            });
                        }
                        else {
                            finishedExtendedPacketSending(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_UpdateAprom, response);
                        }
                        break;
                    case kISPCmd_WriteChecksum:
                        Log.d("Bootloader", "FirmwareUpdateProtocol: Successfully wrote checksum "+ response.totalLengthChecksum);
                        Log.d("Bootloader", "FirmwareUpdateProtocol: Running APRom...");
                        // The checksum reply ends the first pass. flashedCorrectly makes the
                        // reconnect that follows run the APROM after sync instead of repeating the
                        // upload.
                        progressCallback.callbackAction(0.95f);
                        flashedCorrectly = true;
                        connectWithCallback(new BRBaseService.BRServiceAction() {
                            @Override
                            public void serviceActionCallback(Error err) {

                            }
                        });
                        break;
                    case kISPCmd_UpdateDataFlash:
                        packetNumber++;
                        // sendNextCommandFromQueueWithCallback only rearms the watchdog when the
                        // queue is empty.
                        sendNextCommandFromQueueWithCallback(new FirmwareCommandSendCallback() {
                            @Override
                            public void callbackAction() {

                            }
                        });
                        break;
                    case kISPCmd_ExtendedPacket:
                        // Progress runs from 0.2 to 0.8 as the queue drains. With 10 packets in
                        // all and 4 still queued: 0.2 + 0.6 * (1 - 4/10) = 0.56.
                        progressCallback.callbackAction((float) (0.2f + (0.6f * (1.0 - (float)largeDataCommandQueue.size() / (float)uploadFirmwareDataTotalPackets))));
                        if (largeDataCommandQueue.size() > 0) {
                            packetNumber++;
                            sendNextCommandFromQueueWithCallback(new FirmwareCommandSendCallback() {
                                @Override
                                public void callbackAction() {

                                }
                            });
                        }
                        else {
                            // The last packet's parentCommand tells which bulk write just ended,
                            // so the finishing step can differ between APROM and data flash.
                            finishedExtendedPacketSending(((FirmwareUpdateExtendedCommand) firmwareSentStack.get(firmwareSentStack.size() - 1)).parentCommand, response);
                        }
                        break;
                    case kISPCmd_GetFirmwareVersion:
                        packetNumber++;
                        // Starts the APROM write at address 0 with the stored firmware. With an
                        // empty array nothing further is sent.
                        if (uploadFirmwareData.length > 0) {
                            updateApromWithData(uploadFirmwareData, new FirmwareCommandSendCallback() {
                                @Override
                                public void callbackAction() {

                                }
                            });
                        }
                        break;
                    case kISPCmd_GetFlashMode:
                        Log.d("Bootloader","FirmwareUpdateProtocol: Boot Mode "+response.bootModeString());
                        break;
                    case kISPCmd_ReadConfig:
                        progressCallback.callbackAction(0.2f);
                        // The config values are only logged; the config0 and config1 fields are
                        // not set here.
                        Log.d("Bootloader", "FirmwareUpdateProtocol: Read Config0=" + response.config0 +" Config1="+response.config1);
                        packetNumber++;

                        getFirmwareVersionWithCallback(new FirmwareCommandSendCallback() {
                            @Override
                            public void callbackAction() {

                            }
                        });

                        break;
                    case kISPCmd_PlaySound:
                        // Falls through to default, so a sound reply leads to no further command.
                        Log.d("Bootloader", "FirmwareUpdateProtocol: Played sound");
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Ends a bulk write. For APROM it writes the checksum carried by the last sent command,
     * together with the firmware length, version date and revision. For data flash it runs the
     * APROM.
     */
    public void finishedExtendedPacketSending(FirmwareUpdateCommand.kISPCmdValue command, FirmwareUpdateResponse response) {
        packetNumber++;
        if (command == FirmwareUpdateCommand.kISPCmdValue.kISPCmd_UpdateAprom) {
            ArrayList<FirmwareUpdateCommand> stack = firmwareSentStack;
            Log.d("Bootloader","FirmwareUpdateProtocol: Successfully updated APRom with Checksum: "+ stack.get(stack.size() - 1). totalLengthChecksum);
            progressCallback.callbackAction( 0.85f);
            writeChecksum(stack.get(stack.size() - 1).totalLengthChecksum, uploadFirmwareData.length, uploadFirmwareVerDate, uploadFirmwareVerRev, new FirmwareCommandSendCallback() {
                @Override
                public void callbackAction() {

                }
            });
        }
        else if (command == FirmwareUpdateCommand.kISPCmdValue.kISPCmd_UpdateDataFlash) {
            Log.d("Bootloader","FirmwareUpdateProtocol: Successfully updated Flash Data with Checksum:"+response.totalLengthChecksum);
            progressCallback.callbackAction( 0.95f);
            Log.d("Bootloader","FirmwareUpdateProtocol: Running APRom...");
            runApromWithCallback(new FirmwareCommandSendCallback() {
                @Override
                public void callbackAction() {
                    progressCallback.callbackAction(1f);
                    successCallback.callbackAction();
                }
            });
        }
    }



    /**
     * Uploads firmware with no data-flash image.
     */
    public void updateFirmwareWithData(byte[] firmware, Date verDate, byte verRev, FirmwareUploadSuccessCallback successCallback, FirmwareUploadFailureCallback failureCallback, FirmwareUploadProgressCallback progressCallback ) {
        updateFirmwareWithData(firmware, verDate, verRev, null, successCallback, failureCallback, progressCallback);
    }

    /**
     * Entry point of an upload. Oversized firmware is logged and the call returns without invoking
     * any callback. Otherwise all state is reset, the callbacks and upload data are stored, and
     * connect starts the chain that processResponseData carries on. Progress and success callbacks
     * are called without null checks, and verDate must be non-null for writeChecksum.
     */
    public void updateFirmwareWithData(byte[] firmware, Date verDate, byte verRev, byte[] flash, FirmwareUploadSuccessCallback successCallback, FirmwareUploadFailureCallback failureCallback, FirmwareUploadProgressCallback progressCallback ) {
        Log.d("Bootloader","Data Length: " + firmware.length);
        if (firmware.length > FirmwareUpdateExtendedCommand.kFirmwareMaxAPRomTotalSize) {
            Log.e("Bootloader", "Data must be less than or equal to 65536 bytes");
            return;
        }
        clearVars();
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
        this.progressCallback = progressCallback;
        uploadFirmwareVerDate = verDate;
        uploadFirmwareVerRev = verRev;
        uploadFirmwareData = firmware;
        uploadFlashData = flash;

        connectWithCallback(null);
    }

    /**
     * Starts or restarts the handshake. Unlike the other senders, it resets packetNumber to 1 and
     * records the command before sending, so even an early reply finds connect as currentCommand.
     * The callback may be null and is passed on as given.
     */
    public void connectWithCallback(final BRBaseService.BRServiceAction callback) {
        Log.d("Bootloader","connectWithCallback");
        // The two-second watchdog makes an unanswered connect retry soon.
        resetWatchdog(kResponseTimeoutWhenConnect);
        packetNumber = 1;
        data = null;
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_Connect, packetNumber);
        currentCommand = command.cmdValue;
        firmwareSentStack.add(command);
        Log.d("Bootloader","connectWithCallback send command: "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, callback);
    }

    /**
     * Delays the connect by delay milliseconds. The watchdog is stopped so it cannot fire during
     * the wait. new Handler() binds to the calling thread's Looper, so this must be called from a
     * thread that has one.
     */
    public void connectWithCallback(BRBaseService.BRServiceAction callback, int delay) {
        stopWatchdog();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                connectWithCallback(callback);
            }
        }, delay);

    }

    /**
     * Sends disconnect without arming the watchdog. The callback must be non-null, since it is
     * called directly once the send completes.
     */
    public void disconnectWithCallback(final BRBaseService.BRServiceAction callback) {
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_Disconnect, packetNumber);
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.serviceActionCallback(error);
            }
        });
    }

    /**
     * The current packet number is sent both as the command's number and as its argument. As in
     * the other senders, currentCommand and firmwareSentStack change only when the send completes,
     * and the Error argument is not examined.
     */
    public void syncPacketNumberWithCallback(final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_SyncPacketNumber, packetNumber, packetNumber);
        Log.d("Bootloader","syncPacketNumberWithCallback: "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.callbackAction();
            }
        });

    }

    /**
     * Asks for the device id; its reply leads on to readConfigWithCallback.
     */
    public void getDeviceIdWithCallback(final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_GetDeviceId, packetNumber);
        Log.d("Bootloader","getDeviceIdWithCallback: "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.callbackAction();
            }
        });
    }

    /**
     * The parameter shadows the uploadFirmwareVerRev field, so the byte passed in is sent, not the
     * stored revision. No watchdog is armed.
     */
    public void playSoundValue(byte uploadFirmwareVerRev, final FirmwareCommandSendCallback callback) {
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_PlaySound, packetNumber, uploadFirmwareVerRev);
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.callbackAction();
            }
        });
    }

    /**
     * Its reply reports progress 0.2 and leads on to getFirmwareVersionWithCallback.
     */
    public void readConfigWithCallback(final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_ReadConfig, packetNumber);
        Log.d("Bootloader","readConfigWithCallback "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.callbackAction();
            }
        });
    }

    /**
     * Its reply starts the APROM write with uploadFirmwareData.
     */
    public void getFirmwareVersionWithCallback(final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_GetFirmwareVersion, packetNumber);
        Log.d("Bootloader","getFirmwareVersionWithCallback: "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.callbackAction();
            }
        });
    }

    public void updateApromWithData(byte[] data, FirmwareCommandSendCallback callback) {
        updateApromAtStartAddress(0, data, callback);
    }
    /**
     * Builds the whole packet queue at once from the data, current packetNumber and start address,
     * and records its size for progress. Only the first packet is sent here; each later one is
     * sent by processResponseData after the previous reply. An empty queue sends nothing, and the
     * already armed watchdog will reconnect.
     */
    public void updateApromAtStartAddress(int address, byte[] data, final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        largeDataCommandQueue = FirmwareUpdateExtendedCommand.updateApromCommandArrayWithData(data, packetNumber, address);
        uploadFirmwareDataTotalPackets = largeDataCommandQueue.size();
        if (largeDataCommandQueue.size() > 0 ){
            final FirmwareUpdateCommand firstCommand = largeDataCommandQueue.get(0);
            largeDataCommandQueue.remove(0);
            Log.d("Bootloader","First command: "+firstCommand.toString());
            parentBluetoothRobot.sendFirmwareCommand(firstCommand, new BRBaseService.BRServiceAction() {
                @Override
                public void serviceActionCallback(Error error) {
                    currentCommand = firstCommand.cmdValue;
                    firmwareSentStack.add(firstCommand);
                    callback.callbackAction();
                }
            });
        }
        else {
            Log.e("Bootloader","updateApromAtStartAddress largeDataCommandQueue size is 0");
        }
    }

    /**
     * Every queued entry must be a FirmwareUpdateExtendedCommand, since the head is cast to it.
     * The head is removed before sending, so the queue shrinks by one per call.
     */
    public void sendNextCommandFromQueueWithCallback(final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        if (largeDataCommandQueue.size() > 0) {
            final FirmwareUpdateExtendedCommand nextCommand = (FirmwareUpdateExtendedCommand)largeDataCommandQueue.get(0);
            largeDataCommandQueue.remove(0);
            Log.d("Bootloader","nextCommand: "+nextCommand.toString());
            parentBluetoothRobot.sendFirmwareCommand(nextCommand, new BRBaseService.BRServiceAction() {
                @Override
                public void serviceActionCallback(Error error) {
                    currentCommand = nextCommand.cmdValue;
                    firmwareSentStack.add(nextCommand);
                    callback.callbackAction();
                }
            });

        }
    }

    /**
     * The old sent list is emptied before clearVars replaces it, so code still holding the public
     * list sees it empty.
     */
    public void cancelFirmwareUpdate() {
        if ( largeDataCommandQueue != null) {
            largeDataCommandQueue.clear();
        }
        if (firmwareSentStack != null) {
            firmwareSentStack.clear();
        }
        clearVars();
    }

    /**
     * Packs the version into four bytes: the low eight bits of the year, Calendar's zero-based
     * month, the day of month, and versionRev. These travel with the data length and checksum in
     * one command.
     */
    public void writeChecksum(int totalLengthChecksum, int dataLength , Date versionDate, byte versionRev , final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        Calendar cal = Calendar.getInstance();
        cal.setTime(versionDate);
        byte[] byteData = {(byte)cal.get(Calendar.YEAR),  (byte)cal.get(Calendar.MONTH), (byte)cal.get(Calendar.DATE), versionRev};
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_WriteChecksum, packetNumber, dataLength, totalLengthChecksum, byteData);

        Log.d("Bootloader","writeChecksum: "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.callbackAction();
            }
        });
    }

    /**
     * currentBaudRate changes when the send completes, before any reply. The UART itself is
     * switched by processResponseData once the bootloader acknowledges.
     */
    public void setBaudRate(final BluetoothRobotConstants.kModuleParameterUARTBaudRateValues baudRate, final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_SetBaudRate, packetNumber,baudRate.getValue(), 0);

        Log.d("Bootloader","setBaudRate: "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentBaudRate = baudRate;
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.callbackAction();
            }
        });
    }

    /**
     * Final step. Once the send completes, the watchdog is stopped and progress 1 and success are
     * reported without waiting for a reply. The callback argument is not called.
     */
    public void runApromWithCallback(final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_RunAprom, packetNumber);
        Log.d("Bootloader","runApromWithCallback: "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                stopWatchdog();
                progressCallback.callbackAction(1f);
                successCallback.callbackAction();
            }
        });
    }

    /**
     * processResponseData has no case for this reply, so the command chain ends here.
     */
    public void runLdromWithCallback(final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_RunLdrom, packetNumber);
        Log.d("Bootloader","runLdromWithCallback: "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.callbackAction();
            }
        });
    }

    /**
     * As with run-LDROM, the reply to reset has no case and ends the chain.
     */
    public void resetWithCallback(final FirmwareCommandSendCallback callback) {
        resetWatchdog();
        final FirmwareUpdateCommand command = FirmwareUpdateCommand.commandWithValue(FirmwareUpdateCommand.kISPCmdValue.kISPCmd_Reset, packetNumber);
        Log.d("Bootloader","resetWithCallback: "+command.toString());
        parentBluetoothRobot.sendFirmwareCommand(command, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = command.cmdValue;
                firmwareSentStack.add(command);
                callback.callbackAction();
            }
        });
    }

    /**
     * Called once the APROM has been started at the end of an upload.
     */
    public interface FirmwareUploadSuccessCallback {
        public void callbackAction();
    }

    /**
     * Called when retries run out, or when the bootloader reports an error or a checksum mismatch.
     */
    public interface FirmwareUploadFailureCallback {
        public void callbackAction();
    }

    /**
     * Receives progress as a fraction from 0 to 1.
     */
    public interface FirmwareUploadProgressCallback {
        public void callbackAction(float progress);
    }

    /**
     * Invoked once a command has been handed off and recorded. Callers in this class mostly pass
     * empty bodies, because the reply, not the send, drives the next step.
     */
    public interface FirmwareCommandSendCallback {
        public void callbackAction();
    }

}
