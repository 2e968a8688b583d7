package com.jalrenor.sysconf;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Provides generic access to your applications's configuration. Configuration could be in the form of key-value pairs stored in a yaml file,
 * system properties or environment variables.
 * On creation, takes the jfrog product home directory, or detects it from system properties or environment variables.
 * Since the yaml file, system properties and environment variables can supply the same config entry, following hierarchy is maintained as far as fetching
 * value for key is concerned.
 * - system properties
 * - environment variables
 * - yaml file
 *
 */
public class SysConfig {

    public static final String SYS_PROP_JF_PRODUCT_HOME = SysPropsSource.toSysPropsKey(SysConfigConstants.KEY_JF_PRODUCT_HOME);
    private final SysPropsSource sysPropsSource;

    private final EnvVarsSource envVarsSource;
    private final SysYamlSource yamlSource;
    private final Map<String, String> defaults;
    private final SysLayout sysLayout;
    private final SysConfigDecryptionHandler decryptionHandler;
    private final SysConfigHelper sysConfigHelper;
    private final SecretKeyMatcher secretKeyMatcher;

    protected SysConfig(
            String jfrogProductHome,
            InputStream yamlFile,
            Map<String, String> defaults,
            Map<String, String> testEnvVars) {
        this(jfrogProductHome, yamlFile, defaults, testEnvVars, null);
    }

    protected SysConfig(
            String jfrogProductHome,
            InputStream yamlFile,
            Map<String, String> defaults,
            Map<String, String> testEnvVars,
            SecretKeyMatcher secretKeyMatcher) {
        this.sysPropsSource = new SysPropsSource();
        this.envVarsSource = testEnvVars == null ? new EnvVarsSource() : new EnvVarsSource(testEnvVars);
        // The home dir must be resolved before the yaml source is built, because the default
        // system.yaml is looked up under the layout's product etc dir.
        this.sysLayout = new SysLayout(getOrDetectAbsoluteHomeDir(jfrogProductHome, sysPropsSource, envVarsSource), "system"); // hard coding as this is the default assumption
        this.defaults = defensiveCopyOfDefaults(defaults);
        this.yamlSource = createYamlSource(yamlFile);
        // The decryption handler and helper take "this" while construction is still running, so
        // they must not read config values from inside their constructors.
        this.decryptionHandler = new SysConfigDecryptionHandler(this);
        this.sysConfigHelper = new SysConfigHelper(this, sysLayout);
        this.secretKeyMatcher = secretKeyMatcher == null ? new DefaultSecretKeyMatcher() : secretKeyMatcher;
    }

    /**
     * If key is present as system property or environment variable or in yaml, returns that value. In case of not present there,
     * returns the value if found in defaults. If user wants to override a default, key has to be present in
     * system properties or environment variables or yaml file.
     *
     * @param key The key part of key-value pair in the config entry.
     * @return Optional of config value
     */
    public Optional<String> get(@Nonnull String key) {
        return getConfigValueSource(key).map(ConfigValueSource::value);
    }

    private Optional<ConfigValueSource> getConfigValueSource(@Nonnull String key) {
        Objects.requireNonNull(key, "Config key cannot be null");
        // Lookup order: non-default sources for the exact key, then non-default sources for the
        // shared key, then defaults for the exact key, then defaults for the shared key. An
        // explicit shared value therefore beats a default for the exact key.
        Optional<ConfigValueSource> value = getFromNonDefaultSources(key);
        if (value.isEmpty()) {
            value = getSharedFromNonDefaultSources(key);
        }
        if (value.isEmpty())  {
            // if not yet found, let's try to return the value from defaults
            value = Optional.ofNullable(defaults.get(key)).map(v -> ConfigValueSource.defaultSource(this, key, v));
        }
        if (value.isEmpty()) {
            // if still not yet found, let's try looking for the shared variant in the defaults
            value = Optional.of(toSharedKey(key)).map(defaults::get).map(v -> ConfigValueSource.defaultSource(this, key, v));
        }
        return value;
    }

    /**
     * Creates a printable, non-sensitive, list of effective value for each key known to system.
     * For each key it prints where it was taken from.
     *
     * @return Printable list of effective key-value pairs
     */
    public String printableEffectiveConfig() {
        // Only keys present in defaults are listed, so a key set only through a file, property or
        // variable and absent from defaults is never printed.
        return defaults.keySet().stream()
                .map(this::getConfigValueSource)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(ConfigValueSource::toString)
                .sorted()
                .collect(Collectors.joining("\n"));
    }

    public String get(String key, String defaultValue) {
        return get(key).orElse(defaultValue);
    }

    /**
     * A missing key falls back to the default's string form. A present value that is not a valid
     * number throws NumberFormatException rather than using the default.
     */
    public int getInt(String key, int defaultValue) {
        String result = get(key, String.valueOf(defaultValue));
        return Integer.parseInt(result);
    }

    public long getLong(String key, long defaultValue) {
        String result = get(key, String.valueOf(defaultValue));
        return Long.parseLong(result);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String result = get(key, String.valueOf(defaultValue));
        // Any value other than a case-insensitive "true" parses as false, even when the default is
        // true.
        return Boolean.parseBoolean(result);
    }

    public String getOrFail(String key) {
        return get(key)
                .orElseThrow(() -> new MissingKeyException(key));
    }

    /**
     * Helper methods providing predefined and tested logic to typical queries on SysConfig
     */
    public SysConfigHelper helper() {
        return sysConfigHelper;
    }

    /**
     * System properties win over environment variables, which win over yaml. The first non-null
     * value is returned, so an empty string still counts as present.
     */
    private Optional<ConfigValueSource> getFromNonDefaultSources(@Nonnull String key) {
        // look in system properties
        String value = sysPropsSource.get(key);
        if (value!=null) {
            return Optional.of(ConfigValueSource.systemPropertySource(this, key, value));
        }

        // look in environment variables
        value = envVarsSource.get(key);
        if (value!=null) {
            return Optional.of(ConfigValueSource.environmentSource(this, key, value));
        }

        // look in yaml
        value = yamlSource.get(key);
        if (value!=null) {
            return Optional.of(ConfigValueSource.fileSource(this, key, value));
        }
        return Optional.empty();
    }

    /**
     * Converts a key to its shared counterpart.
     *
     * @param key key to convert to its shared variant.
     *            for example, convert xray.database.url to shared.database.url.
     *            If given key does not start with a section it remains unchanged.
     *            If given key is already shared key it remains unchanged.
     * @return The shared key.
     */
    protected String toSharedKey(String key) {
        // Only the part before the first dot is replaced. For example "xray.database.url" becomes
        // "shared.database.url". A key with no dot, or one starting with a dot (index 0), is
        // returned unchanged.
        int firstPartIndex = key.indexOf('.');
        return firstPartIndex > 0 ? "shared" + key.substring(firstPartIndex) : key;
    }

    /**
     * Provides an easy access to the jfrog product home dir.
     *
     * @return Path to the jfrog product home dir folder.
     */
    public Path getHomeDir() {
        return sysLayout.getHomeDir().toPath();
    }

    private Optional<ConfigValueSource> getSharedFromNonDefaultSources(@Nonnull String key) {
        String sharedKey = toSharedKey(key);
        return sharedKey.equals(key) ? Optional.empty() : getFromNonDefaultSources(sharedKey);
    }

    private Map<String, String> defensiveCopyOfDefaults(Map<String, String> defaults) {
        return defaults == null ? Maps.newHashMap() : Maps.newHashMap(defaults);
    }

    private SysYamlSource createYamlSource(InputStream yamlStream) {
        if (yamlStream == null) {
            // With no stream given, system.yaml is read from the default location. If that file
            // does not exist the stream stays null and goes to SysYamlSource as null.
            yamlStream = getSystemYamlFromDefaultLocation();
        }

        return new SysYamlSource(yamlStream);
    }

    private InputStream getSystemYamlFromDefaultLocation() {
        FileInputStream yamlStream = null;
        File systemYamlFile = new File(sysLayout.getProductEtc(), "system.yaml");
        if (systemYamlFile.exists()) {
            try {
                yamlStream = new FileInputStream(systemYamlFile);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        }

        return yamlStream;
    }

    static Path detectJFrogProductHome(SysPropsSource propsSource, EnvVarsSource envSource) {
        // A system property takes precedence over the environment variable for the home dir. With
        // neither set, construction fails.
        String artHome = propsSource.get(SysConfigConstants.KEY_JF_PRODUCT_HOME);

        if (artHome == null) {
            artHome = envSource.get(SysConfigConstants.KEY_JF_PRODUCT_HOME);
        }

        if (artHome == null) {
            throw new IllegalStateException("Failed to create system config. JFrog product home wasn't supplied and couldn't be " +
                    "detected in environment variable '" + EnvVarsSource.toEnvVarKey(SysConfigConstants.KEY_JF_PRODUCT_HOME) +
                    "' or in system property '" + SysPropsSource.toSysPropsKey(SysConfigConstants.KEY_JF_PRODUCT_HOME) + "'");
        }

        return Paths.get(artHome);
    }

    public static File detectAbsoluteHomeDir() {
        final SysPropsSource sysPropsSource = new SysPropsSource();
        final EnvVarsSource envVarsSource = new EnvVarsSource();
        return getOrDetectAbsoluteHomeDir(null, sysPropsSource, envVarsSource);
    }

    private static File getOrDetectAbsoluteHomeDir(String jfrogProductHome, SysPropsSource propsSource,
                                                   EnvVarsSource envSource) {
        final Path homeDirPath;
        if (jfrogProductHome == null) {
            homeDirPath = detectJFrogProductHome(propsSource, envSource);
        } else {
            homeDirPath = Paths.get(jfrogProductHome);
        }
        // Relative paths resolve against the process working directory.
        return homeDirPath.toAbsolutePath().toFile();
    }

    /**
     * Decrypts any encrypted data inside provided configuration value using the decryption handler.
     *
     * @param key   configuration key which maps the current value.
     * @param value value possibly having encrypted content
     * @return decrypted value, or value as is when there is no decryption handler.
     */
    String decrypt(String key, String value) {
        // The decryption handler is always set in the constructor, so the null branch only guards
        // calls made before that assignment.
        return decryptionHandler == null ? value : decryptionHandler.decrypt(key, value);
    }

    boolean isSecretKey(String key) {
        return secretKeyMatcher.isSecretKey(key);
    }

    public static class Builder {
        private String jfrogProductHome;
        private InputStream yamlFile;
        private Map<String, String> defaults;
        private Map<String, String> testEnvVars;
        private SecretKeyMatcher secretKeyMatcher;

        public SysConfig build() {
            return new SysConfig(jfrogProductHome, yamlFile, defaults, testEnvVars, secretKeyMatcher);
        }

        public Builder withHome(String jfrogProductHome) {
            this.jfrogProductHome = jfrogProductHome;
            return this;
        }

        public Builder withSystemYaml(InputStream is) {
            this.yamlFile = is;
            return this;
        }

        public Builder withSystemYaml(File file) {
            // A missing file is silently ignored, which leaves the default system.yaml lookup in
            // effect.
            if (file.exists()) {
                try {
                    withSystemYaml(new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return this;
        }

        public Builder withDefaults(Map<String, String> defaults) {
            this.defaults = defaults;
            return this;
        }

        public Builder withMockEnvVars(Map<String, String> envVars) {
            this.testEnvVars = envVars;
            return this;
        }

        public Builder withSecretKeyMatcher(SecretKeyMatcher secretKeyMatcher) {
            this.secretKeyMatcher = secretKeyMatcher;
            return this;
        }
    }

    public interface SecretKeyMatcher {
        boolean isSecretKey(String key);
    }
}
