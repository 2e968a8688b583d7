/*
 * Answers common questions on top of SysConfig: master and join keys, key file paths, router-based
 * service URLs, and a few typed settings with fixed defaults. Lookups go through SysConfig.get, so
 * system properties, environment variables, the yaml file, shared-key fallbacks and defaults all
 * apply, and values come back decrypted. When no path is configured, key files are read from paths
 * built from SysLayout. The master key is the only state kept between calls.
 */
package com.jalrenor.sysconf;

import static com.jalrenor.sysconf.SysConfigConstants.ACCESS_SUFFIX;
import static com.jalrenor.sysconf.SysConfigConstants.ARTIFACTORY_SUFFIX;
import static com.jalrenor.sysconf.SysConfigConstants.BOOTSTRAP_KEY_READ_TIMEOUT_DEFAULT;
import static com.jalrenor.sysconf.SysConfigConstants.DISTRIBUTION_SUFFIX;
import static com.jalrenor.sysconf.SysConfigConstants.KEY_EXPOSE_APPLICATION_HEADERS;
import static com.jalrenor.sysconf.SysConfigConstants.KEY_JFROG_COLD_STORAGE_INSTANCE_URL;
import static com.jalrenor.sysconf.SysConfigConstants.KEY_JFROG_COLD_STORAGE_MODE_ENABLED;
import static com.jalrenor.sysconf.SysConfigConstants.KEY_ROUTER_EXTERNAL_PORT;
import static com.jalrenor.sysconf.SysConfigConstants.KEY_ROUTER_INTERNAL_PORT;
import static com.jalrenor.sysconf.SysConfigConstants.METADATA_SUFFIX;
import static com.jalrenor.sysconf.SysConfigConstants.REPLICATOR_SUFFIX;
import static com.jalrenor.sysconf.SysConfigConstants.ROUTER_DEFAULT_EXTERNAL_PORT;
import static com.jalrenor.sysconf.SysConfigConstants.ROUTER_DEFAULT_INTERNAL_PORT;
import static com.jalrenor.sysconf.SysConfigConstants.XRAY_SUFFIX;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper functions for SysConfig users, providing pre-implemented and tested logic.
 */
public class SysConfigHelper {
    private final SysConfig config;
    private final SysLayout sysLayout;
    /**
     * Cache for getMasterKey. The empty string means nothing has been found yet.
     */
    private String masterKey;

    SysConfigHelper(SysConfig config, SysLayout sysLayout) {
        this.config = config;
        this.sysLayout = sysLayout;
        this.masterKey = "";
    }

    public String getMasterKeyFile() {
        return getConfiguredMasterKeyFile().orElseGet(this::getDefaultMasterKeyFile);
    }

    /**
     * Returns the master key, taken from the configuration or else read from the master key file.
     * Once found, the key is cached.
     *
     * @return the trimmed master key, or empty if none was found.
     */
    public Optional<String> getMasterKey() {
        // A blank cache triggers a fresh lookup, so a lookup that found nothing is retried on
        // every call rather than cached.
        if (StringUtils.isBlank(masterKey)) {
            // The file is read only when the key is absent from configuration. A configured but
            // blank value trims to empty and the file is not consulted. Unlike the join key file,
            // the file content is not passed through decrypt.
            Optional<String> key = clearEmptyChars(
                    config.get(SysConfigConstants.KEY_MASTER_KEY)
                            .orElseGet(this::readMasterKeyFromFile));
            key.ifPresent(k -> masterKey = k);
            return key;
        }

        return Optional.of(masterKey);
    }

    public Optional<String> getJoinKey() {
        return clearEmptyChars(config.get(SysConfigConstants.KEY_JOIN_KEY)
                .orElseGet(this::readJoinKeyFromFile));
    }

    /**
     * Tried in this order: configured key, bootstrap file, then the join key file. Unlike
     * getJoinKey, each step drops blank values, so a configured key that is only whitespace falls
     * through to the files.
     */
    public Optional<JoinKeyData> getJoinKeyData() {
        return getJoinKeyDataFromSystemYaml()
                .or(this::getJoinKeyDataFromBootstrap)
                .or(this::getJoinKeyDataFromFile);
    }

    private Optional<JoinKeyData> getJoinKeyDataFromSystemYaml() {
        return config.get(SysConfigConstants.KEY_JOIN_KEY)
                .flatMap(this::clearEmptyChars)
                .map(key -> JoinKeyData.builder()
                        .source("system resource")
                        .shouldVerify(true)
                        .key(key).build());
    }

    private Optional<? extends JoinKeyData> getJoinKeyDataFromFile() {
        return Optional.ofNullable(readJoinKeyFromFile())
                .flatMap(this::clearEmptyChars)
                .map(key -> JoinKeyData.builder()
                        .source(getJoinKeyFile())
                        .shouldVerify(true)
                        .key(key).build());
    }

    private Optional<? extends JoinKeyData> getJoinKeyDataFromBootstrap() {
        String bootstrapJoinKeyFile = getBootstrapJoinKeyFile();
        // The bootstrap copy is the only source marked shouldVerify false.
        return Optional.ofNullable(
                config.decrypt(
                        SysConfigConstants.KEY_JOIN_KEY,
                        fileToString(new File(bootstrapJoinKeyFile))))
                .flatMap(this::clearEmptyChars)
                .map(key -> JoinKeyData.builder()
                        .source(bootstrapJoinKeyFile)
                        .shouldVerify(false)
                        .key(key).build());
    }

    public String getJoinKeyFile() {
        return getConfiguredJoinKeyFile().orElseGet(this::getDefaultJoinKeyFile);
    }

    public int getRouterExternalPort() {
        return config.getInt(KEY_ROUTER_EXTERNAL_PORT, ROUTER_DEFAULT_EXTERNAL_PORT);
    }

    public String getRouterUrl() {
        return "http://localhost:" + getRouterPort();
    }

    public int getRouterPort() {
        return config.getInt(KEY_ROUTER_INTERNAL_PORT, ROUTER_DEFAULT_INTERNAL_PORT);
    }

    public String getArtifactoryUrl() {
        return getRouterUrl() + ARTIFACTORY_SUFFIX;
    }

    public String getXrayUrl() {
        return getRouterUrl() + XRAY_SUFFIX;
    }

    public String getDistributionUrl() {
        return getRouterUrl() + DISTRIBUTION_SUFFIX;
    }

    public String getAccessUrl() {
        return getRouterUrl() + ACCESS_SUFFIX;
    }

    public String getMetadataUrl() {
        return getRouterUrl() + METADATA_SUFFIX;
    }

    private Optional<String> getConfiguredMasterKeyFile() {
        return config.get(SysConfigConstants.KEY_MASTER_KEY_FILE);
    }

    /**
     * Built from the layout's etc security folder and used when no master key file path is
     * configured.
     */
    private String getDefaultMasterKeyFile() {
        return sysLayout.getProductEtcSecurity() + "/master.key";
    }

    private Optional<String> getConfiguredJoinKeyFile() {
        return config.get(SysConfigConstants.KEY_JOIN_KEY_FILE);
    }

    public String getDefaultJoinKeyFile() {
        return sysLayout.getProductEtcSecurity() + "/join.key";
    }

    public String getBootstrapJoinKeyFile() {
        return sysLayout.getProductBootstrapAccessEtcSecurity() + "/join.key";
    }

    public boolean isJfrogColdStorageEnabled() {
        return config.getBoolean(KEY_JFROG_COLD_STORAGE_MODE_ENABLED, false);
    }

    public Optional<String> getJfrogColdInstanceUrl() {
        return config.get(KEY_JFROG_COLD_STORAGE_INSTANCE_URL);
    }

    /**
     * Reads the configured or default join key file and decrypts its content under the join key
     * name.
     */
    private String readJoinKeyFromFile() {
        return config.decrypt(SysConfigConstants.KEY_JOIN_KEY, fileToString(new File(getJoinKeyFile())));
    }

    private String readMasterKeyFromFile() {
        return fileToString(new File(getMasterKeyFile()));
    }

    /**
     * Trims whitespace and maps null, empty or whitespace-only input to an empty Optional.
     */
    private Optional<String> clearEmptyChars(String key) {
        return Optional.ofNullable(StringUtils.trimToNull(key));
    }

    /**
     * Returns null for a missing file so callers can fall back, and turns read errors into
     * UncheckedIOException.
     */
    private String fileToString(File keyFile) {
        if (keyFile.exists()) {
            try {
                return Files.readString(keyFile.toPath());
            } catch (IOException ioe) {
                throw new UncheckedIOException(ioe);
            }
        }
        return null;
    }

    public String getReplicatorUrl() {
        return getRouterUrl() + REPLICATOR_SUFFIX;
    }

    /**
     * The configured value is in seconds, so a value of 5 gives 5000 ms, and a non-numeric value
     * throws NumberFormatException from parsing.
     */
    public long getBootstrapKeyReadTimeoutMs() {
        return TimeUnit.SECONDS.toMillis(config.getLong(SysConfigConstants.KEY_BOOTSTRAP_KEY_READ_TIMEOUT,
                BOOTSTRAP_KEY_READ_TIMEOUT_DEFAULT));
    }

    public boolean exposeApplicationHeaders() {
        // Defaults to true, but any configured value other than "true", ignoring case, yields
        // false through Boolean.parseBoolean.
        return config.getBoolean(KEY_EXPOSE_APPLICATION_HEADERS, true);
    }
}
