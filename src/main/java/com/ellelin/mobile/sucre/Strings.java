/*
 * Static string helpers: a null-or-empty test, filling of "{}" placeholders, and joining items
 * with a separator.
 */
package com.ellelin.mobile.sucre;

public final class Strings {
    private Strings() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Fills each "{}" with the next arg; holes without an arg stay as they are.
     */
    public static String format(String pattern, Object... args) {
        StringBuilder result = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int hole;
        // Stops at whichever runs out first, holes or args. For example, format("{} and {}", 1)
        // gives "1 and {}", and format("{}", 1, 2) drops the 2.
        while (argIndex < args.length && (hole = pattern.indexOf("{}", from)) >= 0) {
            result.append(pattern, from, hole).append(args[argIndex++]);
            from = hole + 2;
        }
        // Copies the text after the last filled hole, which includes any unfilled holes.
        return result.append(pattern.substring(from)).toString();
    }

    public static String join(String separator, Iterable<?> items) {
        StringBuilder result = new StringBuilder();
        for (Object item : items) {
            // The separator goes before every item after the first, so joining a, b, c with ", "
            // gives "a, b, c".
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(item);
        }
        return result.toString();
    }
}
