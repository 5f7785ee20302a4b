package com.cyvetro.bluetoothrobotcontrollib.digiloom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.util.AdRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/*
 * DigiloomRobotFinder is a singleton class for managing Bluetooth BLE scanning and keeping
 * track of robots found and robots connected
 */
public class DigiloomRobotFinder extends BluetoothRobotFinder {

	//Intents
	public static final String DIGILOOMRobotFinder_DIGILOOMFound = "com.cyvetro.bluetoothrobotcontrollib.DIGILOOMRobotFinder_DIGILOOMFound";
	public static final String DIGILOOMRobotFinder_DIGILOOMListCleared = "com.cyvetro.bluetoothrobotcontrollib.DIGILOOMRobotFinder_DIGILOOMListCleared";
	public static final String DIGILOOMRobotFinder_BluetoothError = "com.cyvetro.bluetoothrobotcontrollib.DIGILOOMRobotFinder_BluetoothError";
	public static final String DIGILOOMRobotFinder_DIGILOOMPairedFound = "com.cyvetro.bluetoothrobotcontrollib.DIGILOOMRobotFinder_DIGILOOMPairedFound";
	public static final String DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMFound = "com.cyvetro.bluetoothrobotcontrollib.DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMFound";
	public static final String DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMUpdated = "com.cyvetro.bluetoothrobotcontrollib.DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMUpdated";
	
	
	//Bluetooth LE scanning interval (scans for 800ms, then pauses for 300ms)
	private static final int SCAN_INTERVAL = 800;
	private static final int STOP_INTERVAL = 300; 
	
	//Singleton reference
	private static DigiloomRobotFinder instance; 
	
	/**
	 * Accessing this object yields the static instance, creating it if it has
	 * not yet been created.
	 * @return the singleton instance
	 */
	public static DigiloomRobotFinder getInstance() {
		if(instance == null) { 
			instance = new DigiloomRobotFinder(); 
		} 
		return instance;
	}
	
	/**
	 * Covers all six actions this finder broadcasts, so one receiver registered with it gets every
	 * event.
	 */
	public static IntentFilter getDigiloomRobotFinderIntentFilter(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DIGILOOMRobotFinder_DIGILOOMFound);
		intentFilter.addAction(DIGILOOMRobotFinder_DIGILOOMListCleared);
		intentFilter.addAction(DIGILOOMRobotFinder_BluetoothError);
		intentFilter.addAction(DIGILOOMRobotFinder_DIGILOOMPairedFound);
		intentFilter.addAction(DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMFound);
		intentFilter.addAction(DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMUpdated);
		return intentFilter;
	}
	
	/**
	 * Together with stopScanRunnable this forms a loop: scan 800 ms, pause 300 ms, repeat. Each
	 * runnable posts the other, so stopping needs both removed from mScanHandler.
	 */
	private Runnable startScanRunnable = new Runnable() {
		@Override
		public void run() {
			startScan();
			mScanHandler.postDelayed(stopScanRunnable, SCAN_INTERVAL);
		}
	};
	

	private Runnable stopScanRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (mBluetoothAdapter != null && mLeScanCallback != null){
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
				
				// The restart is posted even when the adapter is null, so the loop keeps running
				// until it is cancelled.
				mScanHandler.postDelayed(startScanRunnable, STOP_INTERVAL);
			}
			catch (NullPointerException e) 
			{
				e.printStackTrace();
			}
		}
	};
	
	//This filter is to filter out only Connected broadcast digiloom devices.
	private Runnable startScanRunnableForConnectedBroadcastDIGILOOM  = new Runnable() {
		@Override
		public void run() {
			
			startScan();
			// Each scan window in connected-broadcast mode lasts 1000 ms.
			mScanHandler.postDelayed(stopScanRunnableForConnectedBroadcastDIGILOOM, 1000);
		}
	};
	
	//This filter is to filter out only Connected broadcast digiloom devices.
	private Runnable stopScanRunnableForConnectedBroadcastDIGILOOM = new Runnable() {
		@Override
		public void run() {
			
			try 
			{
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
				{
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
				
				if(startScanRunnableForConnectedBroadcastDIGILOOM != null && mScanHandler != null)
				{
					// This restarts at once with no pause, unlike the 300 ms gap in the continuous
					// loop.
					mScanHandler.post(startScanRunnableForConnectedBroadcastDIGILOOM);
				}
				
			}
			catch (NullPointerException e) 
			{
				e.printStackTrace();
			}
		}
	};
 
	/**
	 * Every scan mode shares this one callback. handleFoundBluetoothDevice decides what to do from
	 * isScanningForConnectedBroadcastDIGILOOM. It runs on digiloomFoundHandler's thread, the one
	 * that changes the robot lists, so the lists are never read while another thread changes them.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,final byte[] scanRecord) {
        	digiloomFoundHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			handleFoundBluetoothDevice(device, scanRecord, rssi);
        		}
        	});
        }
    };
    
    //Scan option bitmask
    //by setting this value, the user can select which scanning options to use 
    //when scanning for robots.
    //i.e. mScanOptionsFlagMask = MRFScanOptionMask_FilterByServices | MRFScanOptionMask_FilterByProductId
    //will enable two options when starting a scan, both service filter and product id filter.
    //By default, only the product id filter is enabled but this can be disabled by setting the mask
    //to just MRFScanOptionMask_FilterByServices
    public static final int MRFScanOptionMask_ShowAllDevices = 0;
    public static final int MRFScanOptionMask_FilterByProductId = 1;
    public static final int MRFScanOptionMask_FilterByServices = 2;
    public static final int MRFScanOptionMask_FilterByDeviceName = 4;
    /**
     * By default only the product id check applies. The scan itself is then unfiltered, and
     * results are checked afterwards.
     */
    private int mScanOptionsFlagMask = MRFScanOptionMask_FilterByProductId;
    
    
    //List of robots found while scanning (scanned devices that matches the bitmask are added to the list)
	private List<DigiloomRobot> mDigiloomFound = new ArrayList<DigiloomRobot>();
	//List of robots connected
	private List<DigiloomRobot> mDigiloomRobotConnected = new ArrayList<DigiloomRobot>();
	
	//List to store the Digiloom devices that emits the Connected broadcast
	private List<DigiloomRobot> devicesWithConnectedBroadcast = new ArrayList<DigiloomRobot>();
	
	/**
	 * List of bluetooth paired devices found during scanning.
	 */
	private ArrayList<BluetoothDevice> pairedDeviceList;
	
    //scan handler used for continuous scanning control
	//for canceling continuous scan
	private Handler mScanHandler = new Handler(Looper.getMainLooper());
	
	//handler used for the Digiloom device found intent.
	private Handler digiloomFoundHandler = new Handler();
	
	private boolean isScanningForConnectedBroadcastDIGILOOM;
	
	private boolean autoRescanConnectedBroadcast;
	
	

	public DigiloomRobotFinder() 
	{
		super();
	}
	
	
	public void digiloomDidConnect(DigiloomRobot robot){
		
		// Ignores null and robots already in the list, so each robot is listed once.
		if(robot != null && !mDigiloomRobotConnected.contains(robot))
			mDigiloomRobotConnected.add(robot); 
	}
	
	//This also removes the digiloom object from the mDigiloomFound list. 
	public void digiloomDidDisconnect(DigiloomRobot robot)
	{
		// Once removed from the found list, the device's next advertisement is handled as a new
		// device.
		if(robot != null){
			mDigiloomRobotConnected.remove(robot);
			mDigiloomFound.remove(robot);
		}
	}
	
	/*
	 * public function used to start a continuous Bluetooth LE Scan
	 */
	public void scanForDIGILOOMContinuous()
	{
		// With this flag false, new devices whose flags byte is not 5 or 6 are dropped.
		isScanningForConnectedBroadcastDIGILOOM = false;
		mScanHandler.post(startScanRunnable);
	}
	/*
	 * public function used to stop a continuous Bluetooth LE scan
	 */
	public void stopScanForDIGILOOMContinuous() {
		isScanningForConnectedBroadcastDIGILOOM = false;
		mScanHandler.removeCallbacks(startScanRunnable);
		mScanHandler.removeCallbacks(stopScanRunnable);
		stopScanForDIGILOOM();
	}
	
	/*
	 * public function used to initiate a one-time Bluetooth LE scan
	 */
	public void scanForDIGILOOM() {
		isScanningForConnectedBroadcastDIGILOOM = false;
		startScan();
	}
	
	/*
	 * public function used to initiate a Bluetooth LE scan for specified amount of time in seconds
	 */
	public void scanForDIGILOOMforDuration(int durationSeconds) {
		// Leaves the scan mode flag as it was. The stop runs on the caller's Looper after
		// durationSeconds*1000 ms, so 5 gives 5000 ms.
		startScan();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScanForDIGILOOM();
			}
		}, durationSeconds*1000);
	}
	
	/*
	 * public function used to stop Bluetooth LE scan
	 */
	public void stopScanForDIGILOOM() {
		
		try 
		{
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
			{
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}
		catch (NullPointerException e) 
		{
			e.printStackTrace();
		}
	}
	
	/*
	 * public function used to continuously scan for devices broadcasting connected broadcast.
	 */
	public void scanForConnectedBroadcastDIGILOOM() {
		isScanningForConnectedBroadcastDIGILOOM = true;
		mScanHandler.post(startScanRunnableForConnectedBroadcastDIGILOOM);
	}
	
	/*
	 * public function used to stop continuous scan for devices broadcasting connected broadcast.
	 */
	public void stopScanForConnectedBroadcastDIGILOOM() {

		// Both runnables are removed because each one re-posts the other.
		mScanHandler.removeCallbacks(startScanRunnableForConnectedBroadcastDIGILOOM);
		mScanHandler.removeCallbacks(stopScanRunnableForConnectedBroadcastDIGILOOM);
		
		stopScanForDIGILOOM();

		//clear the list of devices emitting connected broadcast, since BLE scanning has been stopped.
		digiloomFoundHandler.post(new Runnable() {
			@Override
			public void run() {
				if(devicesWithConnectedBroadcast != null)
					devicesWithConnectedBroadcast.clear();
			}
		});
	}
	
	/**
	 * 
	 * @return The first connected robot, or null if no robots are connected.
	 */
	public DigiloomRobot firstConnectedDIGILOOM()
	{
		DigiloomRobot robot = null;
		
		if(mDigiloomRobotConnected.size()>0)
		{
			robot = mDigiloomRobotConnected.get(0);
		}
		
		return robot;
	}
	
	public void clearFoundDIGILOOMList(){
		// Robots to drop are collected first, because removing from mDigiloomFound while iterating
		// it would throw ConcurrentModificationException. Connected robots are kept.
		List<DigiloomRobot> suspectList = new ArrayList<DigiloomRobot>();
		
		for (DigiloomRobot robot: mDigiloomFound){
			if (!mDigiloomRobotConnected.contains(robot)){
				suspectList.add(robot);
			}
		}
		
		for (DigiloomRobot robot: suspectList){
			mDigiloomFound.remove(robot);
		}
		
		Intent intent = new Intent(DIGILOOMRobotFinder_DIGILOOMListCleared);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Internally used method that scans for any robot objects (includes connected)
	 * to see if a robot object matches a Bluetooth device.
	 * 
	 * @param btDevice
	 * @return The robot that corresponds to the given Bluetooth device, or null
	 * if not found.
	 */
	public DigiloomRobot findDIGILOOM(BluetoothDevice btDevice) {
		
		//Check robot connected list
		for (DigiloomRobot robot : mDigiloomRobotConnected)
		{
			// The connected list is checked first, so a robot in both lists is returned from
			// there.
			if (robot.getBluetoothDevice() != null && robot.getBluetoothDevice().equals(btDevice))
				return robot;
		}
		
		//Check robot found list
		for (DigiloomRobot robot : mDigiloomFound)
		{
			if (robot.getBluetoothDevice() != null && robot.getBluetoothDevice().equals(btDevice))
				return robot;
		}
		
		return null;
	}

	/**
	 * These getters return the live lists, so changes made through them alter the finder's state.
	 */
	public List<DigiloomRobot> getDigiloomFoundList() {
		return mDigiloomFound;
	}
	
	public List<DigiloomRobot> getmDigiloomRobotConnectedList() {
		return mDigiloomRobotConnected;
	}
	
	
	public List<DigiloomRobot> getDevicesWithConnectedBroadcast() {
		return devicesWithConnectedBroadcast;
	}
	
	
	public boolean isAutoRescanConnectedBroadcast() {
		return autoRescanConnectedBroadcast;
	}
	public void setAutoRescanConnectedBroadcast(boolean autoRescanConnectedBroadcast) {
		this.autoRescanConnectedBroadcast = autoRescanConnectedBroadcast;
	}

	// Private methods
	
	/**
	 * Internal method that kicks off scanning. Looks at the scan options
	 * bitmask to determine which scan to perform (i.e. scans everything
	 * or specific to a service)
	 */
	private void startScan()
	{
		if (mBluetoothAdapter != null)
		{
			// Only the services bit changes the scan call. Product id and device name are checked
			// per result in handleFoundBluetoothDevice.
			boolean filterDevice = (mScanOptionsFlagMask & MRFScanOptionMask_FilterByServices) != 0;
			
			if (filterDevice)
			{
				UUID[] serviceUUIDs = BluetoothRobot.getAdvertisedServiceUUIDs();
				
				/*******************************************************************************/
				/* Starts a scan for Bluetooth LE devices, looking for devices that
				 * advertise the given service UUIDs. Results will be delivered 
				 * through mLeScanCallback.
				 */
				/*******************************************************************************/
				if (mBluetoothAdapter.isEnabled())
					mBluetoothAdapter.startLeScan(
							serviceUUIDs,
							mLeScanCallback);
			}
			else
			{
				if (mBluetoothAdapter.isEnabled())
				{
					mBluetoothAdapter.startLeScan(
							mLeScanCallback);
				}
			}	
			// This runs on every scan start, so the continuous loop can broadcast PairedFound
			// about every 1100 ms.
			getPairedDIGILOOM();
		}
		else
		{
			Log.e("BLERobotControlLib", "Could not start scan, bluetooth adapter is null. Your device may not support Bluetooth LE");
		}

	}
	
	private void getPairedDIGILOOM()
	{
		if(mBluetoothAdapter != null)
		{
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

			if (pairedDevices == null || pairedDevices.size() == 0)
				return;

			pairedDeviceList = new ArrayList<BluetoothDevice>();

			for (BluetoothDevice device : pairedDevices)
			{
				// Keeps only bonded LE devices whose name contains "digiloom", ignoring case.
				if(device.getName() != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE && device.getName().toLowerCase().contains("digiloom"))
					pairedDeviceList.add(device);
			}	

			if(pairedDeviceList.size() > 0)
			{
				Intent intent = new Intent(DIGILOOMRobotFinder_DIGILOOMPairedFound);
				intent.putExtra("PairedBluetoothDevices", pairedDeviceList);
				mContext.sendBroadcast(intent);
			}
		}
	}
	
	
	private void handleFoundBluetoothDevice(BluetoothDevice device, byte[] scanRecord,
			int rssi) 
	{
		Log.d("BLE", "handleFoundBluetoothDevice: " + device.getName());
		
		// A device counts as new when no robot in mDigiloomFound has an equal BluetoothDevice.
		if (!isBluetoothDeviceExist(device))
		{
			List<AdRecord> adRecords = AdRecord.parseScanRecord(scanRecord);
			boolean hasConnectedBroadcast = false;

			for (AdRecord adRecord : adRecords)
			{
				// type 1: flags record
				if (adRecord.getType() == 1)
				{
					// Reads only the first byte of the flags record. This branch accepts 5 or 6,
					// while the known-device branch below accepts only 5.
					byte flag = adRecord.getmData()[0];
					
					if (flag == 5 || flag == 6)
					{
						hasConnectedBroadcast = true;
						break;
					}
				}
			}
			
			if (!hasConnectedBroadcast && !isScanningForConnectedBroadcastDIGILOOM)
			{
				return;
			}
			
			//create Digiloom object
			final DigiloomRobot digiloom = new DigiloomRobot(device, adRecords, null);
			digiloom.debugLog();
			
			
			// product id 60: normal mode, 61: DFU mode
			boolean filterByProductId = (mScanOptionsFlagMask & MRFScanOptionMask_FilterByProductId) != 0;
			if (filterByProductId && digiloom.getProductId() != DigiloomCommandValues.DIGILOOM_BLUETOOTH_PRODUCT_ID 
					&& digiloom.getProductId() != DigiloomCommandValues.DIGILOOM_BLUETOOTH_DFU_PRODUCT_ID 
					&& filterByProductId)
			{
				return;
			}
			
			boolean deviceNameFilter = (mScanOptionsFlagMask & MRFScanOptionMask_FilterByDeviceName) != 0;
			
			// This match is case-sensitive, unlike the lower-cased check on paired names.
			if(deviceNameFilter && !digiloom.getName().contains("DIGILOOM")){
				return;
			}
			
			// Product id 61 marks DFU mode.
			digiloom.isDFUMode = digiloom.getProductId() == DigiloomCommandValues.DIGILOOM_BLUETOOTH_DFU_PRODUCT_ID;

			if (isScanningForConnectedBroadcastDIGILOOM)
			{
				digiloomFoundHandler.post(new Runnable() {
					@Override
					public void run() {
						// A result for the same device queued before this add ran may have added it.
						if (isBluetoothDeviceExist(digiloom.getBluetoothDevice()))
							return;

						// In connected-broadcast mode a new device goes into both lists and
						// triggers the ConnectedBroadcast intent instead of the Found intent.
						mDigiloomFound.add(digiloom);
						devicesWithConnectedBroadcast.add(digiloom);

						// notify the UI
						Intent intent = new Intent(DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMFound);
						intent.putExtra("BluetoothDevice", digiloom.getBluetoothDevice());
						mContext.sendBroadcast(intent);
					}
				});
				return;
			}

			digiloomFoundHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					if (isBluetoothDeviceExist(digiloom.getBluetoothDevice()))
						return;
					mDigiloomFound.add(digiloom);

					//Notify listeners that we have discovered a new Digiloom
					Intent intent = new Intent(DIGILOOMRobotFinder_DIGILOOMFound);
					intent.putExtra("BluetoothDevice", digiloom.getBluetoothDevice());
					mContext.sendBroadcast(intent);
				}
			});
		}
		else if (isScanningForConnectedBroadcastDIGILOOM)
		{
			DigiloomRobot digiloom = findDIGILOOM(device);

			if(digiloom != null)
			{
				// In this mode, robots that are already connected are skipped.
				if(mDigiloomRobotConnected.contains(digiloom))
					return;
			}

			boolean isFound = false;

			for(DigiloomRobot dig : devicesWithConnectedBroadcast)
			{
				// There is no break, so the last matching entry is used.
				if(dig.getBluetoothDevice().equals(device))
				{
					isFound = true;
					digiloom = dig;
				}
			}
			
			List<AdRecord> adRecords = AdRecord.parseScanRecord(scanRecord);
			boolean hasConnectedBroadcast = false;
			
			for (AdRecord adRecord : adRecords)
			{
				// type 1: flags record
				if (adRecord.getType() == 1)
				{
					byte flag = adRecord.getmData()[0];
					
					if (flag == 5)
					{
						hasConnectedBroadcast = true;
						break;
					}
				}
			}
			
			// Flag 5 takes the robot out of devicesWithConnectedBroadcast but still sends the
			// Found intent.
			if(hasConnectedBroadcast)
			{
				final DigiloomRobot knownDigiloom = digiloom;

				if(knownDigiloom != null)
				{
					digiloomFoundHandler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							if(devicesWithConnectedBroadcast.contains(knownDigiloom))
							{
								devicesWithConnectedBroadcast.remove(knownDigiloom);
							}

							Intent intent = new Intent(DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMFound);
							intent.putExtra("BluetoothDevice", knownDigiloom.getBluetoothDevice());
							mContext.sendBroadcast(intent);
						}
					});
				}
				
				return;
			}
			
			
			final boolean wasFound = isFound;
			final DigiloomRobot knownDigiloom = digiloom;

			if(knownDigiloom != null)
			{
				digiloomFoundHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{
						Intent intent = null;
						
						// The first sighting adds the robot and sends Found. Later sightings, also
						// those queued before the first one's add ran, send only Updated.
						if(!wasFound && !devicesWithConnectedBroadcast.contains(knownDigiloom))
						{
							devicesWithConnectedBroadcast.add(knownDigiloom);
							intent = new Intent(DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMFound);
						}
						else
							intent = new Intent(DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMUpdated);
						
						intent.putExtra("BluetoothDevice", knownDigiloom.getBluetoothDevice());
						mContext.sendBroadcast(intent);

					}
				});
			}
			else
			{
				// Reached only when findDIGILOOM matched nothing. The new robot goes into
				// devicesWithConnectedBroadcast only, not mDigiloomFound.
				final DigiloomRobot rb = new DigiloomRobot(device, adRecords, null);
				digiloomFoundHandler.post(new Runnable() 
				{
					@Override
					public void run() 
					{

						devicesWithConnectedBroadcast.add(rb);
						Intent intent = new Intent(DIGILOOMRobotFinder_ConnectedBroadcastDIGILOOMFound);
						intent.putExtra("BluetoothDevice", rb.getBluetoothDevice());
						mContext.sendBroadcast(intent);
						
					}
				});
			}
		}
		else
		{
			// Outside connected-broadcast mode a known device only has its RSSI logged. Nothing is
			// stored or broadcast.
			DigiloomRobot digiloom = findDIGILOOM(device);
			if (digiloom != null)
			{
				Log.d("BLE", "Update RSSI: " + digiloom.getName() + " : " + rssi);
			}
		}
	}
	
	private boolean isBluetoothDeviceExist(BluetoothDevice device) {
		for (DigiloomRobot robot : mDigiloomFound)
		{
			if (robot.getBluetoothDevice() != null && robot.getBluetoothDevice().equals(device))
				return true;
		}
		
		return false;
	}


	public int getmScanOptionsFlagMask() {
		return mScanOptionsFlagMask;
	}


	/**
	 * Bits combine with OR. 0 disables every filter and 3 applies both product id and services.
	 */
	public void setmScanOptionsFlagMask(int mScanOptionsFlagMask) {
		this.mScanOptionsFlagMask = mScanOptionsFlagMask;
	}
}
