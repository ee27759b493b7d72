package app.background;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class FocusItemRunnable implements Runnable {
    public final int kind;
    public final LinearLayoutManager layoutManager;
    public final int position;

    public FocusItemRunnable(LinearLayoutManager lm, int pos, int kind) {
        this.kind = kind;
        this.layoutManager = lm;
        this.position = pos;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int position = this.position;
        LinearLayoutManager layoutManager = this.layoutManager;
        switch (kind) {
            case 0:
                View view = layoutManager.findViewByPosition(position);
                if (view != null) {
                    view.requestFocus();
                }
                break;
            default:
                View v = layoutManager.findViewByPosition(position);
                if (v != null) {
                    v.requestFocus();
                }
                break;
        }
    }
}
