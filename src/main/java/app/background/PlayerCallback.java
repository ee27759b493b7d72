package app.background;

import android.view.View;

import app.epg.AppSettings;

import com.brivetor.tvplayer.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Player state callbacks. Kind 0 (playing): hides the status text and removes leftover views
 * around the video view. Kind 1 (ended or failed): replays the same source when auto reconnect
 * is on, else switches to the next source. Both run on the UI thread.
 */
public final class PlayerCallback implements Function0<Unit> {
    public final MainActivity activity;
    public final int kind;

    public PlayerCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        MainActivity mainActivity = this.activity;
        if (this.kind == 0) {
            mainActivity.runOnUiThread(() -> {
                mainActivity.tvStatus.setVisibility(View.GONE);
                new MainActivityTask(mainActivity, 2).run();
            });
        } else {
            mainActivity.runOnUiThread(() -> {
                if (AppSettings.isAutoReconnect()) {
                    mainActivity.restorePlayback(mainActivity.selectedIndex, mainActivity.currentChannelIndex, mainActivity.currentUrlIndex);
                } else {
                    MainActivity.switchToNextSource(mainActivity);
                }
            });
        }
        return Unit.INSTANCE;
    }
}
