/*
 * Maps a dotted key to an environment variable name and looks it up, either in the process
 * environment or in a map passed in.
 */
package com.jalrenor.sysconf;

import java.util.Locale;
import java.util.Map;

/**
 * Reads config values from environment variables, for example "shared.node.id" from JF_SHARED_NODE_ID.
 */
class EnvVarsSource {
    private final Map<String, String> envVars;

    EnvVarsSource() {
        this(System.getenv());
    }

    EnvVarsSource(Map<String, String> envVars) {
        this.envVars = envVars;
    }

    /**
     * Locale.ROOT keeps the upper-casing the same under every default locale, so
     * "router.entrypoints.internalPort" becomes JF_ROUTER_ENTRYPOINTS_INTERNALPORT.
     */
    static String toEnvVarKey(String key) {
        return "JF_" + key.toUpperCase(Locale.ROOT).replace('.', '_');
    }

    String get(String key) {
        return envVars.get(toEnvVarKey(key));
    }
}
