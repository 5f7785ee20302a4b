package com.cyvetro.bluetoothrobotcontrollib;

public class BluetoothRobotConstants extends BluetoothRobotConstantsBase {

    /**
     * Values of BluetoothRobotPrivate.kBluetoothRobotState. Disconnecting is only entered by an
     * app-requested disconnect.
     */
    public static final int kBluetoothRobotState_Disconnected = 0;
    public static final int kBluetoothRobotState_Connecting = 1;
    public static final int kBluetoothRobotState_Disconnecting = 2;
    public static final int kBluetoothRobotState_Connected = 3;
    public static final int kBluetoothRobotState_Ready = 4;

    /**
     * Each constant's value is the single byte the Nuvoton chip reports on ff01 and takes on ff02.
     */
    public enum nuvotonBootloaderMode {
        kNuvotonBootloaderMode_Aprom(1),
        kNuvotonBootloaderMode_Ldrom(2);

        byte value;

        nuvotonBootloaderMode(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return this.value;
        }

        /**
         * Returns null for any byte not listed.
         */
        public static nuvotonBootloaderMode getParamWithValue(byte value) {
            for (nuvotonBootloaderMode param : nuvotonBootloaderMode.values()) {
                if (param.value == value) {
                    return param;
                }
            }
            return null;
        }
    }

    /**
     * Status of a firmware data transfer (ff05, ff06). ready is the local state before any status
     * arrives.
     */
    public enum nuvotonFirmwareStatus {
        kNuvotonFirmwareStatus_ready(0xFF),
        kNuvotonFirmwareStatus_HeaderOK(0),
        kNuvotonFirmwareStatus_NextPacket(1),
        kNuvotonFirmwareStatus_DataOK(2),
        kNuvotonFirmwareStatus_BadChecksum(3),
        kNuvotonFirmwareStatus_BadData(4);

        byte value;

        nuvotonFirmwareStatus(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return this.value;
        }

        /**
         * Returns null for any byte not listed.
         */
        public static nuvotonFirmwareStatus getParamWithValue(byte value) {
            for (nuvotonFirmwareStatus param : nuvotonFirmwareStatus.values()) {
                if (param.value == value) {
                    return param;
                }
            }
            return null;
        }
    }

    /**
     * Final result of a firmware installation (ff08). ready is the local state before any result
     * arrives.
     */
    public enum nuvotonFirmwareCompleteStatus {
        kNuvotonFirmwareCompleteStatus_ready(0xFF),
        kNuvotonFirmwareCompleteStatus_Success(0),
        kNuvotonFirmwareCompleteStatus_BadFirmwareData(1),
        kNuvotonFirmwareCompleteStatus_UpdateFailure(2);

        byte value;

        nuvotonFirmwareCompleteStatus(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return this.value;
        }

        /**
         * Returns null for any byte not listed.
         */
        public static nuvotonFirmwareCompleteStatus getParamWithValue(byte value) {
            for (nuvotonFirmwareCompleteStatus param : nuvotonFirmwareCompleteStatus.values()) {
                if (param.value == value) {
                    return param;
                }
            }
            return null;
        }
    }

    /**
     * UART baud rate of the Bluetooth module, written as one byte on the module parameters
     * service.
     */
    public enum kModuleParameterUARTBaudRateValues {
        kModuleParameterUARTBaudRate_9600(0),
        kModuleParameterUARTBaudRate_19200(1),
        kModuleParameterUARTBaudRate_38400(2),
        kModuleParameterUARTBaudRate_57600(3),
        kModuleParameterUARTBaudRate_115200(4);

        byte value;

        kModuleParameterUARTBaudRateValues(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return this.value;
        }
    }
}
