/*
 * Stand-in for Helpshift's All: the provider that brings in all of Helpshift's parts.
 */
package com.helpshift;

public final class All {
    private static final All instance = new All();

    private All() {
    }

    public static All getInstance() {
        return instance;
    }
}
