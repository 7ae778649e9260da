/*
 * Resolves resource ids at run time by name and type in the context's own package, using
 * Resources.getIdentifier. Each get...Id method is a plain alias of its get... counterpart.
 * getIdentifier returns 0 when no resource has that name and type. Every call repeats the lookup
 * by name; nothing is cached.
 */
package com.peldelia.gamelunesdk.util;

import android.content.Context;

/**
 * Finds the app's resource ids by name, so the SDK code needs no generated R class.
 */
public class ResourceUtil {

    private static int getIdentifier(Context context, String name, String type) {
        // Looks up names in the app's own package, so the resources must be merged into the host
        // app under exactly these names.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name);
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getLayoutId(Context context, String name) {
        return getLayout(context, name);
    }

    public static int getString(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getStringId(Context context, String name) {
        return getString(context, name);
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getDrawableId(Context context, String name) {
        return getDrawable(context, name);
    }

    public static int getStyle(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getStyleId(Context context, String name) {
        return getStyle(context, name);
    }

    public static int getAnim(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }
}
