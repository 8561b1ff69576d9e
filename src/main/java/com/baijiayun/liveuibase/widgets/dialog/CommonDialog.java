/*
 * A message dialog whose setters each return the dialog, so calls can be chained before it is
 * shown. The constructor binds the four views from the layout, and in Double_Blue mode colors both
 * buttons blue. setPositive and setNegative both go through setButton, which gives the listener
 * the matching DialogInterface constant.
 */
package com.baijiayun.liveuibase.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baijiayun.liveuibase.R;

/**
 * A message with a subtitle and up to two buttons. A button shows once it is given a text; its
 * listener gets this dialog and closes it itself.
 */
public class CommonDialog extends Dialog {

    public enum ChoiceMode {
        Double_Blue
    }

    private final TextView mainText;
    private final TextView subtitleText;
    private final Button positiveButton;
    private final Button negativeButton;

    public CommonDialog(Context context, ChoiceMode choiceMode) {
        super(context);
        setContentView(R.layout.base_dialog_common);
        mainText = findViewById(R.id.base_dialog_common_main);
        subtitleText = findViewById(R.id.base_dialog_common_subtitle);
        positiveButton = findViewById(R.id.base_dialog_common_positive);
        negativeButton = findViewById(R.id.base_dialog_common_negative);
        // A null mode matches nothing here, so the buttons keep the colors from the layout.
        if (choiceMode == ChoiceMode.Double_Blue) {
            int blue = context.getColor(android.R.color.holo_blue_dark);
            positiveButton.setTextColor(blue);
            negativeButton.setTextColor(blue);
        }
    }

    public CommonDialog setMainDisplayText(String text) {
        mainText.setText(text);
        return this;
    }

    public CommonDialog setSubtitleDisplayText(String text) {
        subtitleText.setText(text);
        // The subtitle is made visible only once a text is set, so a dialog without one leaves it
        // as the layout has it.
        subtitleText.setVisibility(View.VISIBLE);
        return this;
    }

    public CommonDialog setSubtitleTextColor(int color) {
        subtitleText.setTextColor(color);
        return this;
    }

    public CommonDialog setPositive(String text, DialogInterface.OnClickListener listener) {
        return setButton(positiveButton, text, listener, BUTTON_POSITIVE);
    }

    public CommonDialog setNegative(String text, DialogInterface.OnClickListener listener) {
        return setButton(negativeButton, text, listener, BUTTON_NEGATIVE);
    }

    private CommonDialog setButton(Button button, String text, DialogInterface.OnClickListener listener, int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener given to both buttons can
        // tell them apart. The click is passed on and nothing else is done, so the dialog stays
        // open unless the listener closes it.
        button.setOnClickListener(v -> listener.onClick(this, which));
        return this;
    }
}
