/*
 * Prepares the app process at startup: it stores the application context for script code, tries to
 * load the MPV native libraries, applies TBS class-loader settings, and starts the X5 web engine
 * only when a saved preference enables it. An MPV load failure is only logged, so startup goes on.
 */
package com.brivetor.tvplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

import is.xyz.mpv.MPVLib;

import java.util.HashMap;
import java.util.Map;

import script.ScriptManager;

public final class TvPlayerApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();
        // Stored before the remaining steps so it is already set when later startup work runs.
        ScriptManager.appContext = getApplicationContext();

        // 预加载 MPV 原生库
        try {
            MPVLib.INSTANCE.loadLibraries(this);
        } catch (Throwable t) {
            Log.e("TvPlayerApp", "MPV early load failed: " + t.getMessage());
        }

        // =================================================================
        // 1. TBS 类加载设置 (DexLoader)
        // =================================================================
        Map<String, Object> config = new HashMap();
        config.put("use_speedy_classloader", Boolean.TRUE);
        config.put("use_dexloader_service", Boolean.TRUE);

        // Applied before the X5 environment is initialized below.
        QbSdk.initTbsSettings(config);

        // =================================================================
        // 2. 【关键】动态开关控制：仅在启用时启动 X5
        // =================================================================
        SharedPreferences prefs = getSharedPreferences("iptv_settings", MODE_PRIVATE);
        // Defaults to false, so X5 stays off until the key is saved as true.
        boolean enableX5 = prefs.getBoolean("enable_tbs_x5", false);

        if (enableX5) {
            Context context = getApplicationContext();
            X5InitCallback preInitCallback = new X5InitCallback();
            // Returning here only skips X5 startup, since nothing follows it in onCreate.
            if (context == null) {
                Log.e("QbSdk", "initX5Environment,context=null");
                return;
            }

            QbSdk.initX5Environment(context, preInitCallback);
        } else {
            Log.d("TBS_X5", "X5 Core is disabled by user. Using system WebView.");
        }
    }
}
