package com.brivetor.tvplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import h6.e0_2;
import h6.f_2;
import h6.g_2;
import h6.j_2;
import h6.m_2;
import h6.n0_2;

import is.xyz.mpv.MPVLib;

import j.a_2;

import j6.e;

import java.util.HashMap;
import java.util.Map;

import v5.m0_2;

public final class TvPlayerApplication extends Application {

    public static final int defaultMode = 0;

    @Override
    public final void onCreate() {
        super.onCreate();

        // 预加载 MPV 原生库
        try {
            // Any Throwable, including native link errors, is only logged, so a failed library
            // load never stops application startup.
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

        Map<String, Object> existingConfig = g_2.s;
        // A map that already exists is merged into rather than replaced, so keys set earlier are
        // kept and only these two are overwritten.
        if (existingConfig == null) {
            g_2.s = config;
        } else {
            try {
                existingConfig.putAll(config);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // =================================================================
        // 2. 【关键】动态开关控制：仅在启用时启动 X5
        // =================================================================
        SharedPreferences prefs = getSharedPreferences("iptv_settings", MODE_PRIVATE);
        // A missing key reads as false, so X5 stays off until this setting is explicitly enabled.
        boolean enableX5 = prefs.getBoolean("enable_tbs_x5", false);

        if (enableX5) {
            Context context = getApplicationContext();
            a_2 preInitCallback = new a_2(this);
            e.f(context);
            // This returns from onCreate, so no X5 setup below runs.
            if (context == null) {
                e.c("QbSdk", "initX5Environment,context=null");
                return;
            }

            // 旧版本插件配置清理逻辑
            try {
                if (context.getApplicationInfo().packageName.contains("com.tencent.portfolio")) {
                    e.d("QbSdk", "clearPluginConfigFile #1");
                    String oldAppVersionName = ((SharedPreferences) j_2.u(context).n).getString("app_versionname", null);
                    String newAppVersionName = context.getPackageManager().getPackageInfo("com.tencent.portfolio", 0).versionName;
                    e.d("QbSdk", "clearPluginConfigFile oldAppVersionName is " + oldAppVersionName + " newAppVersionName is " + newAppVersionName);
                    // The settings are cleared only when a stored name exists and lacks the
                    // installed version name; no stored name means no clearing.
                    if (oldAppVersionName != null && !oldAppVersionName.contains(newAppVersionName)) {
                        SharedPreferences sp = context.getSharedPreferences("plugin_setting", 0);
                        if (sp != null) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.clear();
                            // commit writes synchronously on this thread, unlike apply.
                            editor.commit();
                            e.d("QbSdk", "clearPluginConfigFile done");
                        }
                    }
                }
            } catch (Throwable th) {
                e.d("QbSdk", "clearPluginConfigFile error is " + th.getMessage());
            }

            g_2.p = new m0_2(context, 1, preInitCallback);

            if (com.tencent.smtt.sdk.a_2.u(context)) {
                 boolean z = false;
                 if (e0_2.f == 0) {
                     z = true;
                 }
                 n0_2.e().r(context, z);
            }
            m_2.r(context, new f_2(context, preInitCallback));
        } else {
            Log.d("TBS_X5", "X5 Core is disabled by user. Using system WebView.");
        }
    }
}
