/*
 * Represents one connected Digiloom device on top of the shared Bluetooth LE robot base. It maps
 * GATT service UUIDs to service objects, builds one-byte command packets for sendRobotCommand, and
 * hands band-data and activation requests to the matching service objects. Incoming data arrives
 * on two paths: command packets go through didReceiveRobotCommand or didReceiveRawCommandData into
 * handleReceivedDigiloomCommand, and service notifications arrive as named events in
 * propertyChange. Both paths end in the callbackInterface, which must be set with
 * setCallbackInterface before events arrive if they are to be reported. The themeUnlockArr bitmap
 * is shared between the theme unlock setters and the theme unlock reply handler.
 */
package com.cyvetro.bluetoothrobotcontrollib.digiloom;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstantsBase;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotPrivate;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBatteryLevelService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRDeviceInformationService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRDigiloomBandDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRExtendModuleParamtersService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRReceiveDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRSendDataService;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DigiloomRobot extends BluetoothRobotPrivate {

    /**
     * While this is null, every event is dropped without any report.
     */
    protected DIGILOOMRobotInterface callbackInterface = null;

    /**
     * Written only by didReceiveBatteryUpdate. It stays 0 until the first update arrives.
     */
    public int batteryLevel;
    /**
     * Written only by didReceiveDeviceSoftwareVersion.
     */
    public String softwareVersion;
    /**
     * Suppresses default command handling only together with other conditions: in
     * handleReceivedDigiloomCommand it also needs a callback to be set, and in
     * didReceiveRobotCommand the callback must also return true.
     */
    public boolean disableReceivedCommandProcessing = false;
    public boolean isDFUMode = false;

    public void setCallbackInterface(DIGILOOMRobotInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public int getBatteryLevel() { return batteryLevel; }

    public DigiloomRobot(BluetoothDevice device, List<AdRecord> advRecord, BluetoothLeService leService) {
        super(device, advRecord, leService);
    }

    @Override
    public void peripheralDidConnect() {
        super.peripheralDidConnect();
        // The finder is told after the base class has handled the connect. The half-second sleep
        // that follows blocks whichever thread called this method.
        DigiloomRobotFinder.getInstance().digiloomDidConnect(this);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // An interrupt only prints a stack trace, and the method still returns normally.
            e.printStackTrace();
        }
    }

    @Override
    public void peripheralDidDisconnect() {
        // While disconnecting only the base handling runs, and neither the finder nor the callback
        // is told of the disconnect.
        if (this.kBluetoothRobotState == BluetoothRobotConstants.kBluetoothRobotState_Disconnecting) {
            super.peripheralDidDisconnect();
        }
        else
        {
            super.peripheralDidDisconnect();
            // The finder is updated before the callback runs, so the callback already sees the
            // finder state after the disconnect.
            DigiloomRobotFinder.getInstance().digiloomDidDisconnect(this);
            if (callbackInterface != null) {
                callbackInterface.digiloomDeviceDisconnected(this);
            }
        }
    }

    @Override
    public void peripheralDidBecomeReady() {
        super.peripheralDidBecomeReady();
        checkDFU();
        // In case we are not doing DFU, continue like normal
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getBluetoothBatteryLevel();
                if (callbackInterface != null) {
                    callbackInterface.digiloomDeviceReady(DigiloomRobot.this);
                }
            }
        }).start();
    }


    /**
     * Formats with DecimalFormat "#.0", which by default uses half-even rounding. It then turns a
     * comma decimal separator into a dot, strips either minus sign (ASCII or U+2212) so
     * Float.valueOf can parse the text, and puts the sign back afterwards. For example, -2.46
     * becomes "-2.5", then "2.5", then 2.5f, then -2.5f.
     */
    public float roundToOneDigit(float x) {
        boolean negativeNum = false;
        String s = new DecimalFormat("#.0").format(x).replace(",", ".");
        if(s.contains("\u2212") || s.contains("-")) {
            negativeNum = true;
        }

        s = s.replace("\u2212", "").replace("-","");
        // "#.0" drops a leading zero, so 0.46 formats as ".5" and this step makes it "0.5".
        // Values with an integer part, such as "2.3" or "10.5", are left as they are.
        s = s.replaceFirst("^\\.", "0.");
        float xRound = Float.valueOf(s);
        if(negativeNum) {
            xRound*= (-1);
        }
        return xRound;
    }

    /**
     * Sends the command byte followed by the single given byte.
     */
    public void digiloomGetUserData(byte data) {
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kGetCustomUserDataCommands, data);
        sendRobotCommand(cmd);
    }

    public void digiloomSetUserData(int data, int value) {
        // Only the low byte of each argument is sent, so a value of 300 goes out as 0x2C.
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kSetCustomUserDataCommands, (byte)(data & 0xFF), (byte)(value & 0xFF));
        sendRobotCommand(cmd);
    }

    public void digiloomFirmwareVersion() {
        // Sends only the request. The two-byte major/minor reply is reported later by
        // handleReceivedDigiloomCommand.
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kGetFirmwareVersionCommands);
        sendRobotCommand(cmd);
    }

    public void digiloomSetDemoPattern(DigiloomCommandValues.kDigiloomPattern pattern) {
        // The enum's own byte is sent, so kDigiloomPattern1 goes out as 0.
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kDigiloomSetDemoPattern, pattern.getValue());
        sendRobotCommand(cmd);
    }

    public void digiloomSetDriveMotorPosition(int position) {
        // The position is cut to 8 bits, so 256 goes out as 0 and 257 as 1.
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kDigiloomSetDriveMotorPosition, (byte) (position & 0xFF));
        sendRobotCommand(cmd);
    }

    public void digiloomGotoInstallMode(){
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kDigiloomGotoInstallMode);
        sendRobotCommand(cmd);
    }

    public void digiloomSetLeftArmLed (int led){
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kDigiloomSetLeftArmLed, (byte)(led & 0xFF));
        sendRobotCommand(cmd);
    }

    public void digiloomSetRightArmLedWithRGB(int offset, int red, int green, int blue){
        // The payload is four bytes in this order: offset, red, green, blue. Each is masked to its
        // low byte.
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kDigiloomSetRightArmLed, (byte) (offset & 0xFF), (byte)(red & 0xFF), (byte)(green & 0xFF), (byte)(blue & 0xFF));
        sendRobotCommand(cmd);
    }

    public void digiloomClearData(){
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kDigiloomClearData);
        sendRobotCommand(cmd);
    }

    public void digiloomGetThemeUnlock(){
        // The four-byte reply both overwrites themeUnlockArr and is passed to
        // didReceiveUnlockTheme.
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kDigiloomGetThemeUnlock);
        sendRobotCommand(cmd);
    }

    public void digiloomSetThemeUnlock(int theme, boolean isUnlock) {
        // The bitmap has 4 bytes of 8 bits, so a theme of 32 or more returns without sending
        // anything.
        if (theme >= 32) {
            return;
        }
        List<Integer> arr = new ArrayList<>();
        arr.add(theme);
        digiloomSetThemeUnlock(arr, isUnlock);
    }

    /**
     * Holds one byte per element of a 32-bit theme unlock mask, and theme t lives in element t/8.
     * The array is created lazily as all zeros. Each set command edits it in place, and each theme
     * unlock reply overwrites it, so a set command sent after a reply starts from the device's
     * reported bits.
     */
    int[] themeUnlockArr = null;
    /**
     * Changes one bit per listed theme and then sends a single command carrying all four bytes. An
     * empty list resends the current mask unchanged.
     */
    public void digiloomSetThemeUnlock(List<Integer> theme, boolean isUnlock) {
        if (themeUnlockArr == null) {
            themeUnlockArr = new int[4];
        }
        //Pad by adding 0 to the left
        for (Integer t : theme) {
            String binaryStringVal = Integer.toBinaryString(themeUnlockArr[t/8]);
            // Integer.toBinaryString drops leading zeros, so the string is padded to 8 characters;
            // for example 5 becomes "101" and then "00000101".
            int numberPad = 8 - binaryStringVal.length();
            for (int i = 0; i < numberPad; i++) {
                binaryStringVal = "0" + binaryStringVal;
            }

            String checkBit = "";
            // Character i counts from the most significant bit, so t % 8 == 0 maps to 0x80. For
            // example, unlocking theme 2 in an all-zero byte gives "00100000", which is 32, and
            // theme 9 sets 0x40 in element 1.
            for (int i = 0; i < 8; i++) {
                checkBit = checkBit + (i == (t % 8) ? (isUnlock ? "1" : "0") : String.valueOf(binaryStringVal.charAt(i)));
            }
            themeUnlockArr[t /8] = Integer.parseInt(checkBit, 2);
            Log.d("DigiloomRobot", themeUnlockArr[t /8] + "=" + checkBit);
        }
        //Create command and send
        RobotCommand cmd = RobotCommand.create(DigiloomCommandValues.kDigiloomSetThemeUnlock, (byte)(themeUnlockArr[0] & 0xFF), (byte)(themeUnlockArr[1] & 0xFF) , (byte)(themeUnlockArr[2] & 0xFF),(byte)(themeUnlockArr[3] & 0xFF));
        // Element 0, holding themes 0 to 7, is sent first, followed by the other elements in
        // order.
        sendRobotCommand(cmd);
    }


    /**
     * The inherited toyActivationStatus is updated even when the ff90 service is not in the
     * service map. In that case nothing is written to the device.
     */
    public void setActivationStatus(byte activationStatus) {
        this.toyActivationStatus = activationStatus;
        BRExtendModuleParamtersService extendModuleParamService = (BRExtendModuleParamtersService) findService("0000ff90-0000-1000-8000-00805f9b34fb");
        if (extendModuleParamService != null) {
            extendModuleParamService.setActivationStatus(activationStatus);
        }
    }

    /**
     * The value read back comes in through propertyChange as the "chipActivationStatus" event.
     */
    public void readActivationStatus() {
        BRExtendModuleParamtersService extendModuleParamService = (BRExtendModuleParamtersService) findService("0000ff90-0000-1000-8000-00805f9b34fb");
        if (extendModuleParamService != null) {
            extendModuleParamService.readActivationStatus();
        }
    }

    /**
     * Sends the header through the band-data service registered under ff60 in
     * buildPeripheralServiceDict. Unlike the activation methods, this one does not check whether
     * the service was found.
     */
    public void sendBandDataHeader(DigiloomRobotConstant.kDigiloomBandDataType dataType, byte[] data){
        BRDigiloomBandDataService digiloomBandDataService = (BRDigiloomBandDataService) findService("0000ff60-0000-1000-8000-00805f9b34fb");
        digiloomBandDataService.sendBandDataHeader(dataType,data);
    }

    public void sendBandDataHeader(DigiloomRobotConstant.kDigiloomBandDataType dataType, ArrayList<byte[]> data){}

    /**
     * The propertyChange handler forwards "byteArr" events from the services to
     * digiloomDidReceiveBandData.
     */
    public void getBandData(DigiloomRobotConstant.kDigiloomBandDataType dataType){
        BRDigiloomBandDataService digiloomBandDataService = (BRDigiloomBandDataService) findService("0000ff60-0000-1000-8000-00805f9b34fb");
        digiloomBandDataService.getBandData((dataType));
    }

    /**
     * The propertyChange handler forwards "stoppedPosition" events to
     * didReceiveCurrentStopPosition.
     */
    public void getCurrentBandStopPosition(){
        BRDigiloomBandDataService digiloomBandDataService = (BRDigiloomBandDataService) findService("0000ff60-0000-1000-8000-00805f9b34fb");
        digiloomBandDataService.getCurrentBandStopPosition();
    }

    public void sendBandDataStartPosition(int position){
        BRDigiloomBandDataService digiloomBandDataService = (BRDigiloomBandDataService) findService("0000ff60-0000-1000-8000-00805f9b34fb");
        digiloomBandDataService.sendBandDataStartPosition(position);
    }


    /**
     * Sorts a reply by its command byte. Each branch accepts only its exact payload length and
     * drops any other length without a report, and unknown command bytes are ignored.
     */
    public void handleReceivedDigiloomCommand(byte input, ArrayList<Byte> data) {
        // When no callback is set the flag has no effect here, although the branches below would
        // report nothing anyway.
        if (this.callbackInterface != null && disableReceivedCommandProcessing) {
            return;
        }
        if (input == DigiloomCommandValues.kGetFirmwareVersionCommands) {
            if (data.size() == 2) {
                // Masking with 0xFF reads each byte as unsigned, so a byte of -1 becomes 255.
                int major = data.get(0) & 0xFF;
                int minor = data.get(1) & 0xFF;
                if (this.callbackInterface != null) {
                    this.callbackInterface.digiloomDidReceiveFirmwareVersion(this, major, minor);
                }
            }
        } else if (input == DigiloomCommandValues.kTestModeResponseCommands) {
            if (data.size() == 1) {
                String digits = "";
                for (Byte b : data) {
                    // Byte.toString is signed, so a payload byte of 0xFF produces "-1".
                    digits = digits + Byte.toString(b);
                }

                if (this.callbackInterface != null) {
                    this.callbackInterface.digiloomDidReceiveTestModeResponse(this, digits);
                }
            }
        } else if (input == DigiloomCommandValues.kDigiloomCallbackAction) {
            // A one-byte payload reports 0 as the second value, and a two-byte payload reports
            // both bytes unsigned.
            if (data.size() == 1) {
                if (this.callbackInterface != null) {
                    this.callbackInterface.didReceiveButtonCallback(this, data.get(0) & 0xFF, 0);
                }
            } else if (data.size() == 2) {
                if (this.callbackInterface != null) {
                    this.callbackInterface.didReceiveButtonCallback(this, data.get(0) & 0xFF, data.get(1) & 0xFF);
                }
            }
        } else if (input == DigiloomCommandValues.kDigiloomInstallModeCallbackAction) {
            if (data.size() == 1) {
                if (this.callbackInterface != null) {
                    this.callbackInterface.didReceiveInstallModeButtonCallback(this, data.get(0) & 0xFF, 0);
                }
            } else if (data.size() == 2) {
                if (this.callbackInterface != null) {
                    this.callbackInterface.didReceiveInstallModeButtonCallback(this, data.get(0) & 0xFF, data.get(1) & 0xFF);
                }
            }
        } else if (input == DigiloomCommandValues.kDigiloomGetThemeUnlock) {
            // Builds a 32-character bit string, 8 padded bits per byte, in the same bit order the
            // setter uses. For example, the bytes 0x20, 0, 0, 0 give "00100000" followed by 24
            // zeros, with character 2 set for theme 2. The same bytes also replace themeUnlockArr.
            if (data.size() == 4) {
                //Convert 4 bytes into 32 bits
                String digits = "";
                if (themeUnlockArr == null) {
                    themeUnlockArr = new int[4];
                }
                for (int i = 0; i < themeUnlockArr.length; i++) {
                    themeUnlockArr[i] = data.get(i) & 0xFF;
                    String binaryStringVal = Integer.toBinaryString(themeUnlockArr[i]);
                    int numberPad = 8 - binaryStringVal.length();
                    for (int j = 0; j < numberPad; j++) {
                        binaryStringVal = "0" + binaryStringVal;
                    }
                    digits = digits + binaryStringVal;
                }
                if (this.callbackInterface != null) {
                    this.callbackInterface.didReceiveUnlockTheme(this, digits);
                }
            }
        }

    }


    ////////////
    // Interface //
    ///////////

    public interface DIGILOOMRobotInterface {
        /**
         * Called from propertyChange when a "stoppedPosition" event arrives.
         */
        void didReceiveCurrentStopPosition(int stopPosition);

        /**
         * Called on a background thread about 500 ms after the device becomes ready.
         */
        void digiloomDeviceReady(DigiloomRobot digiloomRobot);

        void digiloomDeviceDisconnected(DigiloomRobot digiloomRobot);

        /**
         * Called for every incoming RobotCommand whenever a callback is set. Returning true stops
         * default handling only while disableReceivedCommandProcessing is also true.
         */
        boolean digiloomBluetoothDidProcessedReceiveRobotCommand(DigiloomRobot digiloomRobot, RobotCommand cmd);

        /**
         * Receives the raw array taken from a "byteArr" property event.
         */
        void digiloomDidReceiveBandData(byte[] byteArray);

        void digiloomDidReceiveBandDataCompleted(DigiloomRobot digiloomRobot);

        /**
         * The result is looked up from the failure code carried by a "bandDataTransFail" event.
         */
        void digiloomDidReceiveBandDataFailed(DigiloomRobot digiloomRobot, DigiloomRobotConstant.kDigiloomSendBandDataStatus result);


        void digiloomDidReceiveFirmwareVersion(DigiloomRobot mipRobot, int major,
                                            int minor) ;

        void digiloomDidReceiveTestModeResponse(DigiloomRobot digiloomRobot, String data);

        void didReceiveButtonCallback(DigiloomRobot mipRobot, int buttonData, int data);
        void didReceiveInstallModeButtonCallback(DigiloomRobot mipRobot, int buttonData, int data);
        /**
         * Factory default reports (false, false), activated reports (true, false), and activation
         * already sent reports (true, true).
         */
        void didReceiveActivationStatus(DigiloomRobot mipRobot, boolean activation, boolean sentToFlurry);
        void didReceiveUnlockTheme(DigiloomRobot digiloomRobot, String theme);

        void didReceiveDeviceSoftwareVersion(DigiloomRobot mipRobot, String softwareVersion);

    }


    ////////////
    // Internals //
    ///////////

    @Override
    public HashMap<String, BRBaseService> buildPeripheralServiceDict(BluetoothLeService leService) {
        // The keys are full 128-bit UUID strings. Each findService call in this class uses the
        // same strings, such as ff60 and ff90, so a key spelled differently here would make that
        // lookup miss.
        HashMap<String, BRBaseService> services = new HashMap<>();
        BRBaseService service = null;

        // Assign the services this robot supports
        service = new BRBatteryLevelService(leService, this, mBluetoothDevice.getAddress());
        services.put("0000180f-0000-1000-8000-00805f9b34fb", service);

        // Unlike the other services, this one is built without a reference to the robot.
        service = new BRSendDataService(leService, mBluetoothDevice.getAddress());
        services.put("0000ffe5-0000-1000-8000-00805f9b34fb", service);

        service = new BRReceiveDataService(leService, this, mBluetoothDevice.getAddress());
        services.put("0000ffe0-0000-1000-8000-00805f9b34fb", service);

        service = new BRDeviceInformationService(leService, this, mBluetoothDevice.getAddress());
        services.put("0000180a-0000-1000-8000-00805f9b34fb", service);

        service = new BRDigiloomBandDataService(leService, this, mBluetoothDevice.getAddress());
        services.put("0000ff60-0000-1000-8000-00805f9b34fb", service);

        service = new BRExtendModuleParamtersService(leService, this, mBluetoothDevice.getAddress());
        services.put("0000ff90-0000-1000-8000-00805f9b34fb", service);

        return services;
    }

    public void turnOnService(){
        BRDigiloomBandDataService digiloomBandDataService = (BRDigiloomBandDataService) findService("0000ff60-0000-1000-8000-00805f9b34fb");
        // Unlike the other band-data methods, this one skips the call when the service is absent.
        if(digiloomBandDataService != null){
            digiloomBandDataService.turnOn();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        String propName = pce.getPropertyName();
        if (propName.equals("byteArr")) {
            byte[] byteArr = (byte[]) pce.getNewValue();
            if(callbackInterface != null)
                callbackInterface.digiloomDidReceiveBandData(byteArr);
        } else if (propName.equals("stoppedPosition")) {
            int pos = (int) pce.getNewValue();
            if(callbackInterface != null) {
                callbackInterface.didReceiveCurrentStopPosition(pos);
            }
        } else if (propName.equals("chipActivationStatus")) {
            //Handling Product Activation Status
            String stringVal = (String) pce.getNewValue();
            // The string must hold a decimal integer, otherwise NumberFormatException is thrown.
            // Casting to byte keeps only the low 8 bits.
            int value = Integer.valueOf(stringVal);
            toyActivationStatus = (byte) value;
            // This runs even without a callback, and didReceiveProductActivationStatus then
            // returns without doing anything.
            didReceiveProductActivationStatus(toyActivationStatus);
        } else if (propName.equals("bandDataTransOk")){
            if(callbackInterface != null) {
                callbackInterface.digiloomDidReceiveBandDataCompleted(this);
            }
        } else if (propName.equals("bandDataTransFail")){
            // The event's new value must be a boxed Byte, otherwise the cast throws
            // ClassCastException.
            byte code = (byte) pce.getNewValue();
            DigiloomRobotConstant.kDigiloomSendBandDataStatus result = DigiloomRobotConstant.kDigiloomSendBandDataStatus.getParamWithValue(code);
            if(callbackInterface != null) {
                callbackInterface.digiloomDidReceiveBandDataFailed(this, result);
            }
        }
        super.propertyChange(pce);
    }


    public void digiloomGetBatteryLevel() {

    }

    ////////////////
    ///Internal Delegate //
    ///////////////


    @Override
    public void didReceiveRawCommandData(byte[] data) {
        // Splits the packet into its first byte, which is the command, and the remaining bytes,
        // which are the payload. A null array is ignored, and callers must pass at least one byte.
        // This path does not call the digiloomBluetoothDidProcessedReceiveRobotCommand hook.
        Log.d("DigiloomRobot", "Received didReceiveRawCommandData");
        if (data != null) {
            byte command = data[0];
            ArrayList<Byte> payload = new ArrayList<>();
            for (int i = 1; i < data.length; i++) {
                payload.add(data[i]);
            }
            handleReceivedDigiloomCommand(command, payload);
        }
    }

    @Override
    public void didReceiveRobotCommand(RobotCommand cmd) {
        Log.d("DigiloomRobot", "Received didReceiveRobotCommand");
        // The flag is tested last, so the hook is called for every command whenever a callback is
        // set, even while disableReceivedCommandProcessing is false.
        if (this.callbackInterface != null && this.callbackInterface.
                digiloomBluetoothDidProcessedReceiveRobotCommand(this, cmd)
                && disableReceivedCommandProcessing) {
            return;
        }

        byte input;
        ArrayList<Byte> data;
        // A null command is only rejected after the hook above has already been given it.
        if (cmd == null) {
            Log.d("MipRobot", "handleReceivedDigiloomCommand - data is nil");
            return;
        } else {
            input = cmd.getCmdByte();
            data = cmd.getDataArray();
        }
        handleReceivedDigiloomCommand(input, data);
    }

    @Override
    public void didReceiveModuleBtActivationStatus(BluetoothRobotConstantsBase.kMipModuleParameter_ActivationStatusValues activationStatus) {
        Log.d("DigiloomRobot", "Received didReceiveModuleBtActivationStatus value: " + activationStatus.getValue());
    }

    @Override
    public void didReceiveProductActivationStatus(byte activationStatus) {
        if (callbackInterface == null) {
            return;
        }
        // Activation values other than these three produce no callback.
        if (activationStatus == BluetoothRobotPrivate.kActivation_FactoryDefault) {
            callbackInterface.didReceiveActivationStatus(this, false, false);
        } else if (activationStatus == BluetoothRobotPrivate.kActivation_Activate) {
            callbackInterface.didReceiveActivationStatus(this, true, false);
        } else if (activationStatus == BluetoothRobotPrivate.kActivation_ActivationSentToFlurry) {
            callbackInterface.didReceiveActivationStatus(this, true, true);
        }
    }

    @Override
    public void didReceiveDeviceSoftwareVersion(String softwareVersion) {
        // The base class handles the version before the field is stored and the callback is sent.
        super.didReceiveDeviceSoftwareVersion(softwareVersion);
        this.softwareVersion = softwareVersion;
        if (callbackInterface != null) {
            this.callbackInterface.didReceiveDeviceSoftwareVersion(this, softwareVersion);
        }
    }

    @Override
    public void didReceiveBatteryUpdate(int batteryLevel) {
        super.didReceiveBatteryUpdate(batteryLevel);
        // Only the field is updated. No callback reports the new level.
        this.batteryLevel = batteryLevel;
    }


    /////////////////////////////////////////////////////////////////////////////
    // NORDIC DFU TARGET
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void nordicRebootToMode(byte mode) {
        // Asks the extend-module service at ff90 to reboot the device into the given mode, and
        // only logs a message when that service is missing.
        BRExtendModuleParamtersService extendModuleParamService = (BRExtendModuleParamtersService) findService("0000ff90-0000-1000-8000-00805f9b34fb");
        if (extendModuleParamService != null) {
            extendModuleParamService.rebootToMode(mode);
        } else {
            Log.d("BluetoothRobotPrivate", "This device does not support DFU Service");
        }

    }
    
}
