/*
 * Keeps at most one PopupDialog in a shared field of a lazily created singleton and shows it with
 * a fragment transaction. Each show method first dismisses the dialog in that field. It then
 * builds a new one from string resource ids or a title string, sets its listener, chooses which of
 * the OK, yes/no and help layouts are visible, may relabel buttons, and adds it under one fixed
 * tag. The edit-text dialog is shown the same way but is never stored, so later popups do not
 * dismiss it.
 */
package com.cyvetro.digiloom.utils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvetro.digiloom.dialog.EditTextPopupDialog;
import com.cyvetro.digiloom.dialog.PopupDialog;

public class PopupDialogUtil {
	/**
	 * Holds the dialog from the latest show call. dismissDialog leaves it in place, so
	 * getPopupDialog can return a dialog that is already dismissed.
	 */
	public PopupDialog popupDialog;

	public static PopupDialogUtil instance;

	/**
	 * Creates the instance on the first call and returns that same object afterward, unless the
	 * public field is reassigned.
	 */
	public static PopupDialogUtil getInstance() {
		if(PopupDialogUtil.instance == null) {
			PopupDialogUtil.instance = new PopupDialogUtil();
		}
		return PopupDialogUtil.instance;
	}

	public PopupDialog showInfoPopup(FragmentManager fragmentManager, int textID, PopupDialog.PopupDialogListener listener, boolean isShowHintsIcon) {
		// Dismissing with state loss allowed lets a new popup replace the old one even after the
		// host has saved its state. The field is then cleared, so the block below builds a fresh
		// dialog on every call.
		if(popupDialog != null) {
			popupDialog.dismissAllowingStateLoss();
			popupDialog = null;
		}
		if(popupDialog == null) {
			popupDialog = new PopupDialog(textID);
			popupDialog.setPopupDialogListener(listener);

			// Info variant: the OK row is shown, and the yes/no row and help layout are hidden.
			popupDialog.setOkLayoutHidden(false);
			popupDialog.setYesNoLayoutHidden(true);
			popupDialog.setWhatIsThisLayoutHidden(true);

			popupDialog.isShowHintsIcon(isShowHintsIcon);
			showPopup(fragmentManager);
		}
		return popupDialog;
	}
	public PopupDialog showInfoPopup(FragmentManager fragmentManager, int textID, PopupDialog.PopupDialogListener listener) {
		return showInfoPopup(fragmentManager, textID, listener, false);
	}

	/**
	 * The two-id variant keeps the help layout visible. Where each id appears is decided by the
	 * PopupDialog(int, int) constructor.
	 */
	public PopupDialog showInfoPopup(FragmentManager fragmentManager, int txtID, int txtID2, PopupDialog.PopupDialogListener listener) {
		if(popupDialog != null) {
			popupDialog.dismissAllowingStateLoss();
			popupDialog = null;
		}
		if(popupDialog == null) {
			popupDialog = new PopupDialog(txtID, txtID2);
			popupDialog.setPopupDialogListener(listener);

			popupDialog.setOkLayoutHidden(false);
			popupDialog.setYesNoLayoutHidden(true);
			popupDialog.setWhatIsThisLayoutHidden(false);
			showPopup(fragmentManager);
		}
		return popupDialog;
	}

	public PopupDialog showYesnoPopup(FragmentManager fragmentManager, int textID, PopupDialog.PopupDialogListener listener) {
		// Clears the hints-icon flag on the outgoing dialog before it is dismissed; the new dialog
		// is created without setting this flag.
		if(popupDialog != null) {
			popupDialog.isShowHintsIcon(false);
		}
		if(popupDialog != null) {
			popupDialog.dismissAllowingStateLoss();
			popupDialog = null;
		}
		if(popupDialog == null) {
			popupDialog = new PopupDialog(textID);
			popupDialog.setPopupDialogListener(listener);

			popupDialog.setOkLayoutHidden(true);
			popupDialog.setYesNoLayoutHidden(false);
			popupDialog.setWhatIsThisLayoutHidden(true);
			showPopup(fragmentManager);
		}
		return popupDialog;
	}
	
	/**
	 * Uses the same layout choice as showYesnoPopup, but with the two-id constructor and the help
	 * layout visible.
	 */
	public PopupDialog showYesNoPopupWithHelp(FragmentManager fragmentManager, int txtID, int txtID2, PopupDialog.PopupDialogListener listener) {
		if(popupDialog != null) {
			popupDialog.dismissAllowingStateLoss();
			popupDialog = null;
		}
		if(popupDialog == null) {
			popupDialog = new PopupDialog(txtID, txtID2);
			popupDialog.setPopupDialogListener(listener);

			popupDialog.setOkLayoutHidden(true);
			popupDialog.setYesNoLayoutHidden(false);
			popupDialog.setWhatIsThisLayoutHidden(false);
			showPopup(fragmentManager);
		}
		return popupDialog;
	}
	
	// Info popup with custom text on the OK button
	public PopupDialog showCustomInfoPopup(FragmentManager fragmentManager, int textID, int yesLanResID, PopupDialog.PopupDialogListener listener) {
		// Uses the plain info layout; setOkBtnText runs after the layout flags and before the
		// transaction commits.
		if(popupDialog != null) {
			popupDialog.dismissAllowingStateLoss();
			popupDialog = null;
		}
		if(popupDialog == null) {
			popupDialog = new PopupDialog(textID);
			popupDialog.setPopupDialogListener(listener);

			popupDialog.setOkLayoutHidden(false);
			popupDialog.setYesNoLayoutHidden(true);
			popupDialog.setWhatIsThisLayoutHidden(true);
			popupDialog.setOkBtnText(yesLanResID);
			
			showPopup(fragmentManager);
		}
		return popupDialog;
	}
	
	/**
	 * This overload takes the title as a ready string instead of a resource id and passes it to
	 * PopupDialog(String).
	 */
	public PopupDialog showCustomInfoPopup(FragmentManager fragmentManager, String titleTxt, int yesLanResID, PopupDialog.PopupDialogListener listener) {
		if(popupDialog != null) {
			popupDialog.dismissAllowingStateLoss();
			popupDialog = null;
		}
		if(popupDialog == null) {
			popupDialog = new PopupDialog(titleTxt);
			popupDialog.setPopupDialogListener(listener);

			popupDialog.setOkLayoutHidden(false);
			popupDialog.setYesNoLayoutHidden(true);
			popupDialog.setWhatIsThisLayoutHidden(true);
			popupDialog.setOkBtnText(yesLanResID);
			
			showPopup(fragmentManager);
		}
		return popupDialog;
	}
	
	/**
	 * Combines the relabelled OK button with the second id and a visible help layout. Note that
	 * textID2 comes after yesLanResID in the parameter list.
	 */
	public PopupDialog showCustomInfoPopup(FragmentManager fragmentManager, int textID, int yesLanResID, int textID2, PopupDialog.PopupDialogListener listener) {
		if(popupDialog != null) {
			popupDialog.dismissAllowingStateLoss();
			popupDialog = null;
		}
		if(popupDialog == null) {
			popupDialog = new PopupDialog(textID, textID2);
			popupDialog.setPopupDialogListener(listener);

			popupDialog.setOkLayoutHidden(false);
			popupDialog.setYesNoLayoutHidden(true);
			popupDialog.setWhatIsThisLayoutHidden(false);
			popupDialog.setOkBtnText(yesLanResID);
			
			showPopup(fragmentManager);
		}
		return popupDialog;
	}

	/**
	 * Shows a yes/no popup whose buttons take their labels from yesLanResID and noLanResID; both
	 * setters run before the dialog is added.
	 */
	public PopupDialog showCustomYesnoPopup(FragmentManager fragmentManager, int textID, int yesLanResID, int noLanResID, PopupDialog.PopupDialogListener listener) {
		if(popupDialog != null) {
			popupDialog.dismissAllowingStateLoss();
			popupDialog = null;
		}
		if(popupDialog == null) {
			popupDialog = new PopupDialog(textID);
			popupDialog.setPopupDialogListener(listener);

			popupDialog.setOkLayoutHidden(true);
			popupDialog.setYesNoLayoutHidden(false);
			popupDialog.setWhatIsThisLayoutHidden(true);
			popupDialog.setYesBtnText(yesLanResID);
			popupDialog.setNoBtnText(noLanResID);
			showPopup(fragmentManager);
		}
		return popupDialog;
	}
	
	/**
	 * descriptionID goes first and titleID second into PopupDialog(int, int), so callers must keep
	 * that order.
	 */
	public PopupDialog showCustomYesNoPopupWithHelp(FragmentManager fragmentManager, int descriptionID, int titleID, int yesLanResID, int noLanResID, PopupDialog.PopupDialogListener listener) {
		if(popupDialog != null) {
			popupDialog.dismissAllowingStateLoss();
			popupDialog = null;
		}
		if(popupDialog == null) {
			popupDialog = new PopupDialog(descriptionID, titleID);
			popupDialog.setPopupDialogListener(listener);

			popupDialog.setOkLayoutHidden(true);
			popupDialog.setYesNoLayoutHidden(false);
			popupDialog.setWhatIsThisLayoutHidden(false);
			popupDialog.setYesBtnText(yesLanResID);
			popupDialog.setNoBtnText(noLanResID);
			showPopup(fragmentManager);
		}
		return popupDialog;
	}

	public PopupDialog getPopupDialog() { return popupDialog; }

	public void dismissDialog() {
		if(popupDialog != null){
			popupDialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * With a null FragmentManager the dialog is still created and returned but never added.
	 * commitAllowingStateLoss accepts an already-saved host state, though the add can then be lost
	 * on restore.
	 */
	private void showPopup(FragmentManager fragmentManager) {
		if(popupDialog != null && fragmentManager != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(popupDialog, "DialogFragment_FLAG");
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Commits its own transaction with the same fixed tag as the other popups, so a lookup by that
	 * tag may find either kind of dialog.
	 */
	public EditTextPopupDialog showEditTextDialog(FragmentManager fragmentManager, EditTextPopupDialog.PopupDialogListener listener) {
		EditTextPopupDialog editTextPopupDialog = new EditTextPopupDialog();
		editTextPopupDialog.setPopupDialogListener(listener);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(editTextPopupDialog, "DialogFragment_FLAG");
		ft.commitAllowingStateLoss();
		return editTextPopupDialog;
	}
}
