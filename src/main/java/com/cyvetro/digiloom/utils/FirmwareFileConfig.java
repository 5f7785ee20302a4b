package com.cyvetro.digiloom.utils;

/**
 * Ids are literal ints, not R.raw references; res/values/public.xml pins raw/ble_software and
 * raw/ble_app to these values, so regenerating resources does not move them.
 */
public class FirmwareFileConfig {
	
	// BLE Software raw resource id on Android
	public static int RAW_FIRMWARE_BLE_SOFTWARE = 2131427339;
	
	// BLE Application raw resource id on Android
	public static int RAW_FIRMWARE_BLE_APP = 2131427337;
	
	public static int BleBootloaderVer = 4;
 	
	public static int BleApplicationVer = 23;
}
