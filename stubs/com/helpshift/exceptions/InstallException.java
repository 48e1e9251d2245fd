/*
 * Stand-in for Helpshift's InstallException: install was given invalid arguments.
 */
package com.helpshift.exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
