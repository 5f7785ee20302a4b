/*
 * Shows a non-cancelable dialog with a message, a code-entry field and Yes/No buttons, and reports
 * user actions through PopupDialogListener. Each button calls the listener first, then plays its
 * sound, then dismisses the dialog. The editor action hands the typed text to the listener without
 * dismissing. The views exist only after onCreateView runs, so setContent and setEditTextVisible
 * must be called after the dialog has been shown and its view created.
 */
package com.cyvetro.digiloom.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;

public class EditTextPopupDialog extends DialogFragment {
    View view;
    TextView contentTextView;
    EditText editText;
    DimmableButton yesBtn;
    DimmableButton noBtn;

    LinearLayout yesNoLayout;

    /**
     * Each dialog keeps its own listener.
     */
    public PopupDialogListener popupDialogListener;

    /**
     * Implement custom PopupDialogListener
     */
    public interface PopupDialogListener {
        void popupDialogYesPress();

        void popupDialogNoPress();

        void popupDialogEditTextDoneAction(String code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Removes the title bar and makes the window background transparent, so only the inflated
        // layout's own background is drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        view = inflater.inflate(R.layout.enter_code_dialog, container);

        // The flags are for setting way the user touches outside the dialog is handled.
        getDialog().setCanceledOnTouchOutside(false);
        // Both calls are needed: the dialog flag blocks outside taps, and the fragment flag also
        // blocks the back button, so only Yes or No closes it.
        setCancelable(false);

        contentTextView = (TextView) view.findViewById(R.id.popup_content);

        yesNoLayout = (LinearLayout) view.findViewById(R.id.dialog_yes_no_layout);


        // YES button
        yesBtn = (DimmableButton) view.findViewById(R.id.btn_yes_action);
        // Yes and No differ only in which listener method they call and which sound they play;
        // both dismiss the dialog whether or not a listener is set.
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupDialogListener != null) {
                    popupDialogListener.popupDialogYesPress();
                }

                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CONFIRM);
                dismiss();
            }
        });

        // NO button
        noBtn = (DimmableButton) view.findViewById(R.id.btn_no_action);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupDialogListener != null) {
                    popupDialogListener.popupDialogNoPress();
                }

                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                dismiss();
            }
        });

        // EditText (Enter code)
        editText = (EditText) view.findViewById(R.id.enter_code_edittext);
        // Set font type face
        Typeface typeface = Typeface.createFromAsset(view.getResources().getAssets(), DigiloomConfig.FONT_BOLD);
        editText.setTypeface(typeface);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for any editor action ID. Making the field non-focusable afterwards stops
                // further editing in this dialog instance.
                editText.clearFocus();
                editText.setFocusable(false);

                if(popupDialogListener != null) {
                    popupDialogListener.popupDialogEditTextDoneAction(editText.getText().toString());
                }
                // Returning false leaves the action unconsumed, so the system's default handling
                // for it, such as closing the keyboard, still runs.
                return false;
            }
        });

        return view;
    }

    public EditTextPopupDialog() {
    }

    /**
     * Takes a string resource ID and throws if contentTextView has not been set up by onCreateView
     * yet.
     */
    public void setContent(int id) {
        contentTextView.setText(view.getResources().getString(id));
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden field keeps its space and the layout does not
     * shift.
     */
    public void setEditTextVisible(boolean isVisible) {
        if(isVisible) {
            editText.setVisibility(View.VISIBLE);
        }
        else {
            editText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Before the view is created, editText is null and this returns an empty string instead of
     * throwing.
     */
    public String getEditTextContent() {
        if(editText!=null) {
            return editText.getText().toString();
        }
        return "";
    }

    public void setPopupDialogListener(PopupDialogListener listener) {
        this.popupDialogListener = listener;
    }
}
