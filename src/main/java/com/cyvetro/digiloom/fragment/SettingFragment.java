/*
 * Builds the settings screen from the connected device, stored settings and purchase callbacks. On
 * view creation it reads the device from the DigiloomPlayer singleton to show the firmware version
 * and battery level and to decide whether firmware update is offered. It loads the stored
 * sound-effect and coach-mark flags into toggle buttons and wires a language list; choosing a
 * language stores the new locale and detaches and reattaches this fragment so its view is rebuilt.
 * The fragment registers itself as the IAPHelperTypeManager listener, so restore and purchase
 * results come back to it; restored products become unlocked theme ids, which are saved, sent to
 * the device and named in a popup. While the language list is open, disableOtherUIItems blocks the
 * other rows and buttons, and each path in this class that closes the list calls
 * enableOtherUIItems.
 */
package com.cyvetro.digiloom.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.digiloom.DigiloomApplication;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.FirmwareFileConfig;
import com.cyvetro.digiloom.utils.FragmentHelper;
import com.cyvetro.digiloom.utils.IAPHelper.IAPConstant;
import com.cyvetro.digiloom.utils.IAPHelper.IAPHelperListener;
import com.cyvetro.digiloom.utils.IAPHelper.IAPHelperTypeManager;
import com.cyvetro.digiloom.utils.IAPHelper.IAPProduct;
import com.cyvetro.digiloom.utils.LangUtils;
import com.cyvetro.digiloom.utils.LanguageListingController;
import com.cyvetro.digiloom.utils.LanguageListingListener;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.RateAppHelper;
import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.ThemeManager;
import com.cyvetro.digiloom.utils.VideoUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends DigiloomRobotBaseFragment implements IAPHelperListener {

    /**
     * Language list container; its visibility is the only open or closed state that
     * selectLanguageBtn and didPressHiddenBtn check.
     */
    ScrollView langListingScrollView;
    DimmableButton rateThisAppBtn;
    DimmableButton restoreBtn;
    Button hiddenBtn;
    DimmableButton updateFirmwareBtn;
    /**
     * Copy of the stored "SoundEffect" flag; each tap flips it and writes the new value back, so
     * it and the stored flag must stay in step.
     */
    boolean soundEffectEnable = false;
    DimmableButton soundEffectBtn;
    DimmableButton coachMarkBtn;
    /**
     * Copy of the stored "coachMark" flag, kept in step the same way as soundEffectEnable.
     */
    boolean coachMarkEnable = false;
    MagicTextView batteryLevelTxView;
    DimmableButton selectLanguageBtn;
    LanguageListingController languageController;
    /**
     * Set once a language is chosen on this screen; btnBackAction reads it to decide whether to
     * reattach FragmentHelper's current fragment.
     */
    boolean isChangedLanguage;
    TextView txtVersion;

    /**
     * Its height is set in onViewCreated from the screen height, the top bar and the height of one
     * row.
     */
    RelativeLayout btnListLayout;
    RelativeLayout layoutRow2;
    RelativeLayout layoutRow3;
    RelativeLayout layoutRow4;
    RelativeLayout layoutRow5;
    RelativeLayout layoutRow6;


    /**
     * Only sets the layout id; the orientation request runs only when an activity is already
     * available as the object is built.
     */
    public SettingFragment() {
        if(this.getFragmentActivity()!=null) {
            this.getFragmentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        super.setLayoutId(R.layout.fragment_setting);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtVersion = view.findViewById(R.id.version);

        // The app version is fixed text; the firmware part is added only when a device object
        // exists, because the BLE module version is read from that object.
        if(DigiloomPlayer.getInstance().getPlayerDigiloom()!=null) {
            txtVersion.setText(getString(R.string.setting_app_version) + ": 1.0.14 " + getString(R.string.setting_firmware_version) + ": " + DigiloomPlayer.getInstance().getPlayerDigiloom().bleModuleSoftwareVersion);
        } else {
            txtVersion.setText(getString(R.string.setting_app_version) + ": 1.0.14");
        }

        // Registers this fragment as the purchase listener; the restore button and the purchase
        // callbacks below rely on this having run.
        IAPHelperTypeManager.getInstance().init(getContext(), this);

        langListingScrollView = view.findViewById(R.id.setting_langListingScrollView);

        rateThisAppBtn = view.findViewById(R.id.setting_rateThisAppBtn);
        rateThisAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                RateAppHelper rateAppHelper = new RateAppHelper(SettingFragment.this.getContext());
                rateAppHelper.showRate();
            }
        });

        restoreBtn = view.findViewById(R.id.setting_restoreBtn);
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                IAPHelperTypeManager.getInstance().restorePurchasedItems();
            }
        });

        updateFirmwareBtn = view.findViewById(R.id.setting_updateFirmwareBtn);
        updateFirmwareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                checkDigiloomFirmwareUpdateAndUnlock();
            }
        });
        // Disabled by default; the checks below enable it only when the device is in DFU mode or
        // reports versions older than the bundled firmware. With no device object it stays
        // disabled.
        updateFirmwareBtn.setEnabled(false);

        if(DigiloomPlayer.getInstance().getPlayerDigiloom()!=null) {
            if(DigiloomPlayer.getInstance().getPlayerDigiloom().isDFUMode) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFirmwareBtn.setEnabled(true);
                    }
                });
            } else {
                // Index 0 holds the bootloader version and index 1 the application version; a zero
                // in either leaves the button disabled. Example: bootloader 3 and app 5 against
                // bundled 3 and 6 enables it, because 5 < 6.
                List<Integer> bleVer = DigiloomConfig.getInstance().getDigiloomBleVer(DigiloomPlayer.getInstance().getPlayerDigiloom());
                int bleBootloaderVerNum = bleVer.get(0);
                int bleAppVerNum = bleVer.get(1);
                if (bleBootloaderVerNum != 0 && bleAppVerNum != 0) {
                    if (bleBootloaderVerNum < FirmwareFileConfig.BleBootloaderVer || bleAppVerNum < FirmwareFileConfig.BleApplicationVer) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateFirmwareBtn.setEnabled(true);
                            }
                        });
                    }
                }
            }
        }

        selectLanguageBtn = view.findViewById(R.id.setting_selectLanguageBtn);
        selectLanguageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        // Opening resets the scroll to the top and locks the other controls;
                        // closing unlocks them. selectLanguageBtn itself is never locked, so the
                        // list can always be closed again.
                        if(langListingScrollView.getVisibility()==View.VISIBLE) {
                            langListingScrollView.setVisibility(View.GONE);
                            enableOtherUIItems();
                        } else {
                            langListingScrollView.scrollTo(0, 0);
                            langListingScrollView.setVisibility(View.VISIBLE);
                            disableOtherUIItems();
                        }
                    }
                });
            }
        });
        // Stores the saved locale again and applies it, so this screen's strings match the stored
        // language before the button label is set from it.
        String currentLoc = Settings.getLocale(getActivity());
        Settings.setLocale(getActivity(), currentLoc);
        LangUtils.ApplyLangChanged(getActivity());

        selectLanguageBtn.setText(LangUtils.getLanguageResIDWithName(currentLoc));

        // The stored flag is read only here; later taps flip the field and write it back.
        soundEffectEnable = Settings.getBoolean(getContext(), "SoundEffect");
        soundEffectBtn = view.findViewById(R.id.setting_soundEffectBtn);
        if(soundEffectEnable)
            soundEffectBtn.setBackgroundResource(R.drawable.toggle_03_on);
        else
            soundEffectBtn.setBackgroundResource(R.drawable.toggle_02_off);
        soundEffectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When enabling, sound is switched on before the click plays so the click
                        // is heard; when disabling, the click plays first while sound is still on.
                        soundEffectEnable = !soundEffectEnable;
                        if(soundEffectEnable) {
                            SimpleAudioPlayer.getInstance().setEnablePlaySound(true);
                            Settings.setBoolean(getContext(), "SoundEffect", true);
                            soundEffectBtn.setBackgroundResource(R.drawable.toggle_03_on);
                            SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        }else{
                            SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);

                            SimpleAudioPlayer.getInstance().setEnablePlaySound(false);
                            Settings.setBoolean(getContext(), "SoundEffect", false);
                            soundEffectBtn.setBackgroundResource(R.drawable.toggle_02_off);
                        }
                    }
                });
            }
        });

        coachMarkEnable = Settings.getBoolean(getContext(), "coachMark");
        coachMarkBtn = view.findViewById(R.id.setting_coachMarkBtn);
        if(coachMarkEnable)
            coachMarkBtn.setBackgroundResource(R.drawable.toggle_03_on);
        else
            coachMarkBtn.setBackgroundResource(R.drawable.toggle_02_off);
        coachMarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                        // Only stores the flag and swaps the toggle image; in this class the flag
                        // is read back only in onViewCreated.
                        coachMarkEnable = !coachMarkEnable;
                        if(coachMarkEnable) {
                            Settings.setBoolean(getContext(), "coachMark", true);
                            coachMarkBtn.setBackgroundResource(R.drawable.toggle_03_on);
                        }else{
                            Settings.setBoolean(getContext(), "coachMark", false);
                            coachMarkBtn.setBackgroundResource(R.drawable.toggle_02_off);
                        }
                    }
                });
            }
        });

        LinearLayout langListingView = view.findViewById(R.id.setting_selectLanguageView);
        final SettingFragment settingFragment = this;
        // On a language pick, the button label, the video locale, the stored locale and the
        // applied language are updated in turn, then the fragment is reattached to rebuild its
        // views.
        languageController = new LanguageListingController(this, langListingView, new LanguageListingListener() {
            @Override
            public void didSelectLanguageResID(int resID) {
                selectLanguageBtn.setText(resID);
                // changeLocale gets the old locale, read before setLocale, and the new name, so
                // this call must stay ahead of setLocale.
                VideoUtil.getInstance().changeLocale(SettingFragment.getFragmentActivity(), Settings.getLocale(SettingFragment.getFragmentActivity()), LangUtils.getLanguageNameWithResID(resID));
                Log.d("SettingFragment", "Select language : " + resID);
                Settings.setLocale(SettingFragment.getFragmentActivity(), LangUtils.getLanguageNameWithResID(resID));
                LangUtils.ApplyLangChanged(SettingFragment.getFragmentActivity());

                //-- Reset fragment
                SettingFragment.getFragmentActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .detach(settingFragment)
                        .attach(settingFragment)
                        .commit();

                // Closes the list and unlocks the other controls, the same end state as closing it
                // with selectLanguageBtn.
                SettingFragment.getFragmentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        langListingScrollView.setVisibility(View.GONE);
                        enableOtherUIItems();
                    }
                });
                // Read by btnBackAction so leaving settings also refreshes the current fragment in
                // the new language.
                isChangedLanguage = true;
            }
        });

        batteryLevelTxView = view.findViewById(R.id.setting_percentageValueTxtView);

        // Shown only when a device object exists; a level of 80 is shown as "80%".
        if(DigiloomPlayer.getInstance().getPlayerDigiloom()!=null) {
            String batteryLevelStr = DigiloomPlayer.getInstance().getPlayerDigiloom().getBatteryLevel() + "%";
            batteryLevelTxView.setText(batteryLevelStr);
        }

        layoutRow2 = view.findViewById(R.id.setting_row2);
        layoutRow3 = view.findViewById(R.id.setting_row3);
        layoutRow4 = view.findViewById(R.id.setting_row4);
        layoutRow5 = view.findViewById(R.id.setting_row5);
        layoutRow6 = view.findViewById(R.id.setting_row6);

        // Its handler only closes the language list if it is open; the button starts hidden.
        hiddenBtn = view.findViewById(R.id.setting_hide_lang_list_btn);
        hiddenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressHiddenBtn();
            }
        });
        hiddenBtn.setVisibility(View.GONE);

        RelativeLayout topBarLayout = view.findViewById(R.id.topbar);

        btnListLayout = view.findViewById(R.id.setting_btnListLayout);
        // The button list gets at least seven rows of height. Example: row 100, screen 1000, top
        // bar 150 give 1000 - 200 - 150 = 650 of space, less than 700, so the list is set to 700;
        // with screen 1200 it gets 850.
        int totalListHeight = layoutRow2.getLayoutParams().height * 7;
        int totalBtnListHeight = DigiloomApplication.SCREEN_HEIGHT - layoutRow2.getLayoutParams().height * 2 - topBarLayout.getLayoutParams().height;
        if(totalBtnListHeight<totalListHeight)
            btnListLayout.getLayoutParams().height = totalListHeight;
        else
            btnListLayout.getLayoutParams().height = DigiloomApplication.SCREEN_HEIGHT - layoutRow2.getLayoutParams().height * 2 - topBarLayout.getLayoutParams().height;

        // For the CHINA store type the rate row is removed and so is restore: on tablets the whole
        // row 3, on phones the restore button and setting_inv_row3. Each INVISIBLE then GONE pair
        // ends GONE.
        if(Settings.appStoreType == Settings.APP_STORE.CHINA ) {
            //-- Hidden rate here btn
            layoutRow5.setVisibility(View.INVISIBLE);
            layoutRow5.setVisibility(View.GONE);
            rateThisAppBtn.setVisibility(View.INVISIBLE);
            rateThisAppBtn.setVisibility(View.GONE);

            if(getResources().getBoolean(R.bool.is_tablet)) {
                layoutRow3.setVisibility(View.INVISIBLE);
                layoutRow3.setVisibility(View.GONE);
            } else {
                restoreBtn.setVisibility(View.INVISIBLE);
                restoreBtn.setVisibility(View.GONE);
                RelativeLayout layoutInvRow3 = view.findViewById(R.id.setting_inv_row3);
                layoutInvRow3.setVisibility(View.INVISIBLE);
                layoutInvRow3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs the base back handling first; only if a language was chosen here does it detach and
     * reattach FragmentHelper's current fragment so its views use the new locale.
     */
    @Override
    public void btnBackAction() {
        super.btnBackAction();
        if(isChangedLanguage && FragmentHelper.getCurrentFragment()!=null) {
            //-- Reset fragment

            getFragmentActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .detach(FragmentHelper.getCurrentFragment())
                    .attach(FragmentHelper.getCurrentFragment())
                    .commit();
        }
    }

    /**
     * Closes the language list and unlocks the other controls; when the list is already hidden it
     * does nothing.
     */
    public void didPressHiddenBtn() {
        if(langListingScrollView.getVisibility()==View.VISIBLE) {
            langListingScrollView.setVisibility(View.GONE);
            enableOtherUIItems();
        }
    }

    @Override
    public void iapHelperIapProductDetails(ArrayList<IAPProduct> products) {
        Log.d("SettingFragment", "Product details!!!");
        for (IAPProduct product : products) {
            Log.d("SettingFragment", "Product SKU : " + product.productSKU);
            Log.d("SettingFragment", "Product Price : " + product.price);
            Log.d("SettingFragment", "-----------------------------------");
        }
    }

    @Override
    public void purchaseComplete(int responseCode, String productSku) {
        Log.d("SettingFragment", "Purchased item!!!");
        Log.d("SettingFragment", "Purchased response code: " + responseCode + ", Product sku : " + productSku);

        int passContentID;
        // 0: purchase OK, 7: item already owned
        if(responseCode == 0 || responseCode == 7) {
            passContentID = R.string.iap_restore_themes;
        } else {
            passContentID = R.string.iap_error_iap_not_support;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PopupDialogUtil.getInstance().showCustomInfoPopup(getFragmentManager(), passContentID, R.string.popup_ok, new PopupDialog.PopupDialogListener() {
                    @Override
                    public void popupDialogYesPress(PopupDialog popupDialog) {

                    }

                    @Override
                    public void popupDialogNoPress(PopupDialog popupDialog) {

                    }

                    @Override
                    public void popupDialogWhatIsThisPress(PopupDialog popupDialog) {

                    }

                    @Override
                    public void popupDialogOkPress(PopupDialog popupDialog) {

                    }

                });
            }
        }, 200);
    }

    @Override
    public void iapHelperRestoredPurchasedItemList(ArrayList<IAPProduct> products) {

        //---Add purchased Theme to localstorage
        Log.d("SettingFragment", "Restore item!!!");
        String restoreContent = getResources().getString(R.string.iap_restore_themes);
        List<Integer> purchasedThemeIdList = new ArrayList<Integer>();
        String resString = "";
        for (int i=0; i<products.size(); i++) {
            IAPProduct product = products.get(i);
            Log.d("SettingFragment", "Restore Product SKU : " + product.productSKU);
            Log.d("SettingFragment", "-----------------------------------");
            if(product.productSKU!=null) {
                int themeID = IAPConstant.productIDToThemeID(product.productSKU);
                resString += getFragmentActivity().getResources().getString(ThemeManager.getInstance().getThemeTitleFromThemeId(themeID));
                if(i<products.size()-1) {
                    resString += ", ";
                }
                purchasedThemeIdList.add(themeID);
            }
        }

        // With an empty list nothing is unlocked and no popup is shown. Otherwise every "xxx" in
        // the restore text is replaced by the titles, the themes are unlocked, then the popup is
        // shown.
        if(products.size()>0) {
            final String content = restoreContent.replace("xxx", resString);
            unlockTheme(purchasedThemeIdList);
            PopupDialogUtil.getInstance().showCustomInfoPopup(getFragmentManager(), content, R.string.popup_ok, new PopupDialog.PopupDialogListener() {
                @Override
                public void popupDialogYesPress(PopupDialog popupDialog) {

                }

                @Override
                public void popupDialogNoPress(PopupDialog popupDialog) {

                }

                @Override
                public void popupDialogWhatIsThisPress(PopupDialog popupDialog) {

                }

                @Override
                public void popupDialogOkPress(PopupDialog popupDialog) {

                }

            });
        }
    }

    /**
     * Disables the rows and makes the buttons non-clickable while the language list covers them;
     * enableOtherUIItems undoes exactly these calls. selectLanguageBtn is left out so the list can
     * be closed.
     */
    public void disableOtherUIItems() {
        layoutRow2.setEnabled(false);
        layoutRow3.setEnabled(false);
        layoutRow4.setEnabled(false);
        layoutRow5.setEnabled(false);
        layoutRow6.setEnabled(false);

        restoreBtn.setClickable(false);
        soundEffectBtn.setClickable(false);
        coachMarkBtn.setClickable(false);
        rateThisAppBtn.setClickable(false);
        updateFirmwareBtn.setClickable(false);
    }

    public void enableOtherUIItems() {
        layoutRow2.setEnabled(true);
        layoutRow3.setEnabled(true);
        layoutRow4.setEnabled(true);
        layoutRow5.setEnabled(true);
        layoutRow6.setEnabled(true);

        restoreBtn.setClickable(true);
        soundEffectBtn.setClickable(true);
        coachMarkBtn.setClickable(true);
        rateThisAppBtn.setClickable(true);
        updateFirmwareBtn.setClickable(true);
    }

    //----------- PRIVATE METHOD--------------
    private void unlockTheme(List<Integer> themeIdList) {
        // The unlock is saved locally first, so it is kept even with no device; the device is told
        // only when a device object exists.
        ThemeManager.getInstance().saveUnlockTheme(getFragmentActivity().getApplicationContext(), themeIdList);
        if(DigiloomPlayer.getInstance().getPlayerDigiloom()!=null) {
            DigiloomPlayer.getInstance().getPlayerDigiloom().digiloomSetThemeUnlock(themeIdList, true);
        }
    }
}
