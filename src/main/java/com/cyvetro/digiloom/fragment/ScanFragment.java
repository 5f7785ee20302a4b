/*
 * Runs the first screen that finds and connects a Bluetooth loom robot before moving on to
 * HomeFragment. The constructor requests landscape and gives the base class its layout.
 * onCreateView loads app data, wires the skip button, hands the Bluetooth adapter to
 * DigiloomRobotFinder, and checks runtime permissions one second later. On each resume before
 * scanning has begun, a greeting popup leads through a how-to-connect popup. Its OK button reveals
 * the pulsing heart, starts the scan and starts the timer. Skipping, cancelling a reconnect or
 * declining the greeting jumps to the home screen and shows a reconnect hint. A successful
 * connection goes through goToMainMenu, which swaps fragments after a delay measured from
 * connectTimestamp.
 */
package com.cyvetro.digiloom.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobot;
import com.cyvetro.bluetoothrobotcontrollib.digiloom.DigiloomRobotFinder;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.data.DataManager;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.model.VideoTutorial;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.VideoUtil;

import java.util.ArrayList;

public class ScanFragment extends DigiloomRobotBaseFragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    LinearLayout connectLayout;
    ImageView heartView;
    private Handler handler;

    private long connectTimestamp;

    private int connectionState = 0;
    /**
     * State codes in order from idle to connected. They are passed to setConnectionState.
     */
    final private int CONNECTION_IDLE = 0;
    final private int CONNECTION_SCANNING = 1;
    final private int CONNECTION_SCAN_HOLD = 2;
    final private int CONNECTION_CONNECTING = 3;
    final private int CONNECTION_CONNECTED = 4;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * All three request codes equal 1. onRequestPermissionsResult matches only
     * REQUEST_CODE_LOCATION_PERMISSIONS.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private DimmableButton btnSkip;
    public boolean isInit;

    private final int REQUEST_CODE_LOCATION_PERMISSIONS = 1;

    /**
     * The constructor runs before the fragment is attached, so it reaches the activity only
     * through the static BaseViewFragment reference and skips the orientation change when that is
     * null.
     */
    public ScanFragment() {
        if (BaseViewFragment.getFragmentActivity() != null) {
            BaseViewFragment.getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        super.setLayoutId(R.layout.fragment_scan);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, the fragment returns no view and skips all setup, including isInit.
        // onResume then never shows the greeting.
        if (container == null) {
            return null;
        }

        handler = new Handler();
        // App data is loaded before the base class inflates the layout.
        DataManager.getInstance().Load(getFragmentActivity());
        View view = super.onCreateView(inflater, container, savedInstanceState);
        btnSkip = (DimmableButton) view.findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(this);
        // The skip button stays hidden until the user presses OK on the how-to-connect popup.
        btnSkip.setVisibility(View.INVISIBLE);

        connectLayout = (LinearLayout) view.findViewById(R.id.connect_content);

        // While isScanDevice is false, onResume keeps showing the greeting.
        isScanDevice = false;
        heartView = (ImageView)view.findViewById(R.id.connect_heart);

        initBluetooth();
        isInit = true;
        // The permission check waits 1000 ms. It is skipped if the static activity reference is
        // gone by then, and otherwise runs on the UI thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BaseViewFragment.getFragmentActivity() != null) {
                    BaseViewFragment.getFragmentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkAppPermission();
                        }
                    });
                }
            }
        }, 1000);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_skip) {
            SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
            // Skipping stops the timer and drops any connection before leaving for the home
            // screen.
            stopTimerAndDisconnect();
            showPressRedHeartHints();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The greeting reappears on every resume until OK on the how-to-connect popup sets
        // isScanDevice.
        if (isInit == true) {
            if (isScanDevice == false) {
                displayGreetingPopup();
            }

        }
    }

    /**
     * No goes to the home screen with the reconnect hint. Yes opens the how-to-connect popup. What
     * is this plays an intro video and reopens this greeting when the video closes. OK does
     * nothing.
     */
    public void displayGreetingPopup() {
        PopupDialogUtil.getInstance().showYesNoPopupWithHelp(this.getFragmentManager(), R.string.popup_welcome_content, R.string.popup_what_is_this, new PopupDialog.PopupDialogListener() {
                    @Override
                    public void popupDialogOkPress(PopupDialog p) {

                    }

                    @Override
                    public void popupDialogNoPress(PopupDialog p) {
                        showPressRedHeartHints();
                    }

                    @Override
            public void popupDialogYesPress(PopupDialog p) {
                        PopupDialogUtil.getInstance().showInfoPopup(ScanFragment.this.getFragmentManager(), R.string.popup_how_to_connect_content, new PopupDialog.PopupDialogListener() {
                            @Override
            public void popupDialogYesPress(PopupDialog p) {

            }

                            @Override
            public void popupDialogNoPress(PopupDialog p) {

            }

                            @Override
            public void popupDialogOkPress(PopupDialog p) {
                                // Reveals the connect UI and pulses the heart between alpha 0.2
                                // and 1.0 over 1 s, reversing forever. It marks scanning as
                                // started so later resumes skip the greeting, then starts the scan
                                // and the timer.
                                btnSkip.setVisibility(View.VISIBLE);
                                connectLayout.setVisibility(View.VISIBLE);
                                AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
                                anim.setDuration(1000);
                                anim.setRepeatCount(AlphaAnimation.INFINITE);
                                anim.setRepeatMode(AlphaAnimation.REVERSE);
                                heartView.setAnimation(anim);
                                isScanDevice = true;
                                rescanDevices();
                                startTimer();
                            }

                            @Override
            public void popupDialogWhatIsThisPress(PopupDialog p) {

                            }
                        }, true);
                    }

                    @Override
        public void popupDialogWhatIsThisPress(PopupDialog p) {
                        ArrayList<VideoTutorial> dataArr = VideoUtil.getInstance().getVideoDataArrWithType(VideoTutorial.VIDEO_TYPE_WHAT_IS_DIGILOOM);
                        // With no matching video, the press does nothing and the greeting is not
                        // reopened.
                        if (dataArr != null && dataArr.size() > 0) {
                            VideoUtil.playYoutubeVideo(p, dataArr.get(0), new WebViewFragment.WebViewFragmentListener() {
                                @Override
                public void webViewFragmentDidClose() {
                                    ScanFragment.this.displayGreetingPopup();
                                }
                            });
                        }
                    }
                }
        );
    }

    public void showPressRedHeartHints() {

        // The fragment swap is delayed, so the hint below appears on this screen's fragment
        // manager first. All four of its callbacks are empty, so any button only closes it.
        goToMainMenu();

        PopupDialogUtil.getInstance().showInfoPopup(this.getFragmentManager(), R.string.popup_reconnect, new PopupDialog.PopupDialogListener() {
                    @Override
                    public void popupDialogOkPress(PopupDialog p) {
                    }

                    @Override
        public void popupDialogNoPress(PopupDialog p) {

                    }

                    @Override
        public void popupDialogYesPress(PopupDialog p) {
                    }

                    @Override
        public void popupDialogWhatIsThisPress(PopupDialog p) {
                    }
                }
        );
    }

    /**
     * After the base class cancels, the screen leaves the same way as a skip.
     */
    @Override
    public void cancelReconnect() {
        super.cancelReconnect();
        showPressRedHeartHints();
    }

    @Override
    public void retryConnect() {
        checkAppPermission();
    }

    private void initBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getFragmentActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The finder singleton receives the adapter and the activity context before any scan
        // starts.
        DigiloomRobotFinder.getInstance().setBluetoothAdapter(mBluetoothAdapter);
        DigiloomRobotFinder.getInstance().setApplicationContext(getFragmentActivity());

    }


    @Override
    public void digiloomConnected() {
        // The base class handles the connection first, then the screen moves to the home menu.
        super.digiloomConnected();
        goToMainMenu();
    }

    private void goToMainMenu() {
        // The delay makes the swap happen no sooner than 1200 ms after connectTimestamp. For
        // example, a timestamp 500 ms ago gives 700 ms; anything older than 1200 ms clamps to 0.
        long executeTime = 1200 - (System.currentTimeMillis() - connectTimestamp);
        if (executeTime < 0) {
            executeTime = 0;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BaseViewFragment.getFragmentActivity() != null) {
                    Log.d("DIGILOOM", "Connected");
                }
            }
        }, executeTime);

        // The swap runs 1000 ms after the computed delay, for example at 1700 ms when executeTime
        // is 700. It empties the content container before placing a new HomeFragment in it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BaseViewFragment.getFragmentActivity() != null) {
                    BaseViewFragment.getFragmentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentHelper.removeFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), R.id.view_id_content);
                            FragmentHelper.switchFragment(BaseViewFragment.getFragmentActivity().getSupportFragmentManager(), new HomeFragment(), R.id.view_id_content, false);
                        }
                    });
                }
            }
        }, executeTime + 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, executeTime + 500);
    }


    @Override
    public void digiloomDeviceDisconnected(DigiloomRobot robot) {
        // A disconnect clears the player's robot and returns to scanning rather than leaving the
        // screen.
        DigiloomPlayer.getInstance().setPlayerDigiloom(null);
        setConnectionState(CONNECTION_SCANNING);
    }


    //*********************** Request Permission

    public void checkAppPermission() {
        // All three permissions are requested together if any one is missing.
        if (ContextCompat.checkSelfPermission(getFragmentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getFragmentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getFragmentActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, REQUEST_CODE_LOCATION_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only the first result is checked. When that one is refused, all three are checked again
        // directly, so the dialog appears only if at least one is still missing.
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSIONS) {
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(getFragmentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getFragmentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getFragmentActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

                        ) {
                    // Permissions still denied: offer to open the app's settings page
                    try {
                        // The positive button opens this app's details page in system settings,
                        // and the negative button just dismisses the dialog. Any exception while
                        // building or showing the dialog is swallowed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
                        builder.setMessage(R.string.ble_permission)
                                .setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The package URI built from the activity's package name
                                        // points the settings intent at this app.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getFragmentActivity().getPackageName(), null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create();
                        builder.show();
                    } catch (Exception e) {
                    }

                }
            }
        }
    }

}
