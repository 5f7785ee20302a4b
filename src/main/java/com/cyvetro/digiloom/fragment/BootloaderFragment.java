/*
 * Runs a Bluetooth firmware update of a connected robot as a state machine. configUpdateQueue
 * picks which firmware files to send from the versions the robot reports. The update button starts
 * the sequence: the robot is rebooted into DFU mode, a scan finds it again, and the first queued
 * file is handed to the DFU service. setBootloaderState records each state and runs its actions,
 * and several states move straight on to the next one. The robot disconnect callback, the finder
 * broadcast receiver and the DFU progress listener feed events back into setBootloaderState. Two
 * handlers time out the reboot and the scan.
 */
package com.cyvetro.digiloom.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotConstant;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotFinder;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.dfu.DfuService;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.FirmwareFileConfig;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class BootloaderFragment extends DigiloomRobotBaseFragment implements View.OnClickListener {

    private TextView mTitleView;
    private ImageView mImageView;
    private TextView mFileNameView;
    private TextView mStatusView;
    private DimmableButton mBtnUpdate;
    private ProgressBar mProgressBar;
    /**
     * Created the first time scanning starts and reused after that. Because the runnable is a
     * single reused instance, removeCallbacks with it cancels every pending retry.
     */
    private Handler dfuTimerHandler;
    private Runnable dfuTimerRunnable;
    /**
     * Counts timer runs in the current scan. It is reset to 0 each time BootloaderScanning is
     * entered, and reaching 2 ends the update as failed.
     */
    private int retryTimes;
    /**
     * Created in onCreateView. connectRunnable is posted 15 s after the reboot request and reports
     * failure unless BootloaderConnect removes it first.
     */
    private Handler connectHandler;
    private Runnable connectRunnable;

    /**
     * Firmware raw resource ids in flash order. The head is removed as soon as its transfer
     * starts, so at completion the size is the number of files not yet sent.
     */
    List<Integer> updateQueue;
    private enum BootloaderState {
        BootloaderPrepareDFU,
        BootloaderScanning,
        BootloaderConnect,
        BootloaderUpdate,
        BootloaderUpdateFinished,
        BootloaderAllFinish
    }
    /**
     * Read by the broadcast receiver, which only acts while this is BootloaderScanning.
     */
    private BootloaderState bootloaderState;

    /**
     * Taken from the finder when the fragment is built and may be null. The receiver replaces it
     * with the DFU-mode device it finds, and onPause sets it to null.
     */
    DigiloomRobot robot;
    public BootloaderFragment() {
        super.setLayoutId(R.layout.fragment_bootloader);
        robot = DigiloomRobotFinder.getInstance().firstConnectedDIGILOOM();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built, so the view fields stay null.
        if(container == null) return null;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Hides every navigation button of the base screen, so the update screen offers no way out
        // while it runs.
        btnFav.setVisibility(View.GONE);
        btnSetting.setVisibility(View.GONE);
        btnTutorial.setVisibility(View.GONE);
        btnAbout.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);

        mBtnUpdate = (DimmableButton) rootView.findViewById(R.id.btn_update);
        mBtnUpdate.setText(R.string.firmware_update_button);
        mBtnUpdate.setOnClickListener(this);

        mTitleView = (TextView) rootView.findViewById(R.id.update_title_label);
        mTitleView.setText(R.string.firmware_update_title);

        mImageView = (ImageView) rootView.findViewById(R.id.image_loom);
        mFileNameView = (TextView) rootView.findViewById(R.id.file_label);
        mStatusView = (TextView) rootView.findViewById(R.id.status_label);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        connectHandler = new Handler();
        // Registers this fragment for robot callbacks, so the disconnect caused by the DFU reboot
        // reaches digiloomDeviceDisconnected.
        if (robot != null) {
            robot.setCallbackInterface(this);
        }
        updateQueue = new ArrayList<>();
        // The queue is built once per view. If it comes out empty, performDFU does nothing.
        configUpdateQueue();

        return rootView;
    }

    /**
     * Rebuilds the queue from scratch. It stays empty when there is no robot, or when either
     * reported version is 0. A robot already in DFU mode always gets both files.
     */
    public void configUpdateQueue() {
        updateQueue.clear();
        if(robot != null){
            if (!robot.isDFUMode) {
                List<Integer> digiloomBleVer = DigiloomConfig.getInstance().getDigiloomBleVer(robot);
                // Index 0 is the BLE bootloader version and index 1 is the BLE application
                // version.
                int robotBleBootloaderVer = digiloomBleVer.get(0);
                int robotBleAppVer = digiloomBleVer.get(1);
                if (robotBleBootloaderVer != 0 && robotBleAppVer != 0) {
                    // Example: if robotBleBootloaderVer is below BleBootloaderVer, the queue becomes
                    // [SOFTWARE, APP], and the app is always flashed after the software.
                    if ((robotBleBootloaderVer) < FirmwareFileConfig.BleBootloaderVer) {
                        updateQueue.add(FirmwareFileConfig.RAW_FIRMWARE_BLE_SOFTWARE);
                        updateQueue.add(FirmwareFileConfig.RAW_FIRMWARE_BLE_APP);
                    }else if ((robotBleAppVer) < FirmwareFileConfig.BleApplicationVer) {
                        updateQueue.add(FirmwareFileConfig.RAW_FIRMWARE_BLE_APP);
                    }
                }
            }else{
                // Force update
                updateQueue.add(FirmwareFileConfig.RAW_FIRMWARE_BLE_SOFTWARE);
                updateQueue.add(FirmwareFileConfig.RAW_FIRMWARE_BLE_APP);
            }
        }
    }

    /**
     * Acts only on the finder's found broadcast and only while scanning. It takes the first robot
     * in DFU mode from the found list and moves to BootloaderConnect.
     */
    private final BroadcastReceiver mRobotFinderBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cyvetro.bluetoothrobotcontrollib.DIGILOOMRobotFinder_DIGILOOMFound".equals(action)) {
                if (bootloaderState == BootloaderState.BootloaderScanning) {
                    for (DigiloomRobot digiloomDevice : DigiloomRobotFinder.getInstance().getDigiloomFoundList()) {
                        if(digiloomDevice.isDFUMode){
                            robot = digiloomDevice;
                            // The state change updates views, so it is run on the UI thread.
                            getFragmentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setBootloaderState(BootloaderState.BootloaderConnect);
                                }
                            });
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Stores the state first and then runs its actions. Connect calls Update at once, and
     * PrepareDFU goes straight to Connect for a robot already in DFU mode, so these chains finish
     * inside one call.
     */
    private void setBootloaderState(BootloaderState state){
        bootloaderState = state;
        switch (bootloaderState){
            case BootloaderScanning:
                mStatusView.setText(getFragmentActivity().getResources().getString(R.string.dfu_scanning));
                // Gives every entry into scanning a fresh retry count, so it gets the full window.
                retryTimes = 0;
                if(dfuTimerHandler==null)
                    dfuTimerHandler = new Handler();
                if(dfuTimerRunnable==null){
                    dfuTimerRunnable = new Runnable() {
                        public void run() {
                            dfuRetryTimerAction();
                            // The first run is immediate because of the post below. It starts a
                            // fresh scan with retryTimes at 1. The run 15 s later sees retryTimes
                            // at 2 and reports failure, so a scan gets one 15 s window. After the
                            // failure it is not posted again.
                            if (retryTimes < 2)
                                dfuTimerHandler.postDelayed(dfuTimerRunnable, 15*1000);
                        }
                    };
                }
                // Posted with no delay, so the first scan begins right away.
                dfuTimerHandler.post(dfuTimerRunnable);
                break;
            case BootloaderConnect:
                // Cancels both the scan retry timer and the reboot timeout, so neither one reports
                // failure once the DFU device has been found.
                if(dfuTimerHandler!=null && dfuTimerRunnable!=null)
                    dfuTimerHandler.removeCallbacks(dfuTimerRunnable);
                if(connectHandler!=null && connectRunnable!=null){
                    connectHandler.removeCallbacks(connectRunnable);
                }
                mStatusView.setText(getFragmentActivity().getResources().getString(R.string.dfu_connect));
                DigiloomRobotFinder.getInstance().stopScanForDIGILOOM();

                // Nothing here waits for a connection. The DFU service started in BootloaderUpdate
                // makes the connection itself.
                setBootloaderState(BootloaderState.BootloaderUpdate);
                break;
            case BootloaderUpdate:
                mStatusView.setText(getFragmentActivity().getResources().getString(R.string.dfu_validating));
                // With an empty queue nothing is started, and the status stays at validating.
                if(updateQueue.size()>0){
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setProgress(0);

                    // The address and name come from the current robot, which is either the
                    // DFU-mode device found by the scan or a robot that was already in DFU mode.
                    final DfuServiceInitiator starter = new DfuServiceInitiator(robot.getBluetoothDevice().getAddress())
                            .setDeviceName(robot.getBluetoothDevice().getName());
                    // Only the head file is sent in this call. It is removed after the service has
                    // been started.
                    int updateFile = updateQueue.get(0);
                    starter.setZip(updateFile);
                    starter.start(getFragmentActivity(), DfuService.class);
                    // Every queued id other than the app file is labelled as Software.
                    if (updateFile == FirmwareFileConfig.RAW_FIRMWARE_BLE_APP) {
                        mFileNameView.setText(getResources().getText(R.string.firmware_update_file)+"App");
                    }
                    else{
                        mFileNameView.setText(getResources().getText(R.string.firmware_update_file)+"Software");
                    }
                    updateQueue.remove(0);
                }
                break;
            case BootloaderPrepareDFU:
                // robot is non-null here because performDFU checks it before entering this state.
                if(robot.isDFUMode){
                    setBootloaderState(BootloaderState.BootloaderConnect);
                }else{
                    mStatusView.setText(R.string.dfu_preapre);
                    /*Go to Bootloader mode*/
                    robot.nordicRebootToMode(DigiloomRobotConstant.kDigiloomRebootMode.kDigiloomDeviceDFUMode.getValue());
                    if(connectRunnable==null){
                        connectRunnable = new Runnable() {
                            public void run() {
                                mStatusView.setText(getFragmentActivity().getResources().getString(R.string.dfu_update_fail_content));
                                updateFail();
                            }
                        };
                    }
                    // Only BootloaderConnect removes this timeout, and it keeps running through
                    // scanning. Example: if the DFU device shows up 10 s after the request, the
                    // update goes on; if it is still missing at 15 s, the update is reported as
                    // failed.
                    connectHandler.postDelayed(connectRunnable, 15000L);
                }
                break;
            case BootloaderUpdateFinished:
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CONGRA);
                        // Example: with the forced queue [SOFTWARE, APP], SOFTWARE finishes while
                        // APP is still queued, so the size is 1 and the first-update message is
                        // shown.
                        int updateSuccessMessage = (updateQueue.size() > 0)?R.string.first_firmware_update_complete:R.string.firmware_update_complete;
                        PopupDialogUtil.getInstance().showInfoPopup(BootloaderFragment.getFragmentActivity().getSupportFragmentManager(),updateSuccessMessage, new PopupDialog.PopupDialogListener() {
                            @Override
                            public void popupDialogYesPress(PopupDialog popupDialog) {

                            }

                            @Override
                            public void popupDialogNoPress(PopupDialog popupDialog) {

                            }

                            @Override
                            public void popupDialogWhatIsThisPress(PopupDialog dialog) {

                            }

                            @Override
                            public void  popupDialogOkPress(PopupDialog popupDialog) {
                                BootloaderFragment.getFragmentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Pressing OK forgets found robots, disconnects every
                                        // connected one, empties the back stack and opens
                                        // ScanFragment.
                                        DigiloomRobotFinder.getInstance().clearFoundDIGILOOMList();
                                        for(DigiloomRobot connectedRobot: DigiloomRobotFinder.getInstance().getmDigiloomRobotConnectedList()){
                                            connectedRobot.disconnect();
                                        }
                                        FragmentHelper.clearAllBackStackFragments(getFragmentActivity().getSupportFragmentManager());
                                        FragmentHelper.switchFragment(BootloaderFragment.getFragmentActivity().getSupportFragmentManager(),new ScanFragment(), R.id.view_id_content,false);
                                    }
                                });
                            }
                        });
                    }
                });

                break;
            default:
                break;
        }
    }

    /**
     * Maps DFU service events onto the status text and the progress bar. It is registered in
     * onResume and unregistered in onDestroy.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mStatusView.setText(R.string.dfu_scanning);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mStatusView.setText(R.string.dfu_connect);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mStatusView.setText(R.string.dfu_connect);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
            if (partsTotal > 1)
                mStatusView.setText(R.string.dfu_uploading);
            else
                mStatusView.setText(R.string.dfu_uploading);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mStatusView.setText(R.string.dfu_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mProgressBar.setIndeterminate(true);
            mStatusView.setText(R.string.dfu_disconnecting);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            mStatusView.setText(R.string.dfu_complete);
            // The move to BootloaderUpdateFinished happens 200 ms after the service reports
            // completion.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTransferCompleted();
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            mStatusView.setText(R.string.dfu_upload_abort);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Every DFU error goes through the same path, which plays the error sound, shows the
            // abort text with the service message and hides the controls.
            showErrorMessage(message);
        }
    };

    /**
     * Posts the error sound to the UI thread, then writes the abort text followed by the message
     * into the status label and calls updateFail.
     */
    private void showErrorMessage(final String message) {
        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_ERROR);
            }
        });
        String error = getFragmentActivity().getString(R.string.dfu_upload_abort);
        mStatusView.setText(error + " " + message);
        updateFail();
    }

    /**
     * Hides the update controls after a failed update.
     */
    public void updateFail() {
        // Only views are hidden here; the state, the queue and the timers are left as they are.
        mProgressBar.setVisibility(View.GONE);
        mBtnUpdate.setVisibility(View.GONE);
        mFileNameView.setVisibility(View.GONE);
    }

    private void onTransferCompleted() {
        setBootloaderState(BootloaderState.BootloaderUpdateFinished);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the DFU listener and the finder receiver, so progress and found events reach
        // this screen.
        DigiloomRobotFinder.getInstance().stopScanForDIGILOOM();
        DfuServiceListenerHelper.registerProgressListener(getFragmentActivity(), mDfuProgressListener);
        getFragmentActivity().registerReceiver(mRobotFinderBroadcastReceiver, DigiloomRobotFinder.getDigiloomRobotFinderIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops scanning, disconnects every connected robot, forgets found robots and sets robot
        // to null. Nothing sets robot again on resume, so after a pause performDFU does nothing.
        DigiloomRobotFinder.getInstance().stopScanForDIGILOOM();
        for(DigiloomRobot connectedRobot: DigiloomRobotFinder.getInstance().getmDigiloomRobotConnectedList()){
            connectedRobot.disconnect();
        }
        DigiloomRobotFinder.getInstance().clearFoundDIGILOOMList();

        DigiloomPlayer.getInstance().setPlayerDigiloom(null);
        robot = null;
        // Pairs with the registration in onResume.
        getFragmentActivity().unregisterReceiver(mRobotFinderBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The DFU service runs on while the screen is paused, so the listener stays until the
        // screen is gone.
        DfuServiceListenerHelper.unregisterProgressListener(getFragmentActivity(), mDfuProgressListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_update:
                // Disabled before the update starts, so repeated taps cannot start it twice.
                // Nothing in this class enables it again.
                mBtnUpdate.setEnabled(false);
                onUploadClicked();
                break;
            default:
                break;
        }
    }

    /**
     * Called when the user presses the update button.
     */
    public void onUploadClicked() {
        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
        performDFU();
    }

    @Override
    public void digiloomDeviceReady(DigiloomRobot digiloom) {
        super.digiloomDeviceReady(digiloom);
    }

    /**
     * When a robot that is not in DFU mode disconnects, this is taken as the reboot into DFU mode
     * and scanning begins. Disconnects while in DFU mode, or after onPause cleared the robot, are
     * ignored.
     */
    @Override
    public void digiloomDeviceDisconnected(DigiloomRobot digiloom) {
        if (robot != null && !robot.isDFUMode) {
            // setBootloaderState touches views, so the change is run on the UI thread.
            getFragmentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBootloaderState(BootloaderState.BootloaderScanning);
                }
            });
        }
    }

    /**
     * Starts the firmware update when there are files queued and a robot is held; onPause lets go
     * of the robot.
     */
    public void performDFU() {
        if(robot != null && updateQueue.size()>0)
            setBootloaderState(BootloaderState.BootloaderPrepareDFU);
    }

    /**
     * Runs each time the scan timer fires. The first run restarts a clean scan and the second run
     * marks the update as failed.
     */
    private void dfuRetryTimerAction()
    {
        retryTimes++;
        if (retryTimes >= 2)
        {
            // Stops any pending run, so no further scan is started after the failure.
            dfuTimerHandler.removeCallbacks(dfuTimerRunnable);
            mStatusView.setText(getFragmentActivity().getResources().getString(R.string.dfu_update_fail_content));
            updateFail();
        } else {
            DigiloomRobotFinder.getInstance().stopScanForDIGILOOM();
            // The found list is cleared, so the receiver only considers robots seen in this new
            // scan.
            DigiloomRobotFinder.getInstance().clearFoundDIGILOOMList();
            DigiloomRobotFinder.getInstance().scanForDIGILOOM();
        }
    }
}
