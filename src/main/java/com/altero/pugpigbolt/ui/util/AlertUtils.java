/*
 * Both public methods end in presentAlert, which posts the dialog's construction to the main
 * thread through App.runOnMainThread; the success variant first turns a string resource id into
 * text through StringUtils.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Simple message dialogs with one dismiss button, shown on the main thread whichever thread asks.
 */
public class AlertUtils {

    public static void presentAuthErrorAlert(Context context, String message) {
        presentAlert(context, message);
    }

    public static void presentSuccessAlert(Context context, @StringRes int messageId) {
        presentAlert(context, StringUtils.getLocalisableString(messageId));
    }

    private static void presentAlert(Context context, String message) {
        // The dialog is built inside the posted runnable with the caller's context, and the OK
        // button has no listener, so a tap only dismisses it.
        App.runOnMainThread(() -> new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }
}
