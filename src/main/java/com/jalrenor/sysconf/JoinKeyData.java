/*
 * Immutable value holding a join key, a text naming where it came from, and a verify flag.
 * Instances come only through the builder, whose setters each return the builder so calls can
 * chain before build().
 */
package com.jalrenor.sysconf;

/**
 * A join key with where it was read from, and whether it still has to be verified.
 */
public class JoinKeyData {
    private final String key;
    private final String source;
    private final boolean shouldVerify;

    /**
     * Private, so build() is the only way to make one; anything the builder never set stays null
     * or false.
     */
    private JoinKeyData(String key, String source, boolean shouldVerify) {
        this.key = key;
        this.source = source;
        this.shouldVerify = shouldVerify;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getKey() {
        return key;
    }

    public String getSource() {
        return source;
    }

    public boolean isShouldVerify() {
        return shouldVerify;
    }

    public static class Builder {
        private String key;
        private String source;
        private boolean shouldVerify;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder shouldVerify(boolean shouldVerify) {
            this.shouldVerify = shouldVerify;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current fields, so later setter calls
         * don't change results already built.
         */
        public JoinKeyData build() {
            return new JoinKeyData(key, source, shouldVerify);
        }
    }
}
