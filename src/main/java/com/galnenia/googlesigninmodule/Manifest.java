package com.galnenia.googlesigninmodule;

/**
 * Holds the C2D_MESSAGE permission string that the host application declares.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Same value as the copy in net.belnelio.logpushlib.Manifest.
         */
        public static final String C2D_MESSAGE = "com.galnenia.toramonline.permission.C2D_MESSAGE";
    }
}
