/*
 * Shows the bundled terms page in a WebView under a custom action bar, with accept and decline
 * buttons. Accepting shows a progress dialog for eight seconds, then saves the acceptance flag,
 * opens TransferAppActivity and closes this screen. Declining closes the screen without saving
 * anything.
 */
package com.telnovik.mobile.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.telnovik.mobile.R;
import com.telnovik.mobile.helpers.UIHelper;
import com.telnovik.mobile.managers.NetworkManager;
import com.telnovik.mobile.managers.SharedPreferenceManager;

public class TermsAndConditionsActivity extends AppCompatActivity {
    private Button acceptButton, declineButton;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tandc);
        NetworkManager.isNetworkAvailable(TermsAndConditionsActivity.this);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#800000")));
        actionBar.setDisplayHomeAsUpEnabled(false);
        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears the other display flags, so the
        // custom layout set next replaces the title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.abs_layout);
        final WebView tcWebView = findViewById(R.id.tandcwebview);
        tcWebView.loadUrl("file:///android_asset/termsAndConditions.html");

        acceptButton = findViewById(R.id.Accept);
        declineButton = findViewById(R.id.Decline);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = UIHelper.showProgressDialog(TermsAndConditionsActivity.this, "", getString(R.string.ActivatingDataTransferFeatureMessage));

                // A Handler created here posts to the main thread's looper, and the runnable runs
                // after 8000 ms, which is eight seconds.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The flag is saved and the next screen opened only if the dialog is still
                        // showing, so a dialog dismissed during the wait cancels the whole step.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            SharedPreferenceManager.setValue(SharedPreferenceManager.SharedPreferenceKey.IS_INHANCE_LICENSE_ACCEPTED, true, getApplicationContext());
                            startActivity(new Intent(getApplicationContext(), TransferAppActivity.class));
                            finish();
                        }
                    }
                }, 8000);
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
