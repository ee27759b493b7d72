/*
 * Runs one background job chosen by mode, mostly around a supervised native proxy process. Mode 3
 * and the default branch share state through ProcessHolder: the loop publishes its thread and
 * current Process there, and a restart interrupts that thread, destroys the process and, after a
 * pause, starts a fresh loop thread. Mode 0 only hands mode 1 to a short-lived pool, and mode 2
 * changes the decoder setting and fires the player's end-of-file callback.
 */
package app.proxy;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.profileinstaller.ProfileInstaller;

import app.epg.AppSettings;
import executor.TaskExecutor;
import kotlin.collections.ArraysKt;
import app.playback.PlayerState;
import proxy.ProcessHolder;
import kotlin.jvm.functions.Function0;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Mode selects the job: 0 queues mode 1 on a new pool, 1 writes the ART profile, 2 falls back to EXO, 3 runs
 * the proxy loop, anything else restarts it.
 */
public final class MihomoTask implements Runnable {
    public final int mode;
    public final Context context;

    // Profile installer results are not acted on.
    private static final ProfileInstaller.DiagnosticsCallback NO_DIAGNOSTICS = new ProfileInstaller.DiagnosticsCallback() {
        @Override
        public void onDiagnosticReceived(int code, Object data) {
        }

        @Override
        public void onResultReceived(int code, Object data) {
        }
    };

    public MihomoTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                TimeUnit unit = TimeUnit.MILLISECONDS;
                LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
                // With no core threads and an unbounded queue the pool still starts one worker for
                // the queued task, and a zero keep-alive ends it once idle.
                Executor subExecutor = new ThreadPoolExecutor(
                        0, 1, 0L, unit, workQueue
                );
                subExecutor.execute(new MihomoTask(this.context, 1));
                break;
            case 1:
                ProfileInstaller.writeProfile(this.context, new TaskExecutor(5), NO_DIAGNOSTICS);
                break;
            case 2:
                Toast.makeText(this.context, "设备不支持64位MPV内核，已自动切换到EXO", Toast.LENGTH_LONG).show();
                AppSettings.setDecoder("EXO");
                // Reading the callback into a local once keeps a concurrent reset to null from
                // striking between check and call.
                Function0 endOfFileCallback = PlayerState.endOfFileCallback;
                if (endOfFileCallback != null) {
                    endOfFileCallback.invoke();
                }
                break;
            case 3:
                try {
                    String nativeLibraryDir = this.context.getApplicationInfo().nativeLibraryDir;
                    File libFile = new File(nativeLibraryDir, "libmihomo.so");

                    // This break still runs the finally block, which destroys whatever process
                    // ProcessHolder holds.
                    if (!libFile.exists() || !libFile.canExecute()) {
                        Log.e("MihomoProxy", "Mihomo binary not found or not executable at: " + libFile.getAbsolutePath());
                        break;
                    }

                    File mihomoHome = new File(this.context.getFilesDir(), "mihomo");
                    mihomoHome.mkdirs();

                    File configFile = new File(mihomoHome, "config.yaml");
                    ProcessHolder.prepareConfig(configFile);

                    String[] command = {
                            libFile.getAbsolutePath(),
                            "-d", mihomoHome.getAbsolutePath(),
                            "-f", configFile.getAbsolutePath()
                    };

                    // Restart the process each time it exits until this thread is interrupted
                    ProcessHolder.loop = Thread.currentThread();
                    // The interrupt flag is checked only between runs; an interrupt during a run
                    // leaves through the exception paths below.
                    while (!Thread.currentThread().isInterrupted()) {
                        Log.d("MihomoProxy", "Starting Mihomo with command: " + ArraysKt.joinToString(command, ", ", "", "", -1, "...", null));

                        ProcessBuilder pb = new ProcessBuilder(command);
                        pb.directory(mihomoHome);
                        // Merging stderr lets the single reader drain both streams, so the child
                        // cannot stall on a full pipe.
                        pb.redirectErrorStream(true);
                        ProcessHolder.process = pb.start();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(ProcessHolder.process.getInputStream()));
                        String line;
                        // An interrupt does not wake readLine; destroying the child ends it with
                        // null or an IOException.
                        while ((line = reader.readLine()) != null) {
                            Log.d("MihomoProxy", line);
                        }
                        reader.close();

                        Process exitedProcess = ProcessHolder.process;
                        // After a restart's interrupt, waitFor or the sleep throws
                        // InterruptedException, leaving the loop; the process field may already be
                        // null, so null is logged.
                        Log.w("MihomoProxy", "Mihomo process exited with code " + (exitedProcess != null ? Integer.valueOf(exitedProcess.waitFor()) : null) + ". Restarting in 3 seconds...");
                        Thread.sleep(3000L);
                    }
                } catch (InterruptedException e) {
                    Log.d("MihomoProxy", "Mihomo proxy thread interrupted.");
                } catch (Exception e) {
                    Log.e("MihomoProxy", "Failed to start Mihomo proxy", e);
                } finally {
                    Process process = ProcessHolder.process;
                    if (process != null) {
                        process.destroy();
                    }
                    ProcessHolder.process = null;
                }
                break;
            default:
                // Stops any current loop and its process before a fresh loop is launched.
                Thread loop = ProcessHolder.loop;
                if (loop != null) {
                    loop.interrupt();
                }
                Process running = ProcessHolder.process;
                if (running != null) {
                    running.destroy();
                }
                // A non-null value after the pause means a loop registered a process meanwhile, so
                // no second loop starts.
                ProcessHolder.process = null;
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
                if (ProcessHolder.process != null) {
                    Log.d("MihomoProxy", "Mihomo proxy is already running.");
                } else {
                    new Thread(new MihomoTask(this.context, 3)).start();
                }
        }

    }

    // Lets a checked exception escape run(), which cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception is thrown unchecked; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
