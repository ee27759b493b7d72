package app.channels;

/**
 * One entry of the settings menu grid. key tells MenuActions what the entry does; url is set only
 * for entries that stand for a subscription or an EPG source.
 */
public final class MenuItem {
    public final String title;
    public final String key;
    public final String url;

    public MenuItem(String title, String key, String url) {
        this.title = title;
        this.key = key;
        this.url = url;
    }
}
