package com.ellelin.mobile.security;

import java.io.IOException;

/**
 * The encrypted data is not in the expected format or fails its checksum.
 */
public class EncryptionFormatException extends IOException {
}
