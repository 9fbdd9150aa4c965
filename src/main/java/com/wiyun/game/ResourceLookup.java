/*
 * Maps resource names to ids with Resources.getIdentifier in the app's package, so every call
 * needs WiGame.init to have run first. getIdentifier returns 0 when no resource has that name and
 * type, and getString then passes 0 to Context.getString, which throws
 * Resources.NotFoundException.
 */
package com.wiyun.game;

import android.content.Context;

/**
 * Finds the app's resources by name at run time. The library is compiled apart from the app, so it
 * cannot use the app's R; names are looked up in the app's package through the context that
 * WiGame.init keeps.
 */
public class ResourceLookup {
    /**
     * type is the resource type folder's name, such as "id", "layout" or "string".
     */
    private static int lookup(String name, String type) {
        Context context = WiGame.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(String name) {
        return lookup(name, "id");
    }

    public static int getLayout(String name) {
        return lookup(name, "layout");
    }

    public static int getStringId(String name) {
        return lookup(name, "string");
    }

    public static String getString(String name) {
        return WiGame.getContext().getString(getStringId(name));
    }
}
