package com.telnovik.mobile.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class UIHelper {

    /**
     * Shows a progress dialog that the user cannot cancel and returns it, so the caller can
     * dismiss it.
     */
    public static ProgressDialog showProgressDialog(Context context, String title, String message) {
        return ProgressDialog.show(context, title, message, true, false);
    }

    public static void makeLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
