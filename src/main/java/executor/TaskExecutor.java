package executor;

import java.util.concurrent.Executor;

/**
 * Executor handed to library callbacks (WebView proxy changes, profile writing). The kind only
 * tells the callers apart; every command runs at once on the calling thread.
 */
public final class TaskExecutor implements Executor {
    public final int kind;

    public TaskExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
