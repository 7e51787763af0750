package com.telnovik.mobile.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.telnovik.mobile.R;

/**
 * The screen that accepting the terms leads to. The data transfer itself is done by the vendor's
 * app, which is not part of this one.
 */
public class TransferAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(R.string.TransferAppMessage);
        message.setPadding(48, 48, 48, 48);
        setContentView(message);
    }
}
