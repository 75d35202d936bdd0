/*
 * Makes every subclass dialog fill the screen by resizing its window each time the fragment
 * starts.
 */
package com.altero.pugpigbolt.ui;

import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's full-screen dialogs (log, subscribe, consent screens). Subclasses pick their
 * style with setStyle in onCreate; the dialog window always fills the screen.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is not shown as a dialog, and then nothing is
        // resized.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
