package com.brivetor.tvplayer;

import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

/**
 * Receives the results of the X5 (TBS) core start and only logs them.
 */
public final class X5InitCallback implements QbSdk.PreInitCallback {
    @Override
    public final void onCoreInitFinished() {
        Log.d("TBS_X5", "X5 core init finished");
    }

    @Override
    public final void onViewInitFinished(boolean isX5) {
        // false means the X5 core did not load and the system WebView is used.
        Log.d("TBS_X5", "X5 view init finished, X5 core in use: " + isX5);
    }
}
