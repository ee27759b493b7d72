/*
 * Opens a named asset as a stream and hands coded messages to an executor, reporting compressed
 * assets to a LoadCallback. The constructor fixes every field used later, including an
 * SDK-dependent byte array.
 */
package app.proxy;

import android.content.res.AssetManager;
import android.os.Build;

import dispatch.DispatchTask;
import executors.TaskExecutor;
import app.proxy.b_2;
import app.proxy.d;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetFileOpener {
    public final String assetName;
    public final File cacheFile;
    public final Executor executor;
    public final LoadCallback callback;
    public final byte[] sdkKey;
    public boolean released = false;
    public b_2[] pendingTasks;
    public byte[] buffer;

    public AssetFileOpener(AssetManager assetManager, TaskExecutor executor, LoadCallback callback, String assetName, File cacheFile) {
        this.executor = executor;
        this.callback = callback;
        this.assetName = assetName;
        this.cacheFile = cacheFile;
        byte[] sdkKey = null;
        // API levels share arrays in bands: 24–25, 26, 27, 28–30 and 31–34; any other level, such
        // as 23 or 35, leaves sdkKey null.
        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 34) {
            switch (Build.VERSION.SDK_INT) {
                case 24:
                case 25:
                    sdkKey = d.h;
                    break;
                case 26:
                    sdkKey = d.g;
                    break;
                case 27:
                    sdkKey = d.f;
                    break;
                case 28:
                case 29:
                case 30:
                    sdkKey = d.e;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    sdkKey = d.d;
                    break;
            }
        }
        this.sdkKey = sdkKey;
    }

    public final FileInputStream openAsset(AssetManager assetManager, String assetName) throws IOException {
        FileInputStream assetInputStream = null;
        try {
            assetInputStream = assetManager.openFd(assetName).createInputStream();
        } catch (FileNotFoundException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("compressed")) {
                callback.onCompressed();
            }
        }
        return assetInputStream;
    }

    public final void dispatch(int what, Serializable obj) {
        // The task carries this opener, the code and the payload, and runs on the executor instead
        // of the calling thread.
        DispatchTask task = new DispatchTask(this, what, obj, 3);
        this.executor.execute(task);
    }
}
