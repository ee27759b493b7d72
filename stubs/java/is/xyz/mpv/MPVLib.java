// STAND-IN: the MPV native player (is.xyz.mpv, libmpv) is not served by any package registry.
// This plain class has only the members the app calls. It plays nothing: it keeps what it is told
// (options, properties, commands, the last loaded file, observers) so that a run can read it back.
package is.xyz.mpv;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MPVLib {
    public static final MPVLib INSTANCE = new MPVLib();

    public static final int MPV_FORMAT_NONE = 0;
    public static final int MPV_FORMAT_STRING = 1;
    public static final int MPV_FORMAT_FLAG = 3;
    public static final int MPV_FORMAT_INT64 = 4;
    public static final int MPV_FORMAT_DOUBLE = 5;

    public final Map<String, String> options = new LinkedHashMap<>();
    public final Map<String, String> properties = new LinkedHashMap<>();
    public final Map<String, Integer> observedProperties = new LinkedHashMap<>();
    public final List<String[]> commands = new ArrayList<>();
    public final List<EventObserver> observers = new ArrayList<>();
    public String lastLoadedFile;
    public Surface surface;
    public boolean created;
    public boolean initialized;

    private MPVLib() {
    }

    public interface EventObserver {
        void event(int eventId);

        void eventProperty(String property);

        void eventProperty(String property, long value);

        void eventProperty(String property, String value);

        void eventProperty(String property, double value);

        void eventProperty(String property, boolean value);
    }

    public synchronized void loadLibraries(Context context) {
    }

    public synchronized void create(Context context) {
        created = true;
    }

    public synchronized void init() {
        initialized = true;
    }

    public synchronized void destroy() {
        created = false;
        initialized = false;
        observers.clear();
        observedProperties.clear();
    }

    public synchronized void attachSurface(Surface surface) {
        this.surface = surface;
    }

    public synchronized void detachSurface() {
        this.surface = null;
    }

    public synchronized void command(String[] cmd) {
        commands.add(cmd);
        if (cmd.length > 1 && "loadfile".equals(cmd[0])) {
            lastLoadedFile = cmd[1];
        }
    }

    /**
     * Always returns 0 and stores any name in this stub; libmpv returns a negative error code for
     * an unknown option or a bad value.
     */
    public synchronized int setOptionString(String name, String value) {
        options.put(name, value);
        return 0;
    }

    public synchronized void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Returns only what setPropertyString stored, or null; real mpv reports live player state such
     * as playback position.
     */
    public synchronized String getPropertyString(String name) {
        return properties.get(name);
    }

    public synchronized void observeProperty(String name, int format) {
        observedProperties.put(name, format);
    }

    public synchronized void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    public synchronized void removeObserver(EventObserver observer) {
        observers.remove(observer);
    }
}
