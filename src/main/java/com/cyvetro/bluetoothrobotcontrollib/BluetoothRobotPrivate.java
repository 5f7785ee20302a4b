package com.cyvetro.bluetoothrobotcontrollib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBatteryLevelService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRDeviceInformationService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRModuleParametersService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRReceiveDataService;
import com.cyvetro.bluetoothrobotcontrollib.services.BRSendDataService;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;

/**
 * The connection of a robot and its services. BluetoothLeService calls the peripheral methods
 * and the services' handlers on the main thread; the services report to this robot through
 * property changes.
 */
public abstract class BluetoothRobotPrivate extends BluetoothRobot implements PropertyChangeListener {

    /**
     * Product activation byte (ff9d).
     */
    public static final byte kActivation_FactoryDefault = 0;
    public static final byte kActivation_Activate = 1;
    public static final byte kActivation_ActivationSentToFlurry = 2;

    /**
     * One of BluetoothRobotConstants.kBluetoothRobotState_*.
     */
    protected int kBluetoothRobotState = BluetoothRobotConstants.kBluetoothRobotState_Disconnected;
    protected byte toyActivationStatus;

    /**
     * Keyed by lower-case 128-bit service UUID. Set by BluetoothLeService after service discovery,
     * null while not connected.
     */
    HashMap<String, BRBaseService> mServiceDict;

    public BluetoothRobotPrivate(BluetoothDevice device, List<AdRecord> advRecords, BluetoothLeService leService) {
        super(device, advRecords, leService);
    }

    public BRBaseService findService(String uuid) {
        HashMap<String, BRBaseService> services = mServiceDict;
        return services != null ? services.get(uuid) : null;
    }

    /**
     * Called once per connection after service discovery.
     */
    public abstract HashMap<String, BRBaseService> buildPeripheralServiceDict(BluetoothLeService leService);

    /**
     * Does nothing while connecting or connected.
     */
    public void connect(Context context) {
        if (kBluetoothRobotState == BluetoothRobotConstants.kBluetoothRobotState_Connecting
                || kBluetoothRobotState == BluetoothRobotConstants.kBluetoothRobotState_Connected
                || kBluetoothRobotState == BluetoothRobotConstants.kBluetoothRobotState_Ready) {
            return;
        }
        kBluetoothRobotState = BluetoothRobotConstants.kBluetoothRobotState_Connecting;
        bindBluetoothLeService(context);
    }

    @Override
    void didBindBluetoothLeService(BluetoothLeService leService) {
        mBluetoothLeService = leService;
        // A disconnect while the service was binding cancels the connect.
        if (kBluetoothRobotState == BluetoothRobotConstants.kBluetoothRobotState_Connecting) {
            leService.connect(this);
        }
    }

    /**
     * The state becomes Disconnecting before the link is dropped, so peripheralDidDisconnect can
     * tell an app-requested disconnect from a lost link.
     */
    public void disconnect() {
        if (kBluetoothRobotState == BluetoothRobotConstants.kBluetoothRobotState_Connecting
                || kBluetoothRobotState == BluetoothRobotConstants.kBluetoothRobotState_Connected
                || kBluetoothRobotState == BluetoothRobotConstants.kBluetoothRobotState_Ready) {
            kBluetoothRobotState = BluetoothRobotConstants.kBluetoothRobotState_Disconnecting;
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
            }
        }
    }

    public void peripheralDidConnect() {
        Log.d("BluetoothRobotPrivate", "peripheralDidConnect " + getName());
        kBluetoothRobotState = BluetoothRobotConstants.kBluetoothRobotState_Connected;
    }

    public void peripheralDidDisconnect() {
        Log.d("BluetoothRobotPrivate", "peripheralDidDisconnect " + getName());
        kBluetoothRobotState = BluetoothRobotConstants.kBluetoothRobotState_Disconnected;
        mServiceDict = null;
    }

    public void peripheralDidBecomeReady() {
        Log.d("BluetoothRobotPrivate", "peripheralDidBecomeReady " + getName());
        kBluetoothRobotState = BluetoothRobotConstants.kBluetoothRobotState_Ready;
    }

    /**
     * DFU mode is known from the advertised product id, so there is nothing to check here.
     */
    public void checkDFU() {
    }

    /**
     * Reads the battery level (2a19); the result arrives in didReceiveBatteryUpdate. Callable from
     * any thread.
     */
    public void getBluetoothBatteryLevel() {
        BRBatteryLevelService service = (BRBatteryLevelService) findService("0000180f-0000-1000-8000-00805f9b34fb");
        if (service != null) {
            service.readBatteryLevel();
        }
    }

    /**
     * Reads the software revision (2a28); the result arrives in didReceiveDeviceSoftwareVersion.
     */
    public void getBluetoothModuleSoftwareVersion() {
        BRDeviceInformationService service = (BRDeviceInformationService) findService("0000180a-0000-1000-8000-00805f9b34fb");
        if (service != null) {
            service.readSoftwareRevision();
        }
    }

    public void sendRobotCommand(RobotCommand cmd) {
        if (cmd == null) {
            return;
        }
        BRSendDataService service = (BRSendDataService) findService("0000ffe5-0000-1000-8000-00805f9b34fb");
        if (service != null) {
            service.sendData(cmd.toByteArray(), null);
        }
    }

    /**
     * callback may be null; otherwise it runs after the last packet is written.
     */
    public void sendFirmwareCommand(FirmwareUpdateCommand cmd, BRBaseService.BRServiceAction callback) {
        BRSendDataService service = (BRSendDataService) findService("0000ffe5-0000-1000-8000-00805f9b34fb");
        if (service != null) {
            service.sendData(cmd.asciiBase64EncodedData, callback);
        }
    }

    public void setBluetoothUARTBuardRate(BluetoothRobotConstants.kModuleParameterUARTBaudRateValues baudRate) {
        BRModuleParametersService service = (BRModuleParametersService) findService("0000ff90-0000-1000-8000-00805f9b34fb");
        if (service != null) {
            service.setUARTBaudRate(baudRate);
        }
    }

    /**
     * Handles the base services' properties; any other property is left to the subclass.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String propName = event.getPropertyName();
        if (propName.equals(BRBatteryLevelService.batteryLevelKeyPathKVO)) {
            didReceiveBatteryUpdate((Integer) event.getNewValue());
        } else if (propName.equals(BRDeviceInformationService.softwareRevisionKeyPathKVO)) {
            didReceiveDeviceSoftwareVersion((String) event.getNewValue());
        } else if (propName.equals(BRModuleParametersService.moduleActivationStatusKeyPathKVO)) {
            didReceiveModuleBtActivationStatus((BluetoothRobotConstantsBase.kMipModuleParameter_ActivationStatusValues) event.getNewValue());
        } else if (propName.equals(BRReceiveDataService.receivedDataKeyPathKVO)) {
            byte[] data = (byte[]) event.getNewValue();
            if (data.length > 0) {
                didReceiveRobotCommand(RobotCommand.commandFromByteArray(data));
            }
        }
    }

    public void didReceiveRobotCommand(RobotCommand cmd) {
    }

    public void didReceiveRawCommandData(byte[] data) {
    }

    public void didReceiveModuleBtActivationStatus(BluetoothRobotConstantsBase.kMipModuleParameter_ActivationStatusValues activationStatus) {
    }

    public void didReceiveProductActivationStatus(byte activationStatus) {
    }

    public void didReceiveDeviceSoftwareVersion(String softwareVersion) {
        Log.d("BluetoothRobotPrivate", "didReceiveDeviceSoftwareVersion " + softwareVersion);
        bleModuleSoftwareVersion = softwareVersion;
    }

    public void didReceiveBatteryUpdate(int batteryLevel) {
        Log.d("BluetoothRobotPrivate", "didReceiveBatteryUpdate " + batteryLevel);
    }

    public void nordicRebootToMode(byte mode) {
        Log.d("BluetoothRobotPrivate", "This device does not support DFU Service");
    }
}
