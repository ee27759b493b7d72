/*
 * Applies each frame's float value to a target chosen by a type code. Types 0 and 1 pass the value
 * to b on a b0_2. Types 2 and 3 set it as the alpha of the b, c and e views. Any other type stores
 * it in R of a DefaultTimeBar and redraws rect f.
 */
package player.controls;

import android.animation.ValueAnimator;
import android.view.View;

import androidx.media3.ui.DefaultTimeBar;

import player.controls.b0_2;

public final class ControlsAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    /**
     * The type decides how target is cast: b0_2 for 0 to 3 and DefaultTimeBar otherwise, so a
     * mismatched pair throws ClassCastException on the first frame.
     */
    public final int type;
    public final Object target;

    public ControlsAnimatorUpdater(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int i = this.type;
        Object obj = this.target;
        switch (i) {
            case 0: {
                b0_2 controls = (b0_2) obj;
                // The animator must produce Float values, such as one built with float values; an
                // int animator would fail this cast.
                controls.b(((Float) animation.getAnimatedValue()).floatValue());
                return;
            }
            case 1: {
                b0_2 controls = (b0_2) obj;
                controls.b(((Float) animation.getAnimatedValue()).floatValue());
                return;
            }
            case 2: {
                b0_2 controls = (b0_2) obj;
                float alpha = ((Float) animation.getAnimatedValue()).floatValue();
                // Null views are skipped, so the same alpha reaches whichever of b, c and e exist;
                // an animated value of 0.5 leaves each at half opacity.
                View backgroundView = controls.b;
                if (backgroundView != null) {
                    backgroundView.setAlpha(alpha);
                }
                View centerView = controls.c;
                if (centerView != null) {
                    centerView.setAlpha(alpha);
                }
                View minimalView = controls.e;
                if (minimalView != null) {
                    minimalView.setAlpha(alpha);
                    return;
                }
                return;
            }
            case 3: {
                b0_2 controls = (b0_2) obj;
                float alpha = ((Float) animation.getAnimatedValue()).floatValue();
                View backgroundView = controls.b;
                if (backgroundView != null) {
                    backgroundView.setAlpha(alpha);
                }
                View centerView = controls.c;
                if (centerView != null) {
                    centerView.setAlpha(alpha);
                }
                View minimalView = controls.e;
                if (minimalView != null) {
                    minimalView.setAlpha(alpha);
                    return;
                }
                return;
            }
            default: {
                DefaultTimeBar timeBar = (DefaultTimeBar) obj;
                // Only rect f is invalidated, which limits the redraw to that region of the bar.
                timeBar.R = ((Float) animation.getAnimatedValue()).floatValue();
                timeBar.invalidate(timeBar.f);
                return;
            }
        }
    }
}
