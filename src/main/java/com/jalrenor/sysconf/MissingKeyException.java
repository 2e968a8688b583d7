package com.jalrenor.sysconf;

/**
 * Thrown when a required config key has no value in any source.
 */
public class MissingKeyException extends RuntimeException {

    /**
     * The message names the key but never its value.
     */
    public MissingKeyException(String key) {
        super("Missing config key '" + key + "'");
    }
}
