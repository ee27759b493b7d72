/*
 * Runs the start and end side effects of the control animations, choosing them by the type code
 * fixed at construction and acting on fields of the shared b0_2. Types pair up. Type 0 hides b, c
 * and e when it ends, and type 1 shows them as it starts. Types 2 and 3 call j(4) at start and
 * j(0) at end. Type 4 reveals h and hides f, and type 5 does the reverse. Types 0 and 1 also run
 * the DefaultTimeBar animator Q toward 0 or 1 when j holds a time bar and A is false.
 */
package player.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.media3.ui.DefaultTimeBar;

import player.controls.b0_2;

public final class ControlsAnimatorAdapter extends AnimatorListenerAdapter {
    /**
     * Selects the branch in both callbacks. The start callback has cases 0 to 4 and shows f for
     * any other value. The end callback has cases 0, 2, 3, 4 and 5 and hands any other value,
     * including 1, to the superclass.
     */
    public final int type;
    public final b0_2 controls;

    public ControlsAnimatorAdapter(b0_2 controls, int type) {
        super();
        this.type = type;
        this.controls = controls;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        int i = this.type;
        b0_2 controls = this.controls;
        switch (i) {
            case 0: {
                // Only a DefaultTimeBar in j gets the Q run, and only while A is false; otherwise
                // the start of type 0 has no effect.
                View progressView = controls.j;
                if (progressView instanceof DefaultTimeBar) {
                    if (!controls.A) {
                        DefaultTimeBar defaultTimeBar = (DefaultTimeBar) progressView;
                        ValueAnimator scrubberAnimator = defaultTimeBar.Q;
                        // A running Q is cancelled before it is reconfigured. The new run starts
                        // from the current R, so an R of 0.6 left by an interrupted run animates
                        // from 0.6 down to 0 in 250 ms.
                        if (scrubberAnimator.isStarted()) {
                            scrubberAnimator.cancel();
                        }
                        defaultTimeBar.Q.setFloatValues(defaultTimeBar.R, 0.0f);
                        defaultTimeBar.Q.setDuration(250);
                        defaultTimeBar.Q.start();
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                // Visibility 0 is VISIBLE and 4 is INVISIBLE. The views b and c are shown as the
                // animation starts, and e is shown only when A is true.
                View backgroundView = controls.b;
                if (backgroundView != null) {
                    backgroundView.setVisibility(0);
                }
                View centerView = controls.c;
                if (centerView != null) {
                    centerView.setVisibility(0);
                }
                View minimalView = controls.e;
                if (minimalView != null) {
                    minimalView.setVisibility(controls.A ? 0 : 4);
                }
                View progressView = controls.j;
                if (progressView instanceof DefaultTimeBar) {
                    if (!controls.A) {
                        DefaultTimeBar defaultTimeBar = (DefaultTimeBar) progressView;
                        ValueAnimator scrubberAnimator = defaultTimeBar.Q;
                        if (scrubberAnimator.isStarted()) {
                            scrubberAnimator.cancel();
                        }
                        // S is cleared before Q runs toward 1, unlike type 0, which runs Q toward
                        // 0 and leaves S as it is.
                        defaultTimeBar.S = false;
                        defaultTimeBar.Q.setFloatValues(defaultTimeBar.R, 1.0f);
                        defaultTimeBar.Q.setDuration(250);
                        defaultTimeBar.Q.start();
                        return;
                    }
                    return;
                }
                return;
            }
            // Types 2 and 3 behave the same way: j(4) as the animation starts and j(0) once it
            // ends.
            case 2:
                controls.j(4);
                return;
            case 3:
                controls.j(4);
                return;
            case 4: {
                View overflowPanel = controls.h;
                if (overflowPanel != null) {
                    overflowPanel.setVisibility(0);
                    // h becomes visible but is offset by its own width in both translation and
                    // scroll, so a 320 px wide h starts with translationX 320 and scrollX 320.
                    overflowPanel.setTranslationX((float) overflowPanel.getWidth());
                    overflowPanel.scrollTo(overflowPanel.getWidth(), 0);
                    return;
                }
                return;
            }
            // Reached for type 5 and any other value not handled above: f is made visible as the
            // animation starts.
            default: {
                View mainView = controls.f;
                if (mainView != null) {
                    mainView.setVisibility(0);
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        int i = this.type;
        b0_2 controls = this.controls;
        switch (i) {
            case 0: {
                // Type 0 leaves b, c and e INVISIBLE rather than GONE, so they keep their space in
                // the layout.
                View backgroundView = controls.b;
                if (backgroundView != null) {
                    backgroundView.setVisibility(4);
                }
                View centerView = controls.c;
                if (centerView != null) {
                    centerView.setVisibility(4);
                }
                View minimalView = controls.e;
                if (minimalView != null) {
                    minimalView.setVisibility(4);
                    return;
                }
                return;
            }
            case 2:
                controls.j(0);
                return;
            case 3:
                controls.j(0);
                return;
            // Type 4 ends by hiding f and type 5 ends by hiding h, which completes the swap begun
            // at start.
            case 4: {
                View mainView = controls.f;
                if (mainView != null) {
                    mainView.setVisibility(4);
                    return;
                }
                return;
            }
            case 5: {
                View overflowPanel = controls.h;
                if (overflowPanel != null) {
                    overflowPanel.setVisibility(4);
                    return;
                }
                return;
            }
            // Type 1 and unknown types add nothing at the end beyond the superclass default.
            default:
                super.onAnimationEnd(animation);
                return;
        }
    }
}
