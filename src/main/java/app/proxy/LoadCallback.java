package app.proxy;

/**
 * Receiver for loader events; compression is reported apart through onCompressed.
 */
public interface LoadCallback {
    void onEvent(int i, Object object);

    /**
     * Called when the asset file is detected to be compressed.
     */
    void onCompressed();
}
