package net.belnelio.logpushlib;

public final class Manifest {

    public static final class permission {
        /**
         * Same permission string as in com.galnenia.googlesigninmodule.Manifest.
         */
        public static final String C2D_MESSAGE = "com.galnenia.toramonline.permission.C2D_MESSAGE";
    }
}
