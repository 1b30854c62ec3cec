/*
 * Holds one permission name string as a nested-class constant.
 */
package com.fentetra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.ristoranti.mobilestore.permission.C2D_MESSAGE";
    }
}
