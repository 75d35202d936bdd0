/*
 * Wraps an error layout. The constructor finds its title, description and retry button, styles
 * them from App's theme and sets the fixed texts. displayError fills in the message and shows the
 * layout, with or without a fade, and hide removes it.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

public class LoadingErrorViewHelper {
    public TextView title;
    public TextView message;
    public Button retryButton;
    public View errorView;

    public LoadingErrorViewHelper(View errorView, String title, String buttonTitle) {
        this.errorView = errorView;

        //Avoid click through
        errorView.setOnTouchListener((v, event) -> true);

        this.title = errorView.findViewById(R.id.loading_error_intro);
        this.message = errorView.findViewById(R.id.loading_error_description);
        this.retryButton = errorView.findViewById(R.id.loading_error_retry);

        this.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        this.title.setTypeface(App.getTheme().getTimeline_error_intro_font());

        // A null or empty title removes the title view with GONE, so it takes no space.
        if (TextUtils.isEmpty(title)) {
            this.title.setVisibility(View.GONE);
        }
        else {
            this.title.setText(title);
        }
        this.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        this.message.setTypeface(App.getTheme().getTimeline_error_description_font());

        this.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        this.retryButton.setTypeface(App.getTheme().getTimeline_error_retry_button_font());
        this.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));

        this.retryButton.setText(buttonTitle);
    }

    public void displayError(String errorDescription, boolean hasRetryButton) {
        displayError(errorDescription, hasRetryButton, true);
    }

    public void displayError(String errorDescription, boolean hasRetryButton, boolean canAnimate) {
        this.message.setText(errorDescription);
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift.
        this.retryButton.setVisibility(hasRetryButton ? View.VISIBLE : View.INVISIBLE);

        if (canAnimate) {
            fadeIn();
        }
        else {
            // Shown at whatever alpha it already has; only fadeIn resets alpha.
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void fadeIn() {
        // Alpha goes to 0 before the view is made visible, so it never appears at full opacity
        // before the 250 ms fade.
        errorView.setAlpha(0);
        errorView.setVisibility(View.VISIBLE);
        errorView.animate().setDuration(250).alpha(1).start();
    }

    public void hide() {
        errorView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        // Checks visibility only, so it is true during a fade-in and after a non-animated show.
        return errorView.getVisibility() == View.VISIBLE;
    }
}
