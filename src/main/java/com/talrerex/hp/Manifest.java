/*
 * Declares the app's MAPS_RECEIVE permission name as a constant that code can refer to.
 */
package com.talrerex.hp;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.talrerex.hp.permission.MAPS_RECEIVE";
    }
}
