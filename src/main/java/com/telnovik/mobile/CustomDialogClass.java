/*
 * A dialog that shows the dialog_subscribe layout and lets the caller set the label and click
 * listener of its positiveButton.
 */
package com.telnovik.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The text-alert opt-in form: first name, last name, email and one positive button.
 */
public class CustomDialogClass extends Dialog {

    public CustomDialogClass(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_subscribe);
    }

    /**
     * Needs onCreate to have run first (through show() or create()), since the button only exists
     * once onCreate sets the layout; before that findViewById finds nothing.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        Button button = findViewById(R.id.positiveButton);
        button.setText(text);
        button.setOnClickListener(listener);
    }
}
