/*
 * Extends the module parameters service with an activation-status characteristic (ff9D) and a
 * reboot-mode characteristic (ff94). Activation-status values that reach the notification handler
 * are stored and published to property-change listeners, while values for other characteristics go
 * to the parent handler. Each read or write method looks up its characteristic on the connected
 * GATT service. It turns on notifications where the characteristic supports them, then issues the
 * request through the shared BLE service for the stored device address.
 */
package com.cyvetro.bluetoothrobotcontrollib.services;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;

import java.beans.PropertyChangeListener;
import java.util.UUID;

public class BRExtendModuleParamtersService extends BRModuleParametersService {
	
	/**
	 * Property name that listeners receive with activation-status changes.
	 */
	public static final String activationStatusKeyPathKVO						= "chipActivationStatus";
	
	/**
	 * Stays -1 until a first ff9D value arrives, so the first change event reports -1 as its old
	 * value.
	 */
	private int activationStatus = -1;
	
	public BRExtendModuleParamtersService(
			BluetoothLeService leService,
			PropertyChangeListener observer, String deviceAddress) {
		super(leService, observer,deviceAddress);
	}
	
	@Override
	public void notifyCharacteristicHandler(BluetoothGattCharacteristic gattCharacteristic){
		if (gattCharacteristic.getUuid().toString().equalsIgnoreCase("0000ff9D-0000-1000-8000-00805f9b34fb")) {
			int oldActivationStatus = activationStatus;
			byte[] data = gattCharacteristic.getValue();
			// Empty payloads are ignored, leaving the status and listeners untouched.
			if (data.length >= 1) {
				// The signed byte widens to int, so a raw byte 0x80 is stored as -128.
				activationStatus = data[0];
				// Old and new values are sent as decimal strings under index 1.
				changes.fireIndexedPropertyChange(activationStatusKeyPathKVO, 1, String.valueOf(oldActivationStatus), String.valueOf(activationStatus));
				Log.d("BLE","BRProductionActivationService receive kProductActivationCharacteristicUUID: " + String.valueOf(oldActivationStatus) + " " + String.valueOf(activationStatus));
			}
		}else
			super.notifyCharacteristicHandler(gattCharacteristic);
	}
	
	@Override
	public void readActivationStatus(){
		if (mBluetoothService != null) {
			// Characteristic: Product Activation
			BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(java.util.UUID.fromString("0000ff9D-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null)
			{
				Log.e("BRExtendModuleParamtersService", "This device does not support readActivationStatus characteristic");
				return;
			}
			
			// Enable notification
			int rxProps = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			// Notifications are only enabled when the characteristic advertises PROPERTY_NOTIFY;
			// the read below is issued either way.
			if ( (characteristic.getProperties() & rxProps) > 0 )
			{
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
			}
			
			// read characteristic
			mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);
		}
	}
	
	
	public void setActivationStatus(int status){
		if (mBluetoothService != null) {
			// Characteristic: Product Activation
			BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(java.util.UUID.fromString("0000ff9D-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null)
			{
				Log.e("BRExtendModuleParamtersService", "This device does not support writeActivationStatus characteristic");
				return;
			}
			
			// Enable notification
			int rxProps = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			if ( (characteristic.getProperties() & rxProps) > 0 )
			{
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
			}
			
			// Write characteristic
			final byte value[] = { (byte) status };
			mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, value);
		}
	}
	
	/**
	 * Writes the mode as one byte to ff94, truncated like the activation status; it does nothing
	 * when no GATT service is set.
	 */
	public void rebootToMode(int mode){
		if (mBluetoothService != null) {
			// Characteristic: Reboot Mode
			BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(java.util.UUID.fromString("0000ff94-0000-1000-8000-00805f9b34fb"));
			if (characteristic == null)
			{
				Log.e("BRProductionActivationService", "This device does not support writeActivationStatus characteristic");
				return;
			}
			
			// Enable notification
			int rxProps = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			if ( (characteristic.getProperties() & rxProps) > 0 )
			{
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
			}
			
			// Write characteristic
			final byte value[] = { (byte) mode };
			mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress, value);
		}
	}
}
