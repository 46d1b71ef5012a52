/*
 * Holds the custom C2D_MESSAGE permission name as a string constant in a nested class.
 */
package com.fenrovia;

public final class Manifest {
    public static final class permission {

        public final static String C2D_MESSAGE = "wd.fenrovia.shapeeditor.permission.C2D_MESSAGE";
    }
}
