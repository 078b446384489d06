/*
 * Declares one permission name, C2D_MESSAGE, as a compile-time string constant.
 */
package com.galnenia.GalneniaAuthPlugin;

public final class Manifest {
     public static final class permission {    	 
        public static final String C2D_MESSAGE="com.galnenia.toramonline.permission.C2D_MESSAGE";
    }
}
