/*
 * Records one resolved config entry: the key, the raw value as found, which source supplied it and
 * optional detail text. SysConfig builds these through the static factories, value() decrypts
 * through the owning config on each read, and toString() gives a one-line label that masks secret
 * keys.
 */
package com.jalrenor.sysconf;

record ConfigValueSource(SysConfig config, String key, String value, Source source, String details) {

    private enum Source {
        SYSTEM_PROPERTIES("System Property"),
        ENVIRONMENT("Environment Variable"),
        FILE("File"),
        DEFAULT("Default Value");

        private final String description;

        Source(String description) {
            this.description = description;
        }

        private String getDescription() {
            return description;
        }
    }

    static ConfigValueSource defaultSource(SysConfig config, String key, String defaultValue) {
        return new ConfigValueSource(config, key, defaultValue, Source.DEFAULT, "");
    }

    static ConfigValueSource systemPropertySource(SysConfig config, String key, String value) {
        return new ConfigValueSource(config, key, value, Source.SYSTEM_PROPERTIES, "");
    }

    static ConfigValueSource environmentSource(SysConfig config, String key, String value) {
        // Only environment entries carry detail: the environment variable name derived from the
        // key.
        return new ConfigValueSource(config, key, value, Source.ENVIRONMENT, EnvVarsSource.toEnvVarKey(key));
    }

    static ConfigValueSource fileSource(SysConfig config, String key, String value) {
        return new ConfigValueSource(config, key, value, Source.FILE, "");
    }


    @Override
    public String value() {
        return config.decrypt(key, value);
    }

    public String details() {
        // The factories pass an empty string here, which comes back unchanged, so nothing follows
        // the source name in toString().
        return details == null||details.isBlank()?details:": "+details;
    }

    @Override
    public String toString() {
        return String.format("%s (%s%s): %s", key, source.getDescription(), details(),
                config.isSecretKey(key) ? "*****" : value());
    }
}
