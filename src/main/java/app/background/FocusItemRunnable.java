/*
 * Gives focus to the row at a fixed position. When that row is not laid out, findViewByPosition
 * returns null and nothing happens.
 */
package app.background;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class FocusItemRunnable implements Runnable {
    public final int kind;
    public final LinearLayoutManager layoutManager;
    public final int position;

    public FocusItemRunnable(LinearLayoutManager layoutManager, int position, int kind) {
        this.kind = kind;
        this.layoutManager = layoutManager;
        this.position = position;
    }

    @Override
    public final void run() {
        View view = this.layoutManager.findViewByPosition(this.position);
        if (view != null) {
            view.requestFocus();
        }
    }
}
