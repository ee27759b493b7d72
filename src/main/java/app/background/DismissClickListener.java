package app.background;

import android.content.DialogInterface;

import com.brivetor.tvplayer.MainActivity;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                int marker = MainActivity.companionMarker;
                dialog.cancel();
                break;
            case 1:
                int marker2 = MainActivity.companionMarker;
                dialog.dismiss();
                break;
            case 2:
                int marker3 = MainActivity.companionMarker;
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
