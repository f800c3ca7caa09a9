/*
 * Flags a spinner as opened by a click, lets callers read or reset that flag, and clears it on its
 * own when the window regains focus.
 */
package com.tools.netgel.blueway;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class BlueWaySpinner extends AppCompatSpinner {

    // set when the spinner is opened by a click, cleared once the window regains focus
    private boolean clickPending = false;

    public BlueWaySpinner(Context context) {
        super(context);
    }

    public BlueWaySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlueWaySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isClickPending() {
        return clickPending;
    }

    public void clearClickPending() {
        clickPending = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A focus loss leaves the flag set; only a later focus gain while a click is pending
        // resets it.
        if (this.isClickPending() && hasFocus) {
            this.clearClickPending();
        }
    }

    @Override
    public boolean performClick() {
        // Set before the superclass handles the click, so the flag is already true during that
        // handling.
        clickPending = true;
        return super.performClick();
    }
}
