/*
 * Static map of decoded logo bitmaps keyed by URL, read by ChannelAdapter.
 */
package app.channels;

import java.util.HashMap;

public abstract class BitmapCache {
    public static final HashMap logoCache = new HashMap<>();
}
