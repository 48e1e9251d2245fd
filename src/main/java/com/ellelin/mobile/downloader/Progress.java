/*
 * Callback contract for download progress, plus the error codes exchanged with native code by
 * ordinal. Error.cast turns an ordinal back into a constant: for example, cast(2) gives
 * INVALID_URI and cast(99) gives UNKNOWN.
 */
package com.ellelin.mobile.downloader;

public interface Progress {

    public void progressStart(long totalSize);

    public void progressUpdate(byte[] data);

    public void progressFinish();

    public void progressError(final Error error);

    enum Error {
        UNKNOWN,
        TIMED_OUT,
        INVALID_URI,
        IO_EXCEPTION,
        INTERNAL_ERROR,
        UNEXPECTED_STATUS_CODE;

        private String message = "";

        Error() {
        }

        Error(final String message) {
            this.message = message;
        }

        public static Error cast(final int codeIndex) {
            final Error[] values = values();
            for (final Error error : values) {
                if (error.ordinal() == codeIndex)
                    return error;
            }
            return UNKNOWN;
        }

        /**
         * Enum constants are singletons, so this replaces the message seen by every holder of that
         * constant and returns the same constant.
         */
        public Error setMessage(final String message) {
            this.message = message;
            return this;
        }

        public String getMessage() {
            return message;
        }
    }
}
