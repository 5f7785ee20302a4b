/*
 * Holds the fixed values the Digiloom robot code uses: the two advertised product IDs, battery
 * voltage conversion helpers, the one-byte command codes sent to and received from the device, and
 * two enums that give demo patterns and button/motor events their wire byte. DigiloomRobot uses
 * these codes to build outgoing commands and to sort incoming ones.
 */
package com.cyvetro.bluetoothrobotcontrollib.digiloom;

public class DigiloomCommandValues {

    public static final int DIGILOOM_BLUETOOTH_PRODUCT_ID = 0x3c;
    public static final int DIGILOOM_BLUETOOTH_DFU_PRODUCT_ID = 0x3d;

    public static final float BATTERY_MIN = 2.5f;
    public static final float BATTERY_MAX = 3.7f;

    /**
     * Scales a raw reading out of 256 by 1.2, 3 and 3.8; for example x = 128 gives 0.5 * 1.2 * 3 *
     * 3.8 = 6.84.
     */
    public static float BATTERY_VALUE_TO_VOLTAGE(int x) {
        return ((x / 256.0f) * 1.2f * 3.0f) * 3.8f;
    }

    /**
     * Caps x at BATTERY_MAX and measures its distance from BATTERY_MIN, so 4.0 gives 1.2 and 3.0
     * gives 0.5. Because of the abs, a value below the minimum also comes out positive: 2.0 gives
     * 0.5.
     */
    public static float BATTERY_ROUNDTOZERO(float x) {
        return Math.abs(Math.min(BATTERY_MAX, x) - BATTERY_MIN);
    }

    /**
     * Reply code that DigiloomRobot reports as a test-mode response.
     */
    public static byte kTestModeResponseCommands = 0x21;


    //Get and set user data
    public static byte kGetCustomUserDataCommands = 0x18;
    public static byte kSetCustomUserDataCommands = 0x19;
    public static byte kGetFirmwareVersionCommands = 0x1a;


    //Digiloom
    public enum kDigiloomPattern {
        kDigiloomPattern1((byte) 0),
        kDigiloomPattern2((byte) 1),
        kDigiloomPattern3((byte) 2),
        kDigiloomPattern4((byte) 3),
        kDigiloomPattern5((byte) 4),
        kDigiloomPattern6((byte) 5),
        kDigiloomPattern7((byte) 6),
        kDigiloomPattern8((byte) 7),
        kDigiloomPattern9((byte) 8),
        kDigiloomPattern10((byte) 9),
        kDigiloomPattern11((byte) 10),
        kDigiloomPattern12((byte) 11);

        byte value;

        kDigiloomPattern(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Values run from 1 to 4, so a reported 0 matches none of these constants.
     */
    public enum kDigiloomButtonPressed {
        kDigiloomButtonLeftPressed((byte)1),
        kDigiloomButtonRightPressed((byte)2),
        kDigiloomMotorStopped((byte)3),
        kDigiloomMotorJam((byte)4);

        byte value;

        kDigiloomButtonPressed(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    public static byte kDigiloomResetIC = 0x1;
    public static byte kDigiloomResetDFU = 0x2;
    public static byte kDigiloomGotoSleepMode = 0x3;
    public static byte kDigiloomGotoTestMode = 0x4;
    public static byte kDigiloomSetDriveMotorPosition = 0x5;
    public static byte kDigiloomCallbackAction = 0x6;
    public static byte kDigiloomSetDemoPattern = 0x7;
    public static byte kDigiloomGotoInstallMode = 0x8;
    public static byte kDigiloomSetLeftArmLed = 0x9;
    public static byte kDigiloomSetRightArmLed = 0xa;
    public static byte kDigiloomSetThemeUnlock = 0xb;
    public static byte kDigiloomGetThemeUnlock = 0xc;
    /**
     * Reply code for install-mode button events. Its payload is handled the same way as
     * kDigiloomCallbackAction.
     */
    public static byte kDigiloomInstallModeCallbackAction = 0xd;
    public static byte kDigiloomClearData = 0xe;

}
