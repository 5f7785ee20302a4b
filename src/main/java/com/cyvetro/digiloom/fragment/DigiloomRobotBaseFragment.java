/*
 * Base screen for the loom app that finds, connects to, checks and exchanges data with one
 * Bluetooth loom device, and gives every subclass the shared top bar. Scanning runs through the
 * finder singleton, whose broadcasts arrive at the receiver registered in onResume and removed in
 * onPause; each found device leads to a connect on the first entry of the found list. The
 * connected robot is kept in the player singleton, and its callbacks come back here to drive the
 * connection state, the firmware and battery checks, theme unlocking and the chunked band data
 * download. A finished download becomes either a stored JSON theme file that opens the pattern
 * screen or a prompt to fetch that JSON.
 */
package com.cyvetro.digiloom.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotPrivate;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotConstant;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotFinder;
import com.cyvetro.digiloom.DigiloomApplication;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.model.VideoTutorial;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DigiloomGameStatistics;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.digiloom.utils.FirmwareFileConfig;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.LoadingDialog;
import com.cyvetro.digiloom.utils.PlistReader;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.ThemeManager;
import com.cyvetro.digiloom.utils.VideoUtil;
import com.cyvetro.digiloom.utils.WebsiteViewHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the robot callback interface and the video listener, so one instance both drives and
 * receives the device conversation; every screen built on it re-registers itself as the robot's
 * callback target in onCreateView, onResume and after a connect.
 */
public class DigiloomRobotBaseFragment extends BaseViewFragment implements DigiloomRobot.DIGILOOMRobotInterface, VideoUtil.VideoUtilListener {
    /**
     * Connection states stored in connectionState; setConnectionState acts only on a change
     * between these values.
     */
    private static final int CONNECTION_IDLE = 0;
    private static final int CONNECTION_SCANNING = 1;
    private static final int CONNECTION_SCAN_HOLD = 2;
    private static final int CONNECTION_CONNECTING = 3;
    private static final int CONNECTION_CONNECTED = 4;
    /**
     * Request code passed with the system "enable Bluetooth" intent in onResume.
     */
    public static final int REQUEST_ENABLE_BT = 101;

    protected View view;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Starts at CONNECTION_IDLE; because setConnectionState ignores repeats, the connected actions
     * run once per change rather than once per call.
     */
    private int connectionState = CONNECTION_IDLE;

    private Handler handler;
    /**
     * The timer and its task together give a single 30 second connection deadline; scanTimer being
     * non-null is what marks a deadline as running.
     */
    TimerTask scanTimerTask;
    Timer scanTimer;
    /**
     * Written when the state enters CONNECTION_SCAN_HOLD.
     */
    private long connectTimestamp;

    /**
     * True while the user has asked to look for a device; the broadcast receiver, rescanDevices
     * and the heart button all check it before acting.
     */
    public boolean isScanDevice;
    /**
     * Read once in onCreateView; it decides whether the troubleshoot button in the timeout popup
     * plays a video at once or waits for loadJsonFinish.
     */
    private boolean isLoadingComplete = false;

    //Top Bar
    RelativeLayout topBarLayout;
    public ImageView btnFav;
    public ImageView btnSetting;
    public ImageView btnTutorial;
    public ImageView btnAbout;
    public ImageView btnBack;
    public ImageView btnSave;
    public ImageView btnHeart;

    //DIGILOOM
    protected DigiloomRobot digiloomRobot;
    /**
     * Reassembly buffer for band data sent in several packets; null means the next packet is read
     * as a header. getDigiloomBandData resets it together with bandDataLength.
     */
    private byte[] bandDataByteArr;
    /**
     * Number of bytes already copied into bandDataByteArr; the transfer is complete when it equals
     * the buffer length.
     */
    private int bandDataLength;
    /**
     * Type read from byte 6 of the header packet; it decides what is done with the finished
     * buffer.
     */
    private DigiloomRobotConstant.kDigiloomBandDataType bandDataType;
    /**
     * Stop position last reported by the device, passed on to the pattern screen when a JSON theme
     * is opened.
     */
    private int bandStopPosition;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the base class; the robot is then taken from the player singleton
        // so a connection made on an earlier screen carries over to this one.
        view = super.onCreateView(inflater, container, savedInstanceState);
        digiloomRobot = DigiloomPlayer.getInstance().getPlayerDigiloom();
        if (digiloomRobot != null) {
            digiloomRobot.setCallbackInterface(this);
            // Asks for the activation status at once; the answer arrives in
            // didReceiveActivationStatus.
            digiloomRobot.readActivationStatus();
        }
        initTopBarItem(view);
        // The returned flag is stored and not refreshed later; a false value makes the timeout
        // popup register this fragment as the video listener instead of playing a video.
        isLoadingComplete = VideoUtil.getInstance().synchronizedLoadingStatus(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setLayoutId(int layoutId) {
        super.setLayoutId(layoutId);
    }

    /**
     * Splash and scan screens are the roots, so back there finishes the activity and ends the
     * process; every other screen disconnects and returns to the scan screen. Any exception, for
     * example from a detached fragment with no activity, is only printed.
     */
    public void onBackPress() {
        try {
            if (this instanceof SplashFragment || this instanceof ScanFragment) {
                getActivity().finish();
                System.exit(0);
            } else {
                backToScanFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen lifecycle
     */
    @Override
    public void onResume() {
        // The heart icon shows green when a robot is stored in the player singleton and the
        // connect icon otherwise, so returning to a screen shows the current connection.
        super.onResume();

        if (btnHeart != null) {
            if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
                btnHeart.setImageResource(R.drawable.heart_green);
            } else {
                btnHeart.setImageResource(R.drawable.connect_heart);
            }
        }

        LoadingDialog.getInstance(getFragmentActivity()).hide();

        // Registered here and removed in onPause; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        getFragmentActivity().registerReceiver(mDigiloomFinderBroadcastReceiver, DigiloomRobotFinder.getDigiloomRobotFinderIntentFilter());

        BluetoothManager btManager = (BluetoothManager) getFragmentActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            mBluetoothAdapter = btManager.getAdapter();
        }

        // When the adapter exists but is off, the system dialog asking to turn Bluetooth on is
        // launched; its result comes back under REQUEST_ENABLE_BT.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // A scan the user had started before the screen was paused is restarted here, because
        // onPause stopped it.
        if (isScanDevice) {
            rescanDevices();
        }
        // Fetched again because the device may have connected or dropped while this screen was
        // paused.
        digiloomRobot = DigiloomPlayer.getInstance().getPlayerDigiloom();
        if (digiloomRobot != null) {
            digiloomRobot.setCallbackInterface(this);
        }

        WebsiteViewHelper.shareInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears the video listener so a late load callback does not reach a paused screen;
        // scanning stops and the finder broadcasts are no longer received.
        VideoUtil.getInstance().setListener(null);
        getFragmentActivity().unregisterReceiver(mDigiloomFinderBroadcastReceiver);
        scanLeDevice(false);
        WebsiteViewHelper.shareInstance().pause();
    }

    /* Scanning */
    public void startTimer() {
        if (scanTimer == null) {
            scanTimer = new Timer();
            initializeScanTimerTask();
            scanTimer.schedule(scanTimerTask, 30000);
        }
    }

    /**
     * Cancelling also drops the Timer object, so the next startTimer builds a new Timer, as a
     * cancelled Timer cannot schedule again.
     */
    public void stopScanTimerTask() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * The task runs once on the Timer's own thread; when no robot has become the player by then,
     * it stops everything and offers retry or help.
     */
    public void initializeScanTimerTask() {
        scanTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (DigiloomPlayer.getInstance().getPlayerDigiloom() == null) {
                    stopTimerAndDisconnect();
                    displayConnectionTimeoutPopup();
                }
            }
        };
    }

    /**
     * Timeout popup: Yes restarts scanning, re-arms the deadline and shows the connecting popup;
     * No stops and disconnects; the help button plays the first troubleshoot video and shows this
     * popup again when that video is closed.
     */
    public void displayConnectionTimeoutPopup() {
        PopupDialogUtil.getInstance().showCustomYesNoPopupWithHelp(getFragmentManager(), R.string.popup_connection_timeout, R.string.popup_troubleshoot, R.string.popup_connection_retry_btn, R.string.popup_connection_help_btn, new PopupDialog.PopupDialogListener() {

            @Override
            public void popupDialogOkPress(PopupDialog dialog) {
            }

            @Override
            public void popupDialogYesPress(PopupDialog dialog) {
                isScanDevice = true;
                scanLeDevice(true);
                startTimer();
                retryConnect();
            }

            @Override
            public void popupDialogNoPress(PopupDialog dialog) {
                cancelReconnect();
            }

            @Override
            public void popupDialogWhatIsThisPress(PopupDialog dialog) {

                // When the video list has not loaded yet, this fragment becomes the listener and
                // loadJsonFinish plays the troubleshoot video once loading ends.
                if (isLoadingComplete) {
                    ArrayList<VideoTutorial> troubleshootList = VideoUtil.getInstance().getVideoDataArrWithType(VideoTutorial.VIDEO_TYPE_TROUBLESHOOT);
                    VideoUtil.playYoutubeVideo(dialog, troubleshootList.get(0), new WebViewFragment.WebViewFragmentListener() {
                        @Override
                        public void webViewFragmentDidClose() {
                            displayConnectionTimeoutPopup();
                        }
                    });
                } else {
                    VideoUtil.getInstance().setListener(DigiloomRobotBaseFragment.this);
                }


            }
        });
    }

    /**
     * Same as stopTimerAndDisconnect; it is the action of the timeout popup's No button.
     */
    public void cancelReconnect() {
        stopTimerAndDisconnect();
    }

    public void retryConnect() {
        showConnectingPopup();
    }

    /**
     * Clearing isScanDevice first makes the broadcast receiver ignore any found event still in
     * flight, so no new connect starts while the scan and the device are being shut down.
     */
    public void stopTimerAndDisconnect() {
        isScanDevice = false;
        scanLeDevice(false);
        disconnectDigiloom();
        stopScanTimerTask();
    }

    /**
     * Scanning runs continuously in the finder singleton until the matching stop call; this method
     * only switches it on or off and logs.
     */
    public void scanLeDevice(boolean blnIsScan) {
        if (blnIsScan) {
            Log.d("DigiloomScan", "Scan Le device start");
            DigiloomRobotFinder.getInstance().scanForDIGILOOMContinuous();
        } else {
            Log.d("DigiloomScan", "Scan Le device stop");
            DigiloomRobotFinder.getInstance().stopScanForDIGILOOMContinuous();
        }
    }

    /**
     * Empties the found list, disconnects every robot the finder lists as connected, and clears
     * the player, so after this call no screen sees a connected device.
     */
    public void disconnectDigiloom() {
        DigiloomRobotFinder.getInstance().clearFoundDIGILOOMList();
        List<DigiloomRobot> digiloomRobotList = DigiloomRobotFinder.getInstance().getmDigiloomRobotConnectedList();
        for (DigiloomRobot digiloomRobot : digiloomRobotList) {
            digiloomRobot.disconnect();
        }
        DigiloomPlayer.getInstance().setPlayerDigiloom(null);
    }

    /**
     * Disconnects, then removes the sub-overlay, overlay and content fragments in that order
     * before placing a new scan screen in the content container, so no overlay stays on top of the
     * scan screen.
     */
    protected void backToScanFragment() {
        disconnectDigiloom();
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity != null && fragmentActivity.getSupportFragmentManager() != null) {
            FragmentHelper.removeFragment(fragmentActivity.getSupportFragmentManager(), R.id.view_id_sub_overlay);
            FragmentHelper.removeFragment(fragmentActivity.getSupportFragmentManager(), R.id.view_id_overlay);
            FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
            FragmentHelper.switchFragment(fragmentActivity.getSupportFragmentManager(), new ScanFragment(), R.id.view_id_content, false);
        }
    }

    /**
     * Connect
     */
    private void connectToDigiloom(DigiloomRobot digiloomRobot) {
        digiloomRobot.setCallbackInterface(this);
        digiloomRobot.connect(getFragmentActivity());
        Log.d("BLE", "try to connect selectedDigiloomRobot name = " + digiloomRobot.getName());
    }

    /**
     * Connects to the found device at the given index; an index outside the list, or a null entry
     * there, does nothing.
     */
    private void connectFoundDigiloom(int index) {
        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        List<DigiloomRobot> digiloomRobotFoundList = DigiloomRobotFinder.getInstance().getDigiloomFoundList();
        if (digiloomRobotFoundList.size() > index && index >= 0) {
            final DigiloomRobot digiloomRobot = digiloomRobotFoundList.get(index);
            if (digiloomRobot != null) {
                // The connect, the change to CONNECTION_CONNECTING and the end of scanning run
                // together on the UI thread; stopping the scan there keeps later found events from
                // starting another connect.
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectToDigiloom(digiloomRobot);

                        setConnectionState(CONNECTION_CONNECTING);
                        scanLeDevice(false);
                    }
                });
            }
        }
    }

    /**
     * Runs only while isScanDevice is set: clears the found list, stops the scan, tries a connect
     * from whatever is still listed, then starts scanning again so devices are found afresh.
     */
    public void rescanDevices() {
        if (isScanDevice) {
            DigiloomRobotFinder.getInstance().clearFoundDIGILOOMList();

            scanLeDevice(false);
            updateDigiloomList();
            scanLeDevice(true);
        }
    }

    /**
     * The device is chosen automatically: whenever the found list is not empty, the first entry,
     * index 0, is connected, with no choice offered to the user.
     */
    private void updateDigiloomList() {
        if (DigiloomRobotFinder.getInstance().getDigiloomFoundList().size() > 0) {
            connectFoundDigiloom(0);
        }
    }

    /**
     * Top Bar
     */
    public void initTopBarItem(View view) {
        topBarLayout = (RelativeLayout) view.findViewById(R.id.topbar);

        btnFav = (ImageView) view.findViewById(R.id.btn_fav);
        btnSetting = (ImageView) view.findViewById(R.id.btn_setting);
        btnTutorial = (ImageView) view.findViewById(R.id.btn_tutorial);
        btnAbout = (ImageView) view.findViewById(R.id.btn_about);
        btnBack = (ImageView) view.findViewById(R.id.btn_back);
        btnSave = (ImageView) view.findViewById(R.id.btn_save);
        btnHeart = (ImageView) view.findViewById(R.id.btn_heart);

        setTopBarItemOnClick();
        setTopBarBackImage(false);
    }

    /**
     * Hook run first by the favourite, settings, tutorial, about and back buttons; empty in this
     * class, so subclasses can override it.
     */
    public void topBarAction() {
    }

    /**
     * Plays the click sound; the back button calls it after removing the overlay.
     */
    public void btnBackAction() {
        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
    }

    /**
     * Each button except back, save and heart removes the current overlay before opening its own
     * screen in the overlay container, so only one overlay screen is shown at a time.
     */
    public void setTopBarItemOnClick() {
        if (btnFav != null) {
            btnFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    topBarAction();
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                    FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                    FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), MyCollectionsFragment.newInstance(true), R.id.view_id_overlay, true);
                }
            });
        }

        if (btnSetting != null) {
            btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    topBarAction();
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                    FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);

                    FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), new SettingFragment(), R.id.view_id_overlay, true);
                }
            });
        }

        if (btnTutorial != null) {
            btnTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    topBarAction();
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                    FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                    FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), new TutorialFragment(), R.id.view_id_overlay, true);
                }
            });
        }

        if (btnAbout != null) {
            btnAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    topBarAction();
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                    FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                    FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), new AboutFragment(getActivity()), R.id.view_id_overlay, true);
                }
            });
        }

        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    topBarAction();

                    // Back closes the overlay and then calls onResume on the fragment found by
                    // FragmentHelper.getCurrentFragment, since removing an overlay does not resume
                    // the screen below it; that refresh updates things such as the heart icon.
                    FragmentHelper.removeFragment(activity.getSupportFragmentManager(), R.id.view_id_overlay);

                    btnBackAction();

                    if (FragmentHelper.getCurrentFragment() != null) {
                        FragmentHelper.getCurrentFragment().onResume();
                    }
                }
            });
        }

        if (btnSave != null) {
            // Save starts hidden and its click does nothing here; enableTopBarSaveBtn controls its
            // visibility.
            btnSave.setVisibility(View.INVISIBLE);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        if (btnHeart != null) {
            if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
                btnHeart.setImageResource(R.drawable.heart_green);
            } else {
                btnHeart.setImageResource(R.drawable.connect_heart);
            }
            btnHeart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                    btnHeartAction();
                }
            });
        }
    }

    //For overlap
    public void btnHeartAction() {
        if (!isScanDevice && DigiloomPlayer.getInstance().getPlayerDigiloom() == null) {
            PopupDialogUtil.getInstance().showInfoPopup(getFragmentManager(), R.string.popup_how_to_connect_content, new PopupDialog.PopupDialogListener() {
                @Override
                public void popupDialogOkPress(PopupDialog dialog) {
                    isScanDevice = true;
                    rescanDevices();
                    startTimer();
                    showConnectingPopup();
                }

                @Override
                public void popupDialogYesPress(PopupDialog dialog) {
                }

                @Override
                public void popupDialogNoPress(PopupDialog dialog) {
                }

                @Override
                public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                }
            }, true);
        } else {
            PopupDialogUtil.getInstance().showYesnoPopup(getFragmentManager(), R.string.popup_disconnect_content, new PopupDialog.PopupDialogListener() {
                @Override
                public void popupDialogOkPress(PopupDialog dialog) {
                }

                @Override
                public void popupDialogYesPress(PopupDialog dialog) {
                    isScanDevice = false;
                    scanLeDevice(false);
                    backToScanFragment();
                }

                @Override
                public void popupDialogNoPress(PopupDialog dialog) {
                    // No only closes the popup; the connection and scan state are left as they
                    // were.
                    PopupDialogUtil.getInstance().dismissDialog();
                }

                @Override
                public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                }
            });
        }

    }

    /**
     * Plays the first teaser video, if the loaded list has one.
     */
    public void playDigiloomTeaserVideo() {
        playYoutubeVideoWithVideoType(this, VideoTutorial.VIDEO_TYPE_TEASER);
    }

    /**
     * Its single button is reported as an OK press, which cancels the scan, the deadline and any
     * connection; digiloomConnected dismisses the popup when a connect succeeds.
     */
    public void showConnectingPopup() {
        PopupDialogUtil.getInstance().showCustomInfoPopup(getFragmentManager(), R.string.connect_digiloom, R.string.popup_cancel, new PopupDialog.PopupDialogListener() {
            @Override
            public void popupDialogOkPress(PopupDialog dialog) {
                stopTimerAndDisconnect();
                PopupDialogUtil.getInstance().dismissDialog();
            }

            @Override
            public void popupDialogYesPress(PopupDialog dialog) {
            }

            @Override
            public void popupDialogNoPress(PopupDialog dialog) {
            }

            @Override
            public void popupDialogWhatIsThisPress(PopupDialog dialog) {
            }
        });
    }

    /**
     * True shows the delete icon and false the back arrow; only the image changes, and the click
     * action stays the same.
     */
    public void setTopBarBackImage(boolean blnIsShowDeleleBtn) {
        if (btnBack != null) {
            if (blnIsShowDeleleBtn) {
                btnBack.setImageResource(R.drawable.ui_icon_delete);
            } else {
                btnBack.setImageResource(R.drawable.icon_arrow_back);
            }
        }
    }

    //If load theme from custom, it should show save icon
    public void enableTopBarSaveBtn(boolean blnIsCurrentThemeFromCutsom) {
        if (btnSave != null) {
            if (blnIsCurrentThemeFromCutsom) {
                btnSave.setVisibility(View.VISIBLE);
            } else {
                btnSave.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * DIGILOOM
     */
    public void sendFileToDigiloom(String path) {
        File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Digiloom");
        sd.mkdir();
        File file = new File(sd, path);
        byte[] byteArr = null;
        if (file.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                // The buffer is sized to the file length, and the loop keeps reading until read
                // returns 0 or less; 0 comes back once the remaining length asked for is 0, which
                // is when the buffer is full.
                byteArr = new byte[(int) file.length()];
                int offset = 0;
                int bytesRead = 0;
                while ((bytesRead = inputStream.read(byteArr, offset, byteArr.length - offset)) > 0) {
                    offset += bytesRead;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (byteArr != null && DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
            Log.d("---send json data", RobotCommand.byteArrayToHexString(byteArr));
            // The whole file is handed over in one call, typed as JSON.
            DigiloomPlayer.getInstance().getPlayerDigiloom().sendBandDataHeader(DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeJson, byteArr);
        }
    }


    /**
     * Writes the received JSON bytes to syncdata.json in the Digiloom folder, replacing any
     * earlier copy, then loads it as a plist into the data manager and opens the pattern screen.
     */
    public void genFileFromDigiloom(byte[] value) {
        File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Digiloom");
        sd.mkdir();
        File file = new File(sd, "syncdata.json");
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file);
            try {
                stream.write(value);
            } finally {
                stream.close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            // A file that was not written whole is not installed as the theme.
            e.printStackTrace();
            return;
        }

        Log.d("bandStopPosition", "" + bandStopPosition);
        // bandStopPosition was filled by didReceiveCurrentStopPosition; the sync flow asks for it
        // 200 ms before it requests the JSON, so the pattern screen resumes at the position the
        // device reported.
        Dict playlistDict = PlistReader.loadPlistFromExternalStorage(file);
        DataManager.getInstance().setThemeDict(playlistDict);
        PatternViewFragment patternViewFragment = new PatternViewFragment();
        patternViewFragment.setBandType(PatternViewFragment.BandType.LoadCustomBand);
        patternViewFragment.setResumeToMakePage(true);
        patternViewFragment.setResumeBandStopPositon(bandStopPosition);
        // Overlay and content are removed before the pattern screen is placed in the content
        // container, so it replaces the current screen instead of stacking on it.
        FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_overlay);
        FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
        FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), patternViewFragment, R.id.view_id_content, false);
    }

    /**
     * Clears the reassembly buffer before asking for data, so the next packet from the device is
     * parsed as a new header; with no robot connected, the buffer is left as it is and nothing is
     * asked.
     */
    public void getDigiloomBandData(DigiloomRobotConstant.kDigiloomBandDataType iType) {
        if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
            bandDataByteArr = null;
            bandDataLength = 0;
            DigiloomPlayer.getInstance().getPlayerDigiloom().getBandData(iType);
        }
    }

    /**
     * Called when the device reports its software version. In DFU mode it goes straight to the
     * bootloader screen; otherwise it compares the BLE versions with the bundled firmware. Unless
     * an update prompt is shown, it then checks the battery and asks for the unlocked themes.
     */
    public void checkDigiloomFirmwareUpdateAndUnlock() {
        if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
            boolean blnIsNeedUnlock = true;
            if (DigiloomPlayer.getInstance().getPlayerDigiloom().isDFUMode) {
                blnIsNeedUnlock = false;
                // The back stack is cleared and the content replaced, so back from the bootloader
                // screen does not return to a screen that needs a working device.
                getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentHelper.clearAllBackStackFragments(getFragmentActivity().getSupportFragmentManager());
                        BootloaderFragment bootFrag = new BootloaderFragment();
                        FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                        FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), bootFrag, R.id.view_id_content, false);
                    }
                });
            } else {
                // Index 0 is the bootloader version and index 1 the application version; a 0 in
                // either skips the comparison, and an update is due when either is below the
                // bundled value.
                List<Integer> list = DigiloomConfig.getInstance().getDigiloomBleVer(DigiloomPlayer.getInstance().getPlayerDigiloom());
                int currentBleBootloaderVer = list.get(0);
                int currentBleApplicationVer = list.get(1);
                if (currentBleBootloaderVer != 0 && currentBleApplicationVer != 0 && ((currentBleBootloaderVer < FirmwareFileConfig.BleBootloaderVer) || (currentBleApplicationVer < FirmwareFileConfig.BleApplicationVer))) {
                    // A stored counter delays the prompt: starting from 0, the first two outdated
                    // connections only raise it to 1 and then 2, and only from the third one on
                    // does the prompt appear. Those first connections keep blnIsNeedUnlock true
                    // and go on to the battery check.
                    int firstFw = Settings.getInteger(this.getContext(), "FirstFwUpdate");
                    if (firstFw >= 2) {
                        blnIsNeedUnlock = false;
                        PopupDialogUtil.getInstance().showInfoPopup(getFragmentActivity().getSupportFragmentManager(), R.string.popup_firmware_update, new PopupDialog.PopupDialogListener() {
                            @Override
                            public void popupDialogOkPress(PopupDialog dialog) {
                                getFragmentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FragmentHelper.clearAllBackStackFragments(getFragmentActivity().getSupportFragmentManager());
                                        BootloaderFragment bootFrag = new BootloaderFragment();
                                        FragmentHelper.removeFragment(getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                                        FragmentHelper.switchFragment(getFragmentActivity().getSupportFragmentManager(), bootFrag, R.id.view_id_content, false);
                                    }
                                });
                            }

                            @Override
                            public void popupDialogYesPress(PopupDialog dialog) {
                            }

                            @Override
                            public void popupDialogNoPress(PopupDialog dialog) {
                            }

                            @Override
                            public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                            }
                        });
                    } else {
                        Settings.setInteger(this.getContext(), "FirstFwUpdate", firstFw + 1);
                    }
                }
            }
            // Example: a battery level of 29 shows the low battery popup and asks for no themes;
            // 30 or more calls digiloomGetThemeUnlock.
            if (blnIsNeedUnlock) {
                int batteryLevel = DigiloomPlayer.getInstance().getPlayerDigiloom().getBatteryLevel();
                if (batteryLevel < 30) {
                    PopupDialogUtil.getInstance().showInfoPopup(getFragmentActivity().getSupportFragmentManager(), R.string.popup_low_battery_content, new PopupDialog.PopupDialogListener() {
                        @Override
                        public void popupDialogOkPress(PopupDialog dialog) {
                        }

                        @Override
                        public void popupDialogYesPress(PopupDialog dialog) {
                        }

                        @Override
                        public void popupDialogNoPress(PopupDialog dialog) {
                        }

                        @Override
                        public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                        }
                    });
                } else {
                    DigiloomPlayer.getInstance().getPlayerDigiloom().digiloomGetThemeUnlock();
                }
            }
        }
    }

    /**
     * Plays the first video of the given type inside the given fragment; a null or empty list does
     * nothing.
     */
    public void playYoutubeVideoWithVideoType(Fragment frag, String strVidoeType) {
        ArrayList<VideoTutorial> list = VideoUtil.getInstance().getVideoDataArrWithType(strVidoeType);
        if (list != null && list.size() > 0) {
            VideoUtil.playYoutubeVideo(frag, list.get(0));
        }
    }

    //SyncComplete
    public void reloadLayoutWhenSyncUnlockTheme() {

    }

    //Callback
    @Override
    public void loadJsonFinish() {
        ArrayList<VideoTutorial> troubleshootList = VideoUtil.getInstance().getVideoDataArrWithType(VideoTutorial.VIDEO_TYPE_TROUBLESHOOT);
        VideoUtil.playYoutubeVideo(this, troubleshootList.get(0));
    }

    @Override
    public void loadJsonFailed() {

    }


    @Override
    public boolean digiloomBluetoothDidProcessedReceiveRobotCommand(DigiloomRobot digiloomRobot, RobotCommand robotCommand) {
        // Returning false leaves every robot command unhandled by this screen.
        return false;
    }

    @Override
    public void digiloomDeviceReady(final DigiloomRobot connectedDigiloomRobot) {
        scanLeDevice(false);
        DigiloomPlayer.getInstance().setPlayerDigiloom(connectedDigiloomRobot);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The fragment may have been detached during the wait; with no activity, the
                // remaining setup steps are skipped.
                if (getFragmentActivity() != null) {
                    getFragmentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            connectedDigiloomRobot.turnOnService();
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            connectedDigiloomRobot.getBluetoothBatteryLevel();
                            setConnectionState(CONNECTION_CONNECTED);
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    public void digiloomDeviceDisconnected(DigiloomRobot digiloomRobot) {
        Log.i("", "Digiloom disconnect: " + digiloomRobot.getName());

        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DigiloomPlayer.getInstance().setPlayerDigiloom(null);
                if (btnHeart != null) {
                    btnHeart.setImageResource(R.drawable.connect_heart);
                }
                if (topBarLayout != null) {
                    topBarLayout.invalidate();
                    topBarLayout.requestLayout();
                }
                backToScanFragment();
            }
        });
    }

    @Override
    public void didReceiveActivationStatus(DigiloomRobot digiloomRobot, boolean activationSent, boolean isValidActivation) {
        //Only report when the activation was neither sent nor valid
        if (!activationSent && !isValidActivation) {
            getFragmentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Debug builds send nothing. Otherwise the status is marked as sent on the
                    // device before the event is logged, and the module and current firmware
                    // versions are added only when they are known.
                    if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null && !DigiloomApplication.IS_DEBUG) {
                        DigiloomPlayer.getInstance().getPlayerDigiloom().setActivationStatus(BluetoothRobotPrivate.kActivation_ActivationSentToFlurry);
                        HashMap<String, String> eventParams = new HashMap<String, String>();
                        if (DigiloomPlayer.getInstance().getPlayerDigiloom().bleModuleSoftwareVersion != null) {
                            eventParams.put("Module software firmware", DigiloomPlayer.getInstance().getPlayerDigiloom().bleModuleSoftwareVersion);
                        }
                        if (DigiloomPlayer.getInstance().getPlayerDigiloom().getSoftwareVersion() != null) {
                            eventParams.put("Current firmware", DigiloomPlayer.getInstance().getPlayerDigiloom().getSoftwareVersion());
                        }
                        DigiloomGameStatistics.getInstance().logGameStat("DigiloomActivation", eventParams);
                    }
                }
            });
        }
    }

    @Override
    public void didReceiveButtonCallback(DigiloomRobot digiloomRobot, int buttonNumber, int buttonState) {
    }

    @Override
    public void didReceiveDeviceSoftwareVersion(DigiloomRobot digiloomRobot, String strVersion) {
        // A version report is the point where the firmware, battery and unlock checks run.
        checkDigiloomFirmwareUpdateAndUnlock();
    }

    @Override
    public void didReceiveInstallModeButtonCallback(DigiloomRobot digiloomRobot, int buttonNumber, int buttonState) {
    }

    @Override
    public void didReceiveUnlockTheme(DigiloomRobot digiloomRobot, String strUnlockTheme) {
        int themeUnlockCount = 0;
        boolean isNewThemeUnlock = false;
        for (int i = 0; i < strUnlockTheme.length(); i++) {
            if (strUnlockTheme.charAt(i) == '1' && !ThemeManager.getInstance().checkIsThemeUnlock(getFragmentActivity(), i)) {
                themeUnlockCount++;
                isNewThemeUnlock = true;
                ThemeManager.getInstance().saveUnlockTheme(getFragmentActivity(), i);
            }
        }
        // The icons are re-sorted after saving, so unlocked themes are ordered before any screen
        // redraws.
        DataManager.getInstance().sortIcons();
        final boolean isNewThemeUnlockF = isNewThemeUnlock;
        final int themeUnlockF = themeUnlockCount;
        getFragmentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isNewThemeUnlockF) {
                    PopupDialogUtil.getInstance().showInfoPopup(getFragmentActivity().getSupportFragmentManager(), themeUnlockF > 1 ? R.string.popup_new_themelist_unlock : R.string.popup_new_theme_unlock, new PopupDialog.PopupDialogListener() {
                        @Override
                        public void popupDialogOkPress(PopupDialog dialog) {
                            getFragmentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reloadLayoutWhenSyncUnlockTheme();//SyncComplete
                                    getDigiloomBandData(DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeBand);
                                }
                            });
                        }

                        @Override
                        public void popupDialogYesPress(PopupDialog dialog) {
                        }

                        @Override
                        public void popupDialogNoPress(PopupDialog dialog) {
                        }

                        @Override
                        public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                        }
                    });
                }
                // The full saved unlock set, not just the new themes, is sent back to the device.
                // Band data is requested here only when nothing new was unlocked; otherwise the
                // request waits for the popup's OK.
                if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
                    HashMap<String, String> unlockThemeHashMap = ThemeManager.getInstance().getUnlockThemeHashMap(getFragmentActivity());
                    List<Integer> list = new ArrayList<Integer>();
                    for (String key : unlockThemeHashMap.keySet()) {
                        list.add(Integer.parseInt(key));
                    }
                    DigiloomPlayer.getInstance().getPlayerDigiloom().digiloomSetThemeUnlock(list, true);

                    if (!isNewThemeUnlockF) {
                        getDigiloomBandData(DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeBand);
                    }
                }

            }
        });
    }

    @Override
    public void didReceiveCurrentStopPosition(int iStopPos) {
        // Stored for genFileFromDigiloom, which passes it to the pattern screen.
        bandStopPosition = iStopPos;
    }

    @Override
    public void digiloomDidReceiveTestModeResponse(DigiloomRobot digiloomRobot, String strMessage) {
    }

    @Override
    public void digiloomDidReceiveFirmwareVersion(DigiloomRobot digiloomRobot, int iMajor, int iMinor) {
    }

    @Override
    public void digiloomDidReceiveBandData(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        if (bandDataByteArr != null && bandDataByteArr.length != 0) {
            if (bandDataByteArr != null) {
                // Example: with a 300 byte buffer holding 290 bytes, a 20 byte packet copies only
                // 10 and completes the buffer; once the buffer is full, further packets return
                // here without change.
                int copyLength = Math.min(value.length, bandDataByteArr.length - bandDataLength);
                if (copyLength <= 0) {
                    return;
                }
                System.arraycopy(value, 0, bandDataByteArr, bandDataLength, copyLength);
                bandDataLength = bandDataLength + copyLength;

                if (bandDataByteArr.length == bandDataLength && bandDataLength > 0) {
                    // A complete JSON payload is written to a file and opened on the UI thread.
                    if (bandDataType == DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeJson) {
                        getFragmentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                genFileFromDigiloom(bandDataByteArr);
                            }
                        });
                    } else if (bandDataType == DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeBand) {
                        // A complete band payload asks the user whether to sync. Yes shows the
                        // loading dialog and, after 200 ms on the handler's thread, asks for the
                        // stop position, waits 200 ms more, then asks for the JSON data and hides
                        // the dialog.
                        PopupDialogUtil.getInstance().showYesnoPopup(getFragmentManager(), R.string.popup_sync_data_content, new PopupDialog.PopupDialogListener() {
                            @Override
                            public void popupDialogOkPress(PopupDialog dialog) {
                            }

                            @Override
                            public void popupDialogYesPress(PopupDialog dialog) {

                                LoadingDialog.getInstance(getFragmentActivity()).show();
                                Handler hander = new Handler();
                                Runnable rb = new Runnable() {

                                    @Override
                                    public void run() {
                                        if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
                                            DigiloomPlayer.getInstance().getPlayerDigiloom().getCurrentBandStopPosition();
                                        }
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        getDigiloomBandData(DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeJson);
                                        LoadingDialog.getInstance(getFragmentActivity()).hide();
                                    }

                                };
                                hander.postDelayed(rb, 200);
                            }

                            @Override
                            public void popupDialogNoPress(PopupDialog dialog) {
                            }

                            @Override
                            public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                            }
                        });
                    }

                    Log.d("-------get band data ", "FINISH --- ");
                }
            }
        } else {
            // The first packet carries the total length in its first two bytes and the data type at index 6
            if (value.length < 7) {
                return;
            }
            // Big-endian 16-bit length: bytes 0x01 and 0x2C give 300. The buffer is never smaller
            // than 12, so a length of 5 still gets a 12 byte buffer.
            int length = (((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
            int bufferLength = length;
            if (bufferLength < 12) {
                bufferLength = 12;
            }
            bandDataByteArr = new byte[bufferLength];
            bandDataType = DigiloomRobotConstant.kDigiloomBandDataType.getParamWithValue(value[6]);
            // The payload starts after the 7 header bytes; a 20 byte first packet with length 300
            // copies 13 bytes, and one longer than the buffer copies only as much as fits.
            int firstCopyLength = Math.min(value.length - 7, bufferLength);
            System.arraycopy(value, 7, bandDataByteArr, 0, firstCopyLength);
            bandDataLength = bandDataLength + firstCopyLength;

            // A JSON answer of length 0 means the device has nothing to sync, and only an error
            // popup is shown. A length from 1 to 11 takes the same sync question as a complete
            // band payload, without waiting for more packets.
            if (bandDataType == DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeJson && length == 0) {
                PopupDialogUtil.getInstance().showInfoPopup(getFragmentManager(), R.string.popup_sync_data_error_content, new PopupDialog.PopupDialogListener() {
                    @Override
                    public void popupDialogOkPress(PopupDialog dialog) {
                    }

                    @Override
                    public void popupDialogYesPress(PopupDialog dialog) {
                    }

                    @Override
                    public void popupDialogNoPress(PopupDialog dialog) {
                    }

                    @Override
                    public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                    }
                });
            } else if (length > 0 && length < 12) {
                PopupDialogUtil.getInstance().showYesnoPopup(getFragmentManager(), R.string.popup_sync_data_content, new PopupDialog.PopupDialogListener() {
                    @Override
                    public void popupDialogOkPress(PopupDialog dialog) {
                    }

                    @Override
                    public void popupDialogYesPress(PopupDialog dialog) {
                        LoadingDialog.getInstance(getFragmentActivity()).show();
                        Handler hander = new Handler();
                        Runnable rb = new Runnable() {

                            @Override
                            public void run() {
                                if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
                                    DigiloomPlayer.getInstance().getPlayerDigiloom().getCurrentBandStopPosition();
                                }
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                getDigiloomBandData(DigiloomRobotConstant.kDigiloomBandDataType.kDigiloomBandDataTypeJson);
                                LoadingDialog.getInstance(getFragmentActivity()).hide();
                            }

                        };
                        hander.postDelayed(rb, 200);
                    }

                    @Override
                    public void popupDialogNoPress(PopupDialog dialog) {
                    }

                    @Override
                    public void popupDialogWhatIsThisPress(PopupDialog dialog) {
                    }
                });
            }
        }
    }

    @Override
    public void digiloomDidReceiveBandDataCompleted(DigiloomRobot digiloomRobot) {
    }

    @Override
    public void digiloomDidReceiveBandDataFailed(DigiloomRobot digiloomRobot, DigiloomRobotConstant.kDigiloomSendBandDataStatus iStatus) {
    }


    /**
     * Scan callback
     */
    private final BroadcastReceiver mDigiloomFinderBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isScanDevice) {
                final String action = intent.getAction();
                if ("com.cyvetro.bluetoothrobotcontrollib.DIGILOOMRobotFinder_DIGILOOMFound".equals(action)) {
                    BluetoothDevice digiloomFoundBlDevice = (BluetoothDevice) intent.getExtras().get("BluetoothDevice");
                    Log.d("BLE", "DigiloomScanFragment broadcast receiver found DIGILOOM: " + digiloomFoundBlDevice.getName());

                    updateDigiloomList();
                } else if ("com.cyvetro.bluetoothrobotcontrollib.DIGILOOMRobotFinder_DIGILOOMListCleared".equals(action)) {
                    updateDigiloomList();
                }
            }
        }
    };

    /**
     * Applies a state only when it differs from the current one. CONNECTION_IDLE falls into the
     * default branch shared with scanning, which only logs; CONNECTION_CONNECTING does nothing
     * more; CONNECTION_CONNECTED runs digiloomConnected on the UI thread.
     */
    public void setConnectionState(int state) {
        if (connectionState != state) {
            connectionState = state;
            switch (connectionState) {
                case CONNECTION_SCANNING:
                default:
                    getFragmentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("DIGILOOM", "Scanning");
                        }
                    });
                    break;
                case CONNECTION_SCAN_HOLD:
                    getFragmentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("DIGILOOM", "Connecting");
                        }
                    });
                    connectTimestamp = System.currentTimeMillis();
                    break;
                case CONNECTION_CONNECTING:
                    break;
                case CONNECTION_CONNECTED: {
                    Log.d("state", "CONNECTION_CONNECTED");
                    getFragmentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            digiloomConnected();
                        }
                    });

                    break;
                }
            }
        }
    }

    /**
     * After a 500 ms pause it asks for the module software version and rebinds the callbacks to
     * this fragment. It then closes the connecting popup, cancels the 30 second deadline so the
     * timeout popup cannot appear, and turns the heart icon green.
     */
    public void digiloomConnected() {
        if (DigiloomPlayer.getInstance().getPlayerDigiloom() != null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            DigiloomPlayer.getInstance().getPlayerDigiloom().getBluetoothModuleSoftwareVersion();
            DigiloomPlayer.getInstance().getPlayerDigiloom().setCallbackInterface(this);
        }
        PopupDialogUtil.getInstance().dismissDialog();
        stopScanTimerTask();
        if (btnHeart != null) {
            btnHeart.setImageResource(R.drawable.heart_green);
        }
        if (topBarLayout != null) {
            topBarLayout.invalidate();
            topBarLayout.requestLayout();
        }
    }
}
