/*
 * Starts a firmware upload to a Bluetooth device by sending an Intent to DfuService, which extends
 * the Nordic DFU library's base service. The single instance is created lazily on first use.
 * Before starting, it checks the running services so that a second upload cannot start while one
 * is already in progress.
 */
package com.cyvetro.digiloom.dfu;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DfuHelper {

    public static DfuHelper instance;

    public static DfuHelper getInstance() {
        if(instance == null) {
            instance = new DfuHelper();
        }
        return instance;
    }

    public void startUpload(Context context, BluetoothDevice device, int mFileType, String mFilePath, Uri mFileStreamUri, String mInitFilePath, Uri mInitFileStreamUri) {
        // Returns silently if an upload is already running, and the caller gets no signal that the
        // request was ignored.
        if(isDfuServiceRunning(context)) return;

        final Intent service = new Intent(context, DfuService.class);
        service.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, device.getAddress());
        service.putExtra(DfuService.EXTRA_DEVICE_NAME, device.getName());
        // Uses the ZIP MIME type only for automatic file-type detection, and the octet-stream type
        // for any explicit file type.
        service.putExtra(DfuService.EXTRA_FILE_MIME_TYPE, mFileType == DfuService.TYPE_AUTO ? DfuService.MIME_TYPE_ZIP : DfuService.MIME_TYPE_OCTET_STREAM);
        service.putExtra(DfuService.EXTRA_FILE_TYPE, mFileType);
        service.putExtra(DfuService.EXTRA_FILE_PATH, mFilePath);
        service.putExtra(DfuService.EXTRA_FILE_URI, mFileStreamUri);
        service.putExtra(DfuService.EXTRA_INIT_FILE_PATH, mInitFilePath);
        service.putExtra(DfuService.EXTRA_INIT_FILE_URI, mInitFileStreamUri);
        context.startService(service);
    }

    private boolean isDfuServiceRunning(Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. On newer Android versions this call
        // returns only the caller's own services, which still includes DfuService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }

        return false;
    }

}
