/*
 * Connects robots over Bluetooth LE and runs their GATT requests one at a time per device. connect
 * clears any earlier state for the address, registers the robot and a fresh queue, then starts the
 * GATT connection. Every callback checks robotForGatt to drop events from closed or replaced
 * gatts. It then drives the robot through connected, service discovery and ready, or hands
 * characteristic and descriptor events to the BRBaseService that owns them. Public read, write and
 * notify calls go through enqueue, and nextOperation starts them; operationCompleted or the
 * queue's timeout clears busy and starts the next one. The three maps keyed by address share one
 * lifetime, set by connect and ended by close.
 */
package com.cyvetro.bluetoothrobotcontrollib;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Holds one BluetoothGatt per robot address. Reads, writes and notification set-ups of a device
 * run one at a time from its queue; each waits for its callback, an immediate failure or a
 * timeout. Every GATT event reaches the robot and its services on the main thread.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); execute writes the enable
     * or disable notification value to it.
     */
    private static final UUID kClientCharacteristicConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds an operation may wait for its callback before its queue clears busy and starts
     * the next operation.
     */
    private static final int kOperationTimeout = 2000;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Every post, timeout and callback hop goes through this main-looper handler, which is what
     * keeps the maps on one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // The maps are only used on the main thread.
    private final HashMap<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();
    private final HashMap<String, BluetoothRobotPrivate> mRobots = new HashMap<String, BluetoothRobotPrivate>();
    /**
     * Created in connect and removed in close; enqueue drops operations for an address that has no
     * queue.
     */
    private final HashMap<String, OperationQueue> mQueues = new HashMap<String, OperationQueue>();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Iterates a copy of the keys because close removes entries from mGatts; removing from the
        // live key set while looping would throw ConcurrentModificationException.
        for (String address : new ArrayList<String>(mGatts.keySet())) {
            close(address);
        }
        return super.onUnbind(intent);
    }

    /**
     * Replaces any earlier connection to the same address.
     */
    public void connect(BluetoothRobotPrivate robot) {
        BluetoothDevice device = robot.getBluetoothDevice();
        String address = device.getAddress();
        // Closing first shuts the old gatt and cancels its queue's timer before the new entries
        // are put under the same address.
        close(address);
        mRobots.put(address, robot);
        // A fresh queue also drops any operations still pending from the earlier connection.
        mQueues.put(address, new OperationQueue(address));
        Log.d(TAG, "connect " + address);
        // autoConnect false makes one direct connection attempt. If connectGatt returns null, the
        // robot and queue stay registered but no gatt is stored, so nextOperation starts nothing.
        BluetoothGatt gatt = device.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt != null) {
            mGatts.put(address, gatt);
        }
    }

    /**
     * The disconnection arrives through the callback, which closes the gatt.
     */
    public void disconnect(String address) {
        BluetoothGatt gatt = mGatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close(String address) {
        // Each remove returns null for an unknown address, so calling close for such an address
        // changes nothing.
        BluetoothGatt gatt = mGatts.remove(address);
        mRobots.remove(address);
        OperationQueue queue = mQueues.remove(address);
        if (queue != null) {
            // Without this, the timer could fire later and call nextOperation on a queue that a
            // later connect created for the same address.
            mHandler.removeCallbacks(queue.timeout);
        }
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * Null when the device is not connected or lacks the service.
     */
    public BluetoothGattService getGattService(String address, UUID uuid) {
        BluetoothGatt gatt = mGatts.get(address);
        return gatt != null ? gatt.getService(uuid) : null;
    }

    /**
     * c may be null, then nothing happens. A characteristic without a configuration descriptor
     * only has notifications switched locally.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic c, String address, boolean enable) {
        if (c != null) {
            enqueue(address, new GattOperation(GattOperation.kNotify, c, null, enable));
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic c, String address) {
        enqueue(address, new GattOperation(GattOperation.kRead, c, null, false));
    }

    public void writeCharacteristic(BluetoothGattCharacteristic c, String address, byte[] value) {
        enqueue(address, new GattOperation(GattOperation.kWrite, c, value, false));
    }

    private static class GattOperation {
        /**
         * execute treats any type other than kRead and kWrite as a notify operation.
         */
        static final int kRead = 0;
        static final int kWrite = 1;
        static final int kNotify = 2;

        final int type;
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;
        final boolean enable;

        GattOperation(int type, BluetoothGattCharacteristic characteristic, byte[] value, boolean enable) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
            this.enable = enable;
        }
    }

    private class OperationQueue {
        final LinkedList<GattOperation> operations = new LinkedList<GattOperation>();
        /**
         * True from the start of an operation until its callback, an immediate failure or the
         * timeout; nextOperation starts nothing while it is set.
         */
        boolean busy;
        /**
         * One runnable instance per queue, posted and removed by reference, so removeCallbacks
         * cancels only this queue's timer.
         */
        final Runnable timeout;

        OperationQueue(final String address) {
            timeout = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "operation timed out on " + address);
                    // The timed-out operation is dropped without a retry.
                    busy = false;
                    nextOperation(address);
                }
            };
        }
    }

    /**
     * Callable from any thread: the operation joins the queue on the main thread. Dropped when
     * the device is not connected.
     */
    private void enqueue(final String address, final GattOperation operation) {
        // Posted even when already on the main thread, so the add runs after the current work
        // finishes.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OperationQueue queue = mQueues.get(address);
                if (queue != null) {
                    queue.operations.add(operation);
                    nextOperation(address);
                }
            }
        });
    }

    private void nextOperation(String address) {
        OperationQueue queue = mQueues.get(address);
        BluetoothGatt gatt = mGatts.get(address);
        // The loop goes on only after an immediate failure, which clears busy. For a queue of a
        // read and then a write, a read that starts leaves busy true and ends the loop; the write
        // waits for operationCompleted. If the read returns false, the write starts in this same
        // call.
        while (queue != null && gatt != null && !queue.busy && !queue.operations.isEmpty()) {
            GattOperation operation = queue.operations.poll();
            // Marked in flight before the call, since the callback may arrive inside it.
            queue.busy = true;
            // The timer is posted before execute, so a completion during the call has a timer to
            // remove.
            mHandler.postDelayed(queue.timeout, kOperationTimeout);
            // If busy is already false, the operation completed during the call, so there is
            // nothing to undo.
            if (!execute(gatt, operation) && queue.busy) {
                Log.d(TAG, "operation failed on " + operation.characteristic.getUuid());
                queue.busy = false;
                mHandler.removeCallbacks(queue.timeout);
            }
            // A disconnect inside the call removes the queue.
            if (mQueues.get(address) != queue) {
                return;
            }
        }
    }

    private boolean execute(BluetoothGatt gatt, GattOperation operation) {
        BluetoothGattCharacteristic c = operation.characteristic;
        switch (operation.type) {
            case GattOperation.kRead:
                return gatt.readCharacteristic(c);
            case GattOperation.kWrite:
                // The value is set just before the write inside the queue, so values queued for
                // the same characteristic do not overwrite each other while they wait.
                c.setValue(operation.value);
                return gatt.writeCharacteristic(c);
            default:
                // The local switch is applied even when no descriptor exists.
                gatt.setCharacteristicNotification(c, operation.enable);
                BluetoothGattDescriptor descriptor = c.getDescriptor(kClientCharacteristicConfigUUID);
                if (descriptor == null) {
                    // No callback would follow, so returning false moves the queue on at once
                    // instead of waiting for the timeout.
                    return false;
                }
                descriptor.setValue(operation.enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
        }
    }

    private void operationCompleted(final String address) {
        OperationQueue queue = mQueues.get(address);
        // When busy is already false, for example after a failure or a timeout already moved the
        // queue on, this does nothing.
        if (queue != null && queue.busy) {
            queue.busy = false;
            mHandler.removeCallbacks(queue.timeout);
            // Posted, so that callbacks arriving inside the GATT call do not nest.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    nextOperation(address);
                }
            });
        }
    }

    /**
     * The robot of the gatt, or null for a gatt that has been replaced or closed.
     */
    private BluetoothRobotPrivate robotForGatt(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        BluetoothGatt current = mGatts.get(address);
        // A gatt is stale when a different gatt is stored for its address. When none is stored,
        // mRobots decides: null after close, or the new robot while a connect has not yet stored
        // its gatt.
        if (current != null && current != gatt) {
            return null;
        }
        return mRobots.get(address);
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline on the main thread, so callbacks delivered there keep their order without a
        // post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * Reads, write completions and notifications go to the service owning the characteristic.
     * Off the main thread the value is kept, since the characteristic may change before the
     * handler runs.
     */
    private void characteristicEvent(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, final boolean completesOperation) {
        // Captured on the callback thread, before the hop to the main thread.
        final byte[] value = c.getValue();
        final boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BluetoothRobotPrivate robot = robotForGatt(gatt);
                if (robot == null) {
                    return;
                }
                // Only read and write callbacks pass true; notifications never touch the queue.
                if (completesOperation) {
                    operationCompleted(gatt.getDevice().getAddress());
                }
                // UUID.toString gives the lower-case 128-bit form that the mServiceDict keys use.
                BRBaseService service = robot.findService(c.getService().getUuid().toString());
                if (service != null) {
                    if (!onMainThread) {
                        // Puts the captured value back before the handler reads the
                        // characteristic.
                        c.setValue(value);
                    }
                    service.notifyCharacteristicHandler(c);
                }
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final String address = gatt.getDevice().getAddress();
                    BluetoothRobotPrivate robot = robotForGatt(gatt);
                    Log.d(TAG, "onConnectionStateChange " + address + " status " + status + " state " + newState);
                    if (robot == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        robot.peripheralDidConnect();
                        // Discovery is posted, not called inside the callback; the check skips it
                        // if the gatt was closed or replaced in the meantime.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mGatts.get(address) == gatt) {
                                    gatt.discoverServices();
                                }
                            }
                        });
                    } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                        robot.peripheralDidDisconnect();
                        // Called after the robot is told. Removing the robot and gatt makes
                        // robotForGatt return null for any later callback of this gatt, and the
                        // pending operations are dropped.
                        close(address);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothRobotPrivate robot = robotForGatt(gatt);
                    if (robot == null) {
                        return;
                    }
                    // On failure the robot stays Connected with no service dict, and nothing here
                    // retries discovery.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.e(TAG, "onServicesDiscovered failed with status " + status);
                        return;
                    }
                    // The dict is stored before ready is reported, so findService works from
                    // inside peripheralDidBecomeReady.
                    robot.mServiceDict = robot.buildPeripheralServiceDict(BluetoothLeService.this);
                    robot.peripheralDidBecomeReady();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The status is not checked: a failed read still completes its operation and reaches
            // the service handler.
            characteristicEvent(gatt, characteristic, true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicEvent(gatt, characteristic, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications pass false, so they can arrive while another operation is in flight
            // without ending it.
            characteristicEvent(gatt, characteristic, false);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothRobotPrivate robot = robotForGatt(gatt);
                    if (robot == null) {
                        return;
                    }
                    // Completes the pending notify operation before the service handler runs.
                    operationCompleted(gatt.getDevice().getAddress());
                    BRBaseService service = robot.findService(descriptor.getCharacteristic().getService().getUuid().toString());
                    if (service != null) {
                        service.descriptorHandler(descriptor);
                    }
                }
            });
        }
    };
}
