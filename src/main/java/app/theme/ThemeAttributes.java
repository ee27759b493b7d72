package app.theme;

/**
 * Holds constants only; being abstract, it cannot be instantiated directly.
 */
public abstract class ThemeAttributes {
    // Framework and app theme attribute ids, resolved together as one styleable set
    public static final int[] themeAttrs = {android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 2130837516, 2130837517, 2130837518, 2130837519,
            2130837520, 2130837536, 2130837545, 2130837562, 2130837563};
}
