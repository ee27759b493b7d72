/*
 * Forwards every click, with the clicked view, to the static b0_2.a for the controls given at
 * construction.
 */
package player.controls;

import android.view.View;

import player.controls.b0_2;

public final class ControlsClickListener implements View.OnClickListener {
    public final int action;
    public final b0_2 controls;

    public ControlsClickListener(b0_2 controls, int action) {
        this.action = action;
        this.controls = controls;
    }

    @Override
    public final void onClick(View view) {
        b0_2.a(this.controls, view);
    }
}
