/*
 * Maps a resource name and type to its numeric id in the app's package, using the context held by
 * TownMapApplication. The 0 that getIdentifier returns for an unknown name becomes a checked
 * ResourceNotFoundException whose message is type/name. Each public method fixes the type and
 * delegates to the one private lookup, so every caller has to handle the exception.
 */
package org.prirerel.mapyourtown;

import android.content.Context;

/** Looks up resource ids by name; an unknown name raises ResourceNotFoundException. */
public final class ResourceLookup {

    public static class ResourceNotFoundException extends Exception {
        public ResourceNotFoundException(String message) {
            super(message);
        }
    }

    private ResourceLookup() {
    }

    private static int id(String name, String type) throws ResourceNotFoundException {
        Context context = TownMapApplication.getContext();
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        // getIdentifier gives 0 when nothing matches, so stringId("missing") throws with the
        // message "string/missing".
        if (id == 0)
            throw new ResourceNotFoundException(type + "/" + name);
        return id;
    }

    public static int stringId(String name) throws ResourceNotFoundException { return id(name, "string"); }
    public static int drawableId(String name) throws ResourceNotFoundException { return id(name, "drawable"); }
    public static int viewId(String name) throws ResourceNotFoundException { return id(name, "id"); }
    public static int layoutId(String name) throws ResourceNotFoundException { return id(name, "layout"); }
    public static int arrayId(String name) throws ResourceNotFoundException { return id(name, "array"); }
    public static int attrId(String name) throws ResourceNotFoundException { return id(name, "attr"); }
    public static int colorId(String name) throws ResourceNotFoundException { return id(name, "color"); }
    public static int mipmapId(String name) throws ResourceNotFoundException { return id(name, "mipmap"); }
}
