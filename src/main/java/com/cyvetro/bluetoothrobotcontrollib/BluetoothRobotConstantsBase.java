/*
 * Maps the activation status of the Bluetooth module to the single byte it uses on the wire, with
 * a lookup from a byte back to its constant.
 */
package com.cyvetro.bluetoothrobotcontrollib;

public class BluetoothRobotConstantsBase {

    /**
     * Activation status of the Bluetooth module, one byte on the module parameters service.
     */
    public enum kMipModuleParameter_ActivationStatusValues {
        kMipModuleParameter_ActivationStatus_FactoryDefault(0),
        kMipModuleParameter_ActivationStatus_Activate(1),
        kMipModuleParameter_ActivationStatus_ActivationSentToFlurry(2);

        /**
         * Stored as a byte by the constructor cast, so getParamWithValue compares byte to byte.
         */
        byte value;

        kMipModuleParameter_ActivationStatusValues(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return this.value;
        }

        /**
         * Returns null for any byte not listed.
         */
        public static kMipModuleParameter_ActivationStatusValues getParamWithValue(byte value) {
            // Scans the three constants in order: byte 1 gives Activate, and byte 5 matches none,
            // so the method returns null.
            for (kMipModuleParameter_ActivationStatusValues param : kMipModuleParameter_ActivationStatusValues.values()) {
                if (param.value == value) {
                    return param;
                }
            }
            return null;
        }
    }
}
