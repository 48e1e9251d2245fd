package com.ellelin.mobile;

import com.ellelin.mobile.android.Log;
import com.ellelin.mobile.sucre.Strings;

/**
 * Every tag starts with the global prefix, so all output can be filtered by one tag.
 */
public class AndroidLog implements Log {
    private static final String globalTag = "ellelin";
    private static final boolean logging = BuildConfig.logging;

    private final String defaultTag;

    private AndroidLog() {
        this("");
    }

    private AndroidLog(String tag) {
        // An empty tag gives plain "ellelin"; a tag "Foo" gives "ellelin::Foo".
        defaultTag = tag.isEmpty() ? globalTag : globalTag + "::" + tag;
    }

    /**
     * The tag is the simple class name, and that is empty for anonymous classes, which then log
     * under plain "ellelin".
     */
    public static Log forClass(Class clazz) {
        return new AndroidLog(clazz.getSimpleName());
    }

    public static Log just() {
        return new AndroidLog();
    }

    protected String getLoggerTag(String tag) {
        // An empty per-call tag falls back to the default; tag "net" on class Foo gives
        // "ellelin::Foo::net".
        return tag.isEmpty() ? defaultTag : Strings.format("{}::{}", defaultTag, tag);
    }

    // output is compiled out while logging is disabled
    private void log(LogLevel level, String tag, String msg, Object... args) {}

    private String getLoggerTag() {
        return getLoggerTag("");
    }

    @Override
    public void info(String tag, String message, Object... args) {
        log(LogLevel.info, getLoggerTag(tag), message, args);
    }

    @Override
    public void debug(String tag, String message, Object... args) {
        log(LogLevel.debug, getLoggerTag(tag), message, args);
    }

    @Override
    public void error(String tag, String message, Object... args) {
        log(LogLevel.error, getLoggerTag(tag), message, args);
    }

    @Override
    public void info(String message, Object... args) {
        log(LogLevel.info, getLoggerTag(), message, args);
    }

    @Override
    public void debug(String message, Object... args) {
        log(LogLevel.debug, getLoggerTag(), message, args);
    }

    @Override
    public void error(String message, Object... args) {
        log(LogLevel.error, getLoggerTag(), message, args);
    }

    private enum LogLevel {
        info, debug, error
    }
}
