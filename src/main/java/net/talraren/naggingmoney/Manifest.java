/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package net.talraren.naggingmoney;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="net.talraren.naggingmoney.permission.C2D_MESSAGE";
    }
}
