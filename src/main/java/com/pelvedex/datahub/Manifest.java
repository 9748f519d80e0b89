/*
 * Exposes one permission name as a string constant inside a nested permission class.
 */
package com.pelvedex.datahub;

public final class Manifest { 
    public static final class permission {
        public static final String MAPS_RECEIVE="com.pelvedex.globilab.permission.MAPS_RECEIVE";
    }
}
