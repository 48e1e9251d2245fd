package com.ellelin.mobile.utils;

/**
 * Marks the classes that log by level name (DEBUG, INFO, WARN, ERROR).
 */
public interface LogLevels {
}
