package com.fendetia.facesdk.common;

import android.content.Context;

/**
 * Looks resources up by name (all SDK resources carry the prefix superid_), so the SDK needs no R
 * class of its own.
 */
public class MResource {

    public static int getLayoutId(Context context, String name) {
        return getIdByName(context, "layout", name);
    }

    public static int getStringId(Context context, String name) {
        return getIdByName(context, "string", name);
    }

    /**
     * @param type resource type: "id", "layout", "string", "drawable"...
     * @return the resource id, 0 if there is none by that name
     */
    public static int getIdByName(Context context, String type, String name) {
        // Names resolve in the host app's package, so every superid_ resource must be in the app's
        // merged resources or this yields 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
