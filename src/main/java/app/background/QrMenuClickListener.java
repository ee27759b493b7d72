/*
 * Handles a button in a choice dialog. Each kind first dismisses the dialog. Kind 1 then opens the
 * text input dialog, while every other kind starts the local web server and shows a QR code for
 * its address on port 8080 under a kind-specific title.
 */
package app.background;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.brivetor.tvplayer.MainActivity;

public final class QrMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;
    public final MainActivity activity;

    public QrMenuClickListener(AlertDialog alertDialog, MainActivity activity, int kind) {
        this.kind = kind;
        this.dialog = alertDialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        Dialog dialog = this.dialog;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                dialog.dismiss();
                activity.startWebServer();
                // The server is started before the QR code is shown, so the LAN address already
                // answers when scanned.
                activity.showQrCodeDialog("http://" + MainActivity.getLocalIpAddress() + ":8080", "扫码/局域网推送高级设置");
                break;
            case 1:
                dialog.dismiss();
                activity.showInputDialog();
                break;
            case 2:
                dialog.dismiss();
                activity.startWebServer();
                activity.showQrCodeDialog("http://" + MainActivity.getLocalIpAddress() + ":8080", "扫码添加/推送订阅源");
                break;
            default:
                dialog.dismiss();
                activity.startWebServer();
                activity.showQrCodeDialog("http://" + MainActivity.getLocalIpAddress() + ":8080", "扫码添加/推送EPG");
                break;
        }
    }
}
