/*
 * A RecyclerView adapter that shows one tall page per theme, each holding a nested list driven by
 * its own ThemeListAdapter and a lock overlay while the theme is locked. A theme unlocks in one of
 * two ways. The buy button starts an in-app purchase whose result comes back through
 * purchaseComplete. The code button opens a text dialog whose input enterCode compares with the
 * theme's code. Both paths store the page's holder and inner adapter in shared fields before
 * unlockTheme runs, so that page's overlay hides and the confirmation popup's OK can refresh both
 * lists. The constructor registers this adapter as the IAP listener.
 */
package com.cyvetro.digiloom.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetro.digiloom.DigiloomApplication;
import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.data.Themes;
import com.cyvetro.digiloom.dialog.EditTextPopupDialog;
import com.cyvetro.digiloom.dialog.PopupDialog;
import com.cyvetro.digiloom.fragment.DigiloomRobotBaseFragment;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DigiloomGameStatistics;
import com.cyvetro.digiloom.utils.DigiloomPlayer;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.IAPHelper.IAPConstant;
import com.cyvetro.digiloom.utils.IAPHelper.IAPHelperListener;
import com.cyvetro.digiloom.utils.IAPHelper.IAPHelperTypeManager;
import com.cyvetro.digiloom.utils.IAPHelper.IAPProduct;
import com.cyvetro.digiloom.utils.PopupDialogUtil;
import com.cyvetro.digiloom.utils.Settings;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;
import com.cyvetro.digiloom.utils.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AllThemePageListAdapter extends RecyclerView.Adapter  implements View.OnClickListener, IAPHelperListener{
	private Context mContext;
	private DigiloomRobotBaseFragment fragment;
	/**
	 * Pattern total over non-null themes; the page count comes from theme.length, not from this.
	 */
	int totalThemeList = 0;
	private static int ITEM_NORMAL = 1;
	private static int ITEM_DIVIDER = 2;
	private static int ITEM_TOP = 0;
	/**
	 * Page height is four thirds of the screen height in integer math, e.g. 1800 + 1800*3/9 = 1800
	 * + 600 = 2400.
	 */
	int listHeight;
	private Themes[] theme;
	ArrayList<ThemeListAdapter> themeListAdapterList = new ArrayList<ThemeListAdapter>();
	EditTextPopupDialog editTextPopupDialog;
	/**
	 * The page adapter and holder of the latest buy tap or matched code, shared by the click
	 * handlers, enterCode, unlockTheme and purchaseComplete.
	 */
	ThemeListAdapter pressedThemeAdapter;
	ThemeListPageItemVH pressedHolder;
	/**
	 * Theme id of the latest buy tap, used to unlock when the purchase result carries no SKU.
	 */
	int purchaseThemeId;
	public AllThemePageListAdapter(Context context , Themes[] theme, DigiloomRobotBaseFragment fragment) {
		this.mContext = context;
		this.theme = theme;
		this.fragment = fragment;
		for (int i = 0; i < theme.length; i++) {
			if(theme[i]!= null) {
				totalThemeList = totalThemeList + theme[i].getPatternFileNameList().size();
			}
		}
		listHeight = DigiloomApplication.SCREEN_HEIGHT + DigiloomApplication.SCREEN_HEIGHT*3/9;
		// Registers this adapter so the IAP helper reports results to purchaseComplete here.
		IAPHelperTypeManager.getInstance().init(context, this);
	}
	@Override
	public void onClick(View v) {
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = null;
		view = inflater.inflate(R.layout.theme_listview_page_item, parent, false);
		// Overrides the inflated height so each page is taller than the screen.
		view.getLayoutParams().height = listHeight;
		RecyclerView.ViewHolder viewHolder = new ThemeListPageItemVH(view);
		return viewHolder;
	}


	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		boolean isNormalHolder = holder instanceof ThemeListPageItemVH;

		if (isNormalHolder)
		{
			final ThemeListPageItemVH mHolder = (ThemeListPageItemVH) holder;
			// Each bind makes a new layout manager and ThemeListAdapter, so a reused page shows
			// the patterns of theme[position].
			RecyclerView.LayoutManager manager = new LinearLayoutManager(mContext);
			mHolder.themeListRecyclerView.setLayoutManager(manager);
			manager.setAutoMeasureEnabled(true);
			final ThemeListAdapter adapter = new ThemeListAdapter(mContext , theme[position]);
			mHolder.themeListRecyclerView.setAdapter(adapter);
			boolean isThemeUnlock = ThemeManager.getInstance().checkIsThemeUnlock(mContext, theme[position].getThemeID());
			// The overlay shows while the theme is locked; INVISIBLE rather than GONE keeps its
			// space in the layout.
			mHolder.lockThemePopupLayout.setVisibility(isThemeUnlock ? View.INVISIBLE : View.VISIBLE );

			mHolder.buyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
					// These are stored before the purchase starts because purchaseComplete reads
					// them later to hide this page's overlay and refresh its list.
					pressedHolder = mHolder;
					pressedThemeAdapter = adapter;
					purchaseThemeId = theme[position].getThemeID();
					IAPHelperTypeManager.getInstance().purchaseItem(purchaseThemeId);
				}
			});
			// On the CHINA store the buy button is hidden and the lock text changes, leaving code
			// entry as the only unlock path.
			if (Settings.appStoreType == Settings.APP_STORE.CHINA) {
				mHolder.buyBtn.setVisibility(View.GONE);
				mHolder.lockPopupContent.setText(mContext.getResources().getString(R.string.lock_theme_popup_content_china));
			}
			mHolder.enterCodeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
					// The yes button reads the text back from the dialog, while the keyboard done
					// action gets the text as an argument and also dismisses the dialog.
					editTextPopupDialog = PopupDialogUtil.getInstance().showEditTextDialog(fragment.getFragmentManager(), new EditTextPopupDialog.PopupDialogListener() {
						@Override
						public void popupDialogYesPress() {
							String unlockCode = editTextPopupDialog.getEditTextContent();
							enterCode(unlockCode , position,(ThemeListPageItemVH) holder,adapter);
						}

						@Override
						public void popupDialogEditTextDoneAction(String editTextString) {
							enterCode(editTextString , position,(ThemeListPageItemVH) holder,adapter);
							editTextPopupDialog.dismiss();
						}

						@Override
						public void popupDialogNoPress() {

						}
					});
				}
			});

		}
	}

	private void enterCode(String unlockCode , final int position , final ThemeListPageItemVH holder ,final ThemeListAdapter adapter){
		// A null code counts as a mismatch; the theme's own code must be non-null, and the match
		// is an exact String equals.
		boolean isCodeMatch = unlockCode != null && theme[position].getThemeCode().equals(unlockCode);
		if(isCodeMatch){
			// The unlock and its popup run on the activity's UI thread because they change views
			// and show dialogs.
			DigiloomRobotBaseFragment.getFragmentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Set before unlockTheme, which hides the overlay of pressedHolder.
					pressedHolder = holder;
					pressedThemeAdapter =adapter;
					SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CONGRA);
					unlockTheme(theme[position].getThemeID());
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("theme name", ThemeManager.getInstance().themeTypePrefix(theme[position].getThemeID()));
					DigiloomGameStatistics.getInstance().logGameStat("Unlock Theme By Code", parameters);
					PopupDialogUtil.getInstance().showInfoPopup(fragment.getFragmentManager(), R.string.theme_unlocked_content, new PopupDialog.PopupDialogListener() {
						@Override
						public void popupDialogYesPress(PopupDialog popupDialog) {

						}

						@Override
						public void popupDialogNoPress(PopupDialog popupDialog) {

						}

						@Override
						public void popupDialogOkPress(PopupDialog popupDialog) {
							// Both the page's inner list and the outer pages refresh only after
							// the user taps OK.
							adapter.notifyDataSetChanged();
							notifyDataSetChanged();
						}

						@Override
						public void popupDialogWhatIsThisPress(PopupDialog popupDialog) {

						}
					});
				}
			});
		}
		// A mismatch plays the error sound and shows a popup whose buttons do nothing.
		if(!isCodeMatch){
			SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_ERROR);
			PopupDialogUtil.getInstance().showInfoPopup(fragment.getFragmentManager(), R.string.unlock_code_incorrent_content, new PopupDialog.PopupDialogListener() {
				@Override
				public void popupDialogYesPress(PopupDialog popupDialog) {

				}

				@Override
				public void popupDialogNoPress(PopupDialog popupDialog) {

				}

				@Override
				public void popupDialogOkPress(PopupDialog popupDialog) {
					
				}

				@Override
				public void popupDialogWhatIsThisPress(PopupDialog popupDialog) {

				}
			});
		}
	}

	/**
	 * Saves the unlock, hides the overlay of the last pressed page if one is stored, and passes
	 * the unlock to the player object when one exists.
	 */
	private void unlockTheme(int themeID){
		ThemeManager.getInstance().saveUnlockTheme(mContext, themeID);
		if(pressedHolder != null){
			pressedHolder.lockThemePopupLayout.setVisibility(View.INVISIBLE);
		}
		if(DigiloomPlayer.getInstance().getPlayerDigiloom() != null){
			DigiloomPlayer.getInstance().getPlayerDigiloom().digiloomSetThemeUnlock(themeID, true);
		}
	}

	@Override
	public int getItemCount() {
		// One page per theme array element, null elements included.
		return theme.length;

	}

	@Override
	public int getItemViewType(int position) {
		return ITEM_NORMAL;
	}

	/**
	 * Holds the views of one theme page, found once when the page view is created.
	 */
	class ThemeListPageItemVH extends RecyclerView.ViewHolder {
		RecyclerView themeListRecyclerView;
		RelativeLayout lockThemePopupLayout;
		DimmableButton buyBtn;
		DimmableButton enterCodeBtn;
		TextView lockPopupContent;
		public ThemeListPageItemVH (View view) {
			super(view);
			this.themeListRecyclerView = (RecyclerView) view.findViewById(R.id.theme_page_list);
			lockThemePopupLayout = (RelativeLayout) view.findViewById(R.id.theme_lock_popup);
			buyBtn = (DimmableButton) view.findViewById(R.id.btn_theme_buy);
			enterCodeBtn = (DimmableButton) view.findViewById(R.id.btn_theme_enter_code);
			lockPopupContent = (TextView) view.findViewById(R.id.popup_content);
		}
	}

	@Override
	public void purchaseComplete(final int responseCode, final String itemSku) {
		Log.d("SettingFragment","Purchased item!!!");
		Log.d("SettingFragment","Purchased response code: "+responseCode + ", Product sku : "+itemSku);
		// Work is posted to the UI thread because it changes views and shows a dialog.
		fragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String passContent = fragment.getResources().getString(R.string.iap_error_iap_not_support);
				boolean correct = false;
				boolean purchased = false;
				// Code 0 unlocks and logs a stat with the success message. Code 7 unlocks without
				// the stat and shows the restore message. Any other code leaves the theme locked
				// and shows the not-supported message.
				switch (responseCode) {
					case 0://success
						purchased = true;
						correct = true;
						passContent = fragment.getResources().getString(R.string.theme_unlocked_content);
						SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CONGRA);
						break;
					case 7://item already owned
						purchased = false;
						correct = true;
						// The SKU maps to a theme id; with no SKU the id stored on the last buy
						// tap is used.
						int alreadThemeId = itemSku == null ? purchaseThemeId : IAPConstant.productIDToThemeID(itemSku);
						// The "xxx" placeholder in the restore text is replaced by the theme's
						// title string.
						passContent = fragment.getResources().getString(R.string.iap_restore_themes).replace("xxx", fragment.getResources().getString(ThemeManager.getInstance().getThemeTitleFromThemeId(alreadThemeId)));
						SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CONGRA);
						break;
					default:
						purchased = false;
						correct = false;
						break;
				}
				if(correct == true) {
					int unlockThemeId = itemSku == null ? purchaseThemeId : IAPConstant.productIDToThemeID(itemSku);
					unlockTheme(unlockThemeId);
					if(purchased == true) {
						HashMap<String, String> parameters = new HashMap<String, String>();
						parameters.put("theme name", ThemeManager.getInstance().themeTypePrefix(unlockThemeId));
						DigiloomGameStatistics.getInstance().logGameStat("Unlock Theme By IAP", parameters);
					}
				}
				final String passContent2 = passContent;
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						PopupDialogUtil.getInstance().showCustomInfoPopup(fragment.getFragmentManager(), passContent2, R.string.popup_ok, new PopupDialog.PopupDialogListener() {
							@Override
							public void popupDialogYesPress(PopupDialog popupDialog) {

							}

							@Override
							public void popupDialogNoPress(PopupDialog popupDialog) {

							}

							@Override
							public void popupDialogOkPress(PopupDialog popupDialog) {
								DigiloomRobotBaseFragment.getFragmentActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d("SettingFragment", "response code----" + responseCode);
										// Lists refresh only for the two unlocking codes, and only
										// when a page adapter was stored by a tap or code entry.
										if(responseCode == 0 || responseCode == 7) {
											if (pressedThemeAdapter != null) {
												Log.d("SettingFragment", "data change" + responseCode);
												pressedThemeAdapter.notifyDataSetChanged();
												notifyDataSetChanged();
											}
										}
									}
								});
							}

							@Override
							public void popupDialogWhatIsThisPress(PopupDialog popupDialog) {

							}
						});
					}
				}, 200);
			}
		});

	}


	@Override
	public void iapHelperIapProductDetails(ArrayList<IAPProduct> iapProducts) {

	}

	@Override
	public void iapHelperRestoredPurchasedItemList(ArrayList<IAPProduct> productList) {

	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// Detaching clears the nested adapters of the pages that still have holders at positions 0
		// to theme.length - 1.
		for(int i = 0 ; i <  theme.length; i++){
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
			if(holder != null){
				ThemeListPageItemVH viewHolder = (ThemeListPageItemVH) holder;
				viewHolder.themeListRecyclerView.setAdapter(null);
			}
		}
	}
}
