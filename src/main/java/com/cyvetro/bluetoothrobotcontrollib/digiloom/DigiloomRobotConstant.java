/*
 * Holds the names and UUIDs of the band data service, its characteristics and an activation status
 * characteristic, plus enums that map protocol codes to single bytes. Each UUID is a 16-bit short
 * id written in full on the Bluetooth base UUID. Every enum narrows its int code to a byte at
 * construction and returns it from getValue; two of them also map a received byte back to a
 * constant.
 */
package com.cyvetro.bluetoothrobotcontrollib.digiloom;

public class DigiloomRobotConstant {

	public final static String kDigiloomModuleParameterActivationStatusCharacteristicString = "setActivationStatus";
	public final static String kDigiloomModuleParameterActivationStatusCharacteristicUUID = "0000ff9d-0000-1000-8000-00805f9b34fb";
	
	public final static String kDigiloomBandDataServiceCharacteristicString = "bandDataService";
    /**
     * The service is 0xFF60, and the characteristics below use the consecutive short ids 0xFF61 to
     * 0xFF68.
     */
    public final static String kDigiloomBandDataServiceCharacteristicUUID  = "0000ff60-0000-1000-8000-00805f9b34fb";
    public final static String kDigiloomBandDataServiceSendHeaderCharacteristicString = "sendBandDataHeader";
    public final static String kDigiloomBandDataServiceSendHeaderCharacteristicUUID = "0000ff61-0000-1000-8000-00805f9b34fb";
    public final static String kDigiloomBandDataServiceSendDataCharacteristicString = "sendBandData";
    public final static String kDigiloomBandDataServiceSendDataCharacteristicUUID = "0000ff62-0000-1000-8000-00805f9b34fb";
    public final static String kDigiloomBandDataServiceSendStatusCharacteristicString = "sendBandStatus";
    public final static String kDigiloomBandDataServiceSendStatusCharacteristicUUID = "0000ff63-0000-1000-8000-00805f9b34fb";
    public final static String kDigiloomBandDataServiceGetStopPositionCharacteristicString = "getCurrentStopPos";
    public final static String kDigiloomBandDataServiceGetStopPositionCharacteristicUUID = "0000ff64-0000-1000-8000-00805f9b34fb";
    public final static String kDigiloomBandDataServiceGetDataCharacteristicString = "getBandData";
    public final static String kDigiloomBandDataServiceGetDataCharacteristicUUID = "0000ff65-0000-1000-8000-00805f9b34fb";
    public final static String kDigiloomBandDataServiceGetDataNotifyCharacteristicString = "getBandDataNotify";
    public final static String kDigiloomBandDataServiceGetDataNotifyCharacteristicUUID = "0000ff66-0000-1000-8000-00805f9b34fb";
    public final static String kDigiloomBandDataServiceSendGetDataFinishStatusCharacteristicString = "sendGetBandDataFinishStatus";
    public final static String kDigiloomBandDataServiceSendGetDataFinishStatusCharacteristicUUID = "0000ff67-0000-1000-8000-00805f9b34fb";
    public final static String kDigiloomBandDataServiceSetBandDataStartPositionCharacteristicString = "SetBandDataStartPosition";
    public final static String kDigiloomBandDataServiceSetBandDataStartPositionCharacteristicUUID = "0000ff68-0000-1000-8000-00805f9b34fb";
    
	/**
	 * The status codes run from 0 to 5 and mix success and failure results, so a caller must check
	 * for a specific constant rather than test for a nonzero code.
	 */
	public enum kDigiloomSendBandDataStatus {
		kDigiloomSendDataStatusHeaderOk(0),
		kDigiloomSendDataStatusWrongChecksum(1),
		kDigiloomSendDataStatusPacketOk(2),
		kDigiloomSendDataStatusBadPacketChecksum(3),
		kDigiloomSendDataStatusBadData(4),
		kDigiloomSendDataStatusAllDataSuccess(5);
		
		byte value;
		
		kDigiloomSendBandDataStatus(int value) {
			// The cast keeps only the low 8 bits of the code; every code here is between 0 and 5,
			// so none of them wraps.
			this.value = (byte)value;
		}
		
		public byte getValue(){
			return this.value;
		}
		
		/**
		 * Searches values() one by one for a constant whose byte equals the argument; for example,
		 * 2 gives kDigiloomSendDataStatusPacketOk. An unknown byte such as 9 gives null, so
		 * callers must check for null.
		 */
		public static kDigiloomSendBandDataStatus getParamWithValue(byte value) {
			for (kDigiloomSendBandDataStatus param : kDigiloomSendBandDataStatus.values()){
				if (param.value == value){
					return param;
				}
			}
			return null;
		}
	}
	
	/**
	 * This enum has no reverse lookup, so it can only turn a constant into its byte.
	 */
	public enum kDigiloomRebootMode{
		kDigiloomReset(0),
		kDigiloomResetToFactory(1),
		kDigiloomDeviceDFUMode(2);
		
		byte value;
		
		kDigiloomRebootMode(int value){
			this.value = (byte)value;
		}
		
		public byte getValue(){
			return this.value;
		}
	}
	
	public enum kDigiloomBandDataType {
		kDigiloomBandDataTypeBand(0),
		kDigiloomBandDataTypeJson(1);
		
		byte value;
		
		kDigiloomBandDataType(int value){
			this.value = (byte)value;
		}
		
		public byte getValue(){
			return this.value;
		}
		
		/**
		 * 0 gives Band and 1 gives Json, while any other byte gives null.
		 */
		public static kDigiloomBandDataType getParamWithValue(byte value) {
			for (kDigiloomBandDataType param : kDigiloomBandDataType.values()){
				if (param.value == value){
					return param;
				}
			}
			return null;
		}
	}
	
	
	/**
	 * Uses the same codes 0 and 1 as kDigiloomBandDataType, but it is a separate type with no
	 * reverse lookup.
	 */
	public enum kDigiloomGetCurrentBandDataType {
		kDigiloomGetCurrentBandTypeBand(0),
		kDigiloomGetCurrentBandTypeJson(1);
		
		byte value;
		
		kDigiloomGetCurrentBandDataType(int value){
			this.value = (byte)value;
		}
		
		public byte getValue(){
			return this.value;
		}
	}
	
	/**
	 * 0 marks success and 1 marks failure.
	 */
	public enum kDigiloomSendGetDataFinishStatus {
		kDigiloomSendGetDataStatusSucess(0),
		kDigiloomSendGetDataStatusFail(1);
		
		byte value;
		
		kDigiloomSendGetDataFinishStatus(int value){
			this.value = (byte)value;
		}
		
		public byte getValue(){
			return this.value;
		}
	}
	
}
