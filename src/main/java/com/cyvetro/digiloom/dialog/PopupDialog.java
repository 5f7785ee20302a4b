/*
 * Builds a general-purpose non-cancelable popup with three button groups: a single OK button, a
 * Yes/No pair, and a "what is this" link, plus an optional hints image. Text keys and the
 * visibility flags are stored in fields by the constructors and setters, and onCreateView applies
 * them when the view is built. Those setters must therefore be called before the dialog is shown.
 * In contrast, setContent and setWhatIsThisContent write straight to the views and work only after
 * onCreateView. Every callback passes the dialog itself, so one listener can serve several
 * dialogs.
 */
package com.cyvetro.digiloom.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyvetro.digiloom.R;
import com.cyvetro.digiloom.utils.DigiloomConfig;
import com.cyvetro.digiloom.utils.DimmableButton;
import com.cyvetro.digiloom.utils.SimpleAudioPlayer;

public class PopupDialog extends DialogFragment {
    View view;
    TextView contentTextView;
    TextView whatIsThisTextView;
    DimmableButton okBtn;
    DimmableButton yesBtn;
    DimmableButton noBtn;
    DimmableButton whatIsThisBtn;
    LinearLayout yesNoLayout;
    LinearLayout okLayout;
    LinearLayout whatIsThisLayout;
    ImageView hintsImgView;

    /**
     * All three hide flags default to false, so the OK, Yes/No and "what is this" groups are all
     * visible unless a caller hides them. The hints image is hidden by default.
     */
    boolean isOkayLayoutHidden;
    boolean isYesNoLayoutHidden;
    boolean isWhatIsThisLayoutHidden;
    boolean isShowHints = false;
    int contentKey;
    String content;
    int okBtnTextKey;
    int yesBtnTextkey;
    int noBtnTextKey;
    int whatIsThisContentKey;


    /**
     * Each dialog keeps its own listener. Callbacks pass the dialog itself so one listener can tell
     * dialogs apart.
     */
    public PopupDialogListener popupDialogListener;

    /**
     * Implement custom PopupDialogListener
     */
    public interface PopupDialogListener {
        void popupDialogOkPress(PopupDialog dialog);

        void popupDialogYesPress(PopupDialog dialog);

        void popupDialogNoPress(PopupDialog dialog);

        void popupDialogWhatIsThisPress(PopupDialog dialog);
    }

    /**
     * Content key 0 means no message is applied in onCreateView, because 0 is treated as "unset".
     */
    public PopupDialog() {
        this(0);
    }

    /**
     * Each constructor fills in the default button text keys; a later setOkBtnText, setYesBtnText
     * or setNoBtnText call overrides them before the view is built.
     */
    public PopupDialog(int contentKey) {
        this.contentKey = contentKey;
        // Default keys
        this.okBtnTextKey = R.string.popup_close;
        this.yesBtnTextkey = R.string.popup_yes;
        this.noBtnTextKey = R.string.popup_no;
    }

    public PopupDialog(int contentKey, int whatIsThisContentKey) {
        this.contentKey = contentKey;
        this.whatIsThisContentKey = whatIsThisContentKey;

        // Default keys
        this.okBtnTextKey = R.string.popup_close;
        this.yesBtnTextkey = R.string.popup_yes;
        this.noBtnTextKey = R.string.popup_no;
    }

    /**
     * The string content is applied after any content key in onCreateView, so it wins if both are
     * set.
     */
    public PopupDialog(String content) {
        this.content = content;
        // Default keys
        this.okBtnTextKey = R.string.popup_close;
        this.yesBtnTextkey = R.string.popup_yes;
        this.noBtnTextKey = R.string.popup_no;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.popup_dialog, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The flags are to hide the system UI
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The flags are for setting way the user touches outside the dialog is handled.
        getDialog().setCanceledOnTouchOutside(false);
        // Together with setCanceledOnTouchOutside(false), this stops both outside taps and the
        // back button from closing the dialog.
        setCancelable(false);

        contentTextView = (TextView) view.findViewById(R.id.popup_content);
        whatIsThisTextView = (TextView) view.findViewById(R.id.text_what_is_this);
        yesNoLayout = (LinearLayout) view.findViewById(R.id.dialog_yes_no_layout);
        okLayout = (LinearLayout) view.findViewById(R.id.dialog_ok_layout);
        whatIsThisLayout = (LinearLayout) view.findViewById(R.id.popup_whatisthis);

        // Ok button
        okBtn = (DimmableButton) view.findViewById(R.id.btn_ok_action);
        // The button label is read from the stored key at creation time; changing the key after
        // the view exists has no effect until the view is rebuilt.
        okBtn.setText(view.getResources().getString(this.okBtnTextKey));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupDialogListener != null) {
                    popupDialogListener.popupDialogOkPress(PopupDialog.this);
                }

                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                dismiss();
            }
        });

        // YES button
        yesBtn = (DimmableButton) view.findViewById(R.id.btn_yes_action);
        yesBtn.setText(view.getResources().getString(this.yesBtnTextkey));
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupDialogListener != null) {
                    popupDialogListener.popupDialogYesPress(PopupDialog.this);
                }

                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CONFIRM);
                dismiss();
            }
        });

        // NO button
        noBtn = (DimmableButton) view.findViewById(R.id.btn_no_action);
        noBtn.setText(view.getResources().getString(this.noBtnTextKey));
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupDialogListener != null) {
                    popupDialogListener.popupDialogNoPress(PopupDialog.this);
                }

                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CLICK);
                dismiss();
            }
        });

        // What Is This button
        whatIsThisBtn = (DimmableButton) view.findViewById(R.id.btn_what_is_this_action);
        // Unlike the other buttons, this one plays its sound before calling the listener and does
        // not dismiss, so the dialog stays open.
        whatIsThisBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleAudioPlayer.getInstance().playAudio(DigiloomConfig.SOUND_CONFIRM);
                if (popupDialogListener != null) {
                    popupDialogListener.popupDialogWhatIsThisPress(PopupDialog.this);
                }
            }
        });

        hintsImgView = (ImageView) view.findViewById(R.id.popup_hintsImgView);

        // A nonzero key sets the message first. A non-null string, if present, then overwrites it,
        // because the string check runs after the key check.
        if (this.contentKey != 0) {
            setContent(this.contentKey);
        }

        if (this.content != null) {
            setContent(this.content);
        }

        if (whatIsThisContentKey != 0) {
            setWhatIsThisContent(whatIsThisContentKey);
        }

        // These checks apply the stored flags. Hidden groups use GONE, so they take no space and
        // the remaining buttons close up.
        if (isWhatIsThisLayoutHidden == true)
            whatIsThisLayout.setVisibility(View.GONE);
        else
            whatIsThisLayout.setVisibility(View.VISIBLE);

        if (isYesNoLayoutHidden == true)
            yesNoLayout.setVisibility(View.GONE);
        else
            yesNoLayout.setVisibility(View.VISIBLE);

        if (isOkayLayoutHidden == true)
            okLayout.setVisibility(View.GONE);
        else
            okLayout.setVisibility(View.VISIBLE);

        if (isShowHints == true)
            hintsImgView.setVisibility(View.VISIBLE);
        else
            hintsImgView.setVisibility(View.GONE);

        return view;
    }

    /**
     * Both setContent overloads write straight to contentTextView, so calling them before
     * onCreateView throws.
     */
    public void setContent(int id) {
        contentTextView.setText(view.getResources().getString(id));
    }

    public void setContent(String content) {
        contentTextView.setText(content);
    }

    /**
     * Makes the explanatory text tappable by forwarding its clicks to whatIsThisBtn. Tapping the
     * text therefore plays the same sound and fires the same listener call as the button.
     */
    public void setWhatIsThisContent(int id) {
        whatIsThisTextView.setText(view.getResources().getString(id));
        whatIsThisTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupDialog.this.whatIsThisBtn.callOnClick();
            }
        });
    }

    /**
     * The three hide setters only store a flag, which onCreateView reads. They must be called
     * before the dialog builds its view to take effect.
     */
    public void setOkLayoutHidden(boolean hideOkLayout) {
        this.isOkayLayoutHidden = hideOkLayout;
    }

    public void setYesNoLayoutHidden(boolean hideYesNoLayout) {
        this.isYesNoLayoutHidden = hideYesNoLayout;
    }

    public void setWhatIsThisLayoutHidden(boolean hideWhatLayout) {
        this.isWhatIsThisLayoutHidden = hideWhatLayout;
    }

    /**
     * Makes the content and its parent container invisible while the fragment stays attached, so
     * it can later be shown again or dismissed. It needs the view to exist and its parent to be a
     * View.
     */
    public void hideWithoutDismiss() {
        view.setVisibility(View.INVISIBLE);
        View parentView = (View) view.getParent();
        parentView.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores a string resource ID for the OK label, which is read only when onCreateView builds
     * the button.
     */
    public void setOkBtnText(int id) {
        this.okBtnTextKey = id;
    }

    public void isShowHintsIcon(boolean isShow) {
        this.isShowHints = isShow;
    }

    public void setYesBtnText(int key) {
        this.yesBtnTextkey = key;
    }

    public void setNoBtnText(int key) {
        this.noBtnTextKey = key;
    }

    public void setPopupDialogListener(PopupDialogListener listener) {
        this.popupDialogListener = listener;
    }

}
