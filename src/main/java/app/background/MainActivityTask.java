/*
 * Runs one UI job on the main activity, chosen by kind. It can restore focus to the current
 * channel row, warn that WebView is too old, strip the player container down to the shared video
 * view, or report a timeout and switch to the next source.
 */
package app.background;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.playback.PlayerState;
import com.brivetor.tvplayer.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                View focusView = null;
                RecyclerView recyclerView = mainActivity.rvChannels;
                if (recyclerView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rvChannels");
                    throw null;
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // When there is no layout manager or the row is not laid out, focus falls back
                    // to the RecyclerView itself, so it still lands in the channel list.
                    focusView = layoutManager.findViewByPosition(mainActivity.currentChannelIndex);
                }
                if (focusView == null) {
                    focusView = recyclerView;
                }
                focusView.requestFocus();
                break;
            case 1:
                Toast.makeText(mainActivity, "当前设备的WebView版本过低不支持网页代理，该视频可能无法播放，请升级系统WebView组件", Toast.LENGTH_LONG).show();
                break;
            case 2:
                View view = PlayerState.videoView;
                ViewGroup viewGroup = mainActivity.playerContainer;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerContainer");
                    throw null;
                }
                // Remove every child of the player container except the current video view
                for (int childIndex = viewGroup.getChildCount() - 1; childIndex >= 0; childIndex--) {
                    // The loop walks from the last index down, so a removal does not shift indexes
                    // still to be visited. If videoView is null, areEqual never matches and every
                    // child is removed.
                    View childAt = viewGroup.getChildAt(childIndex);
                    if (!Intrinsics.areEqual(childAt, view)) {
                        viewGroup.removeView(childAt);
                    }
                }
                break;
            default:
                Toast.makeText(mainActivity, "连接超时，自动切换线路/节目", Toast.LENGTH_SHORT).show();
                // Any kind above 2 lands here, so an unknown kind also triggers a source switch.
                MainActivity.switchToNextSource(mainActivity);
                break;
        }
    }
}
