/*
 * Performs one deferred step on a b0_2, chosen by the action code. Codes 0 to 4 call a method or
 * start an animator on it. Code 5 lays out j, e and the views in y again for the current A and z.
 * Any other code rebalances children between the row groups f and g, and starts animator r when
 * nothing has to move. It reads and changes view widths, layout params and visibility, so it must
 * run on the thread that owns those views.
 */
package player.controls;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.DefaultTimeBar;

import com.brivetor.tvplayer.mybox.R;

import player.controls.b0_2;

import java.util.ArrayList;
import java.util.Iterator;

public final class ControlsTask implements Runnable {
    public final int action;
    public final b0_2 controls;

    public ControlsTask(b0_2 controls, int action) {
        this.action = action;
        this.controls = controls;
    }

    @Override
    public final void run() {
        int i = this.action;
        b0_2 controls = this.controls;
        switch (i) {
            case 0:
                controls.l();
                return;
            case 1:
                controls.n.start();
                return;
            case 2:
                controls.m.start();
                return;
            case 3:
                controls.l.start();
                controls.f(2000, controls.u);
                return;
            case 4:
                controls.j(2);
                return;
            case 5:
                // e is visible only when A is true; otherwise it is INVISIBLE and keeps its layout
                // space.
                View minimalView = controls.e;
                if (minimalView != null) {
                    minimalView.setVisibility(controls.A ? 0 : 4);
                }
                View progressView = controls.j;
                if (progressView != null) {
                    // With A true the bottom margin drops to 0; otherwise it takes the
                    // exo_styled_progress_margin_bottom dimension in pixels. setLayoutParams is
                    // called again so the new margin is applied.
                    int marginBottom = controls.a.getResources().getDimensionPixelSize(R.dimen.exo_styled_progress_margin_bottom);
                    ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    // Null layout params skip the margin step; the time bar state below is still
                    // applied.
                    if (marginLayoutParams != null) {
                        marginLayoutParams.bottomMargin = controls.A ? 0 : marginBottom;
                        progressView.setLayoutParams(marginLayoutParams);
                    }
                    // The time bar state depends on A first and on z second. A true gives S true
                    // and R 0. Otherwise, z 1 gives S false and R 0, z 3 leaves the bar untouched,
                    // and any other z gives S false and R 1. Each branch stops a running Q before
                    // it sets R directly.
                    if (progressView instanceof DefaultTimeBar) {
                        DefaultTimeBar defaultTimeBar = (DefaultTimeBar) progressView;
                        boolean compact = controls.A;
                        Rect rect = defaultTimeBar.f;
                        if (compact) {
                            ValueAnimator scrubberAnimator = defaultTimeBar.Q;
                            if (scrubberAnimator.isStarted()) {
                                scrubberAnimator.cancel();
                            }
                            defaultTimeBar.S = true;
                            defaultTimeBar.R = 0.0f;
                            defaultTimeBar.invalidate(rect);
                        } else if (controls.z != 1) {
                            if (controls.z != 3) {
                                ValueAnimator scrubberAnimator = defaultTimeBar.Q;
                                if (scrubberAnimator.isStarted()) {
                                    scrubberAnimator.cancel();
                                }
                                defaultTimeBar.S = false;
                                defaultTimeBar.R = 1.0f;
                                defaultTimeBar.invalidate(rect);
                            }
                        } else {
                            ValueAnimator scrubberAnimator = defaultTimeBar.Q;
                            if (scrubberAnimator.isStarted()) {
                                scrubberAnimator.cancel();
                            }
                            defaultTimeBar.S = false;
                            defaultTimeBar.R = 0.0f;
                            defaultTimeBar.invalidate(rect);
                        }
                    }
                }
                // Each view in y is hidden only when A is true and k returns true for it; all
                // others are shown, so turning A off shows every one of them again.
                ArrayList views = (ArrayList) controls.y;
                Iterator it = views.iterator();
                while (it.hasNext()) {
                    View child = (View) it.next();
                    child.setVisibility(controls.A && b0_2.k(child) ? 4 : 0);
                }
                return;
            default:
                // Moves views between the main row and the overflow row so the main row fits the available width.
                View mainView = controls.f;
                // Nothing happens unless both f and g are set; both are cast to ViewGroup.
                if (mainView != null) {
                    ViewGroup mainGroup = (ViewGroup) mainView;
                    View overflowView = controls.g;
                    if (overflowView != null) {
                        ViewGroup overflowGroup = (ViewGroup) overflowView;
                        View container = controls.a;
                        // The space for the rows is the width of a minus its left and right
                        // padding.
                        int availableWidth = (container.getWidth() - container.getPaddingLeft()) - container.getPaddingRight();
                        // First undoes any earlier split. Every child of g except its last is
                        // moved back to the front of f, taken from the end so their order is kept.
                        // For example, g holding [x, y, last] leaves f starting [x, y, ...] and g
                        // holding [last].
                        while (overflowGroup.getChildCount() > 1) {
                            int moveIndex = overflowGroup.getChildCount() - 2;
                            View child = overflowGroup.getChildAt(moveIndex);
                            overflowGroup.removeViewAt(moveIndex);
                            mainGroup.addView(child, 0);
                        }
                        View overflowButton = controls.k;
                        if (overflowButton != null) {
                            // k is set GONE (8) so it takes no space until the check below finds
                            // it is needed.
                            overflowButton.setVisibility(8);
                        }
                        // The total starts with d of i and adds d of each child of f except the
                        // last, which is left out of the sum and never moved.
                        View fixedView = controls.i;
                        int widthNeeded = b0_2.d(fixedView);
                        int childCount = mainGroup.getChildCount() - 1;
                        for (int i2 = 0; i2 < childCount; i2++) {
                            widthNeeded += b0_2.d(mainGroup.getChildAt(i2));
                        }
                        // When the total exceeds the space, k is shown and its d is added, then
                        // children are taken from the front of f until the total fits. Example:
                        // space 300, d of i 50 and three children of 100 give 350; k adds 40 for
                        // 390; dropping the first child leaves 290, so only that one moves.
                        if (widthNeeded > availableWidth) {
                            if (overflowButton != null) {
                                overflowButton.setVisibility(0);
                                widthNeeded += b0_2.d(overflowButton);
                            }
                            ArrayList viewsToMove = new ArrayList();
                            for (int i3 = 0; i3 < childCount; i3++) {
                                View child = mainGroup.getChildAt(i3);
                                widthNeeded -= b0_2.d(child);
                                viewsToMove.add(child);
                                if (widthNeeded <= availableWidth) {
                                    break;
                                }
                            }
                            // Moved views go into g just before its last child, in their original
                            // order; if the total never fits, every counted child moves.
                            if (!viewsToMove.isEmpty()) {
                                mainGroup.removeViews(0, viewsToMove.size());
                                int i4 = 0;
                                while (i4 < viewsToMove.size()) {
                                    int index = overflowGroup.getChildCount() - 1;
                                    overflowGroup.addView((View) viewsToMove.get(i4), index);
                                    i4++;
                                }
                            }
                            return;
                        }
                        // When nothing had to move and h is visible, q is cancelled and r is
                        // started, unless r is already running, so repeated runs do not restart
                        // it.
                        View overflowPanel = controls.h;
                        if (overflowPanel != null && overflowPanel.getVisibility() == 0) {
                            ValueAnimator valueAnimator = controls.r;
                            if (valueAnimator.isStarted()) {
                                return;
                            }
                            controls.q.cancel();
                            valueAnimator.start();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
