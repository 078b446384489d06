/*
 * Holds one permission name constant in an Android-style Manifest.permission nesting.
 */
package net.nortavan.logpush;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE="com.galnenia.toramonline.permission.C2D_MESSAGE";
    }
}
