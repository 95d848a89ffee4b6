package com.lannerel.guccimane;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the app's themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that the attribute gives in the context's theme, or 0 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : 0;
    }

    /**
     * The resource that the attribute refers to in the context's theme, or 0 when it is not set.
     */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The primary text colour of the given theme style: the colour that reads on its background.
     */
    public static int resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /**
     * The colour of an active control drawn on a bar whose text colour is given: that colour, opaque.
     */
    public static int contrastColor(int textColor) {
        return textColor | 0xFF000000;
    }

    /**
     * The colour of an inactive control: the text colour at half strength, or the default when no
     * text colour is known.
     */
    public static int contrastColor(int textColor, int defaultColor) {
        if (textColor == 0) {
            return defaultColor;
        }
        return (textColor & 0x00FFFFFF) | 0x80000000;
    }
}
