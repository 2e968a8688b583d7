/*
 * Exercises SysConfig and its helper against a temporary home: tests write files such as
 * etc/system.yaml under it, build a config from a mock environment map and optional defaults, and
 * check lookup order, parsing, masked printing, decryption and derived settings. A system property
 * set by a test is cleared in finally, since properties are shared by the whole JVM.
 */
package com.jalrenor.sysconf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SysConfigTest {
    /**
     * 32 hex digits parse to 16 bytes, an AES-128 key, used both by encrypt and as the configured
     * master key.
     */
    private static final String MASTER_KEY = "00112233445566778899aabbccddeeff";

    @TempDir
    Path home;

    /**
     * withMockEnvVars lets each test choose the environment variables the config sees, as the
     * JF_PRODUCT_HOME check shows.
     */
    private SysConfig.Builder builder(Map<String, String> env) {
        return new SysConfig.Builder().withHome(home.toString()).withMockEnvVars(env);
    }

    private SysConfig config(Map<String, String> env, Map<String, String> defaults) {
        return builder(env).withDefaults(defaults).build();
    }

    private Path write(String relativePath, String content) throws Exception {
        Path file = home.resolve(relativePath);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    /** Encrypts the way the README tells with openssl. */
    private static String encrypt(String plain) throws Exception {
        // A fixed IV makes each ciphertext repeatable; written into the ENC text as hex, it lets
        // decryption rebuild the IvParameterSpec.
        byte[] iv = HexFormat.of().parseHex("0f0e0d0c0b0a09080706050403020100");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(MASTER_KEY), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The result has the shape ENC(<32 hex digits>:<standard Base64 with = padding>), which
        // the decryption handler's pattern accepts.
        return "ENC(" + HexFormat.of().formatHex(iv) + ":" + Base64.getEncoder().encodeToString(encrypted) + ")";
    }

    @Test
    void buildsForGivenHomeMadeAbsolute() {
        SysConfig config = new SysConfig.Builder().withHome("relative/home").withMockEnvVars(Map.of()).build();
        assertEquals(Paths.get("relative/home").toAbsolutePath(), config.getHomeDir());
    }

    @Test
    void detectsHomeFromSystemPropertyThenEnvironmentElseFails() {
        Map<String, String> env = Map.of("JF_PRODUCT_HOME", home.toString());
        assertEquals(home, new SysConfig.Builder().withMockEnvVars(env).build().getHomeDir());
        // The property must win while the environment entry is still present; clearing it in
        // finally keeps it from reaching later tests.
        System.setProperty("jf.product.home", "/from/property");
        try {
            assertEquals(Paths.get("/from/property"), new SysConfig.Builder().withMockEnvVars(env).build().getHomeDir());
        } finally {
            System.clearProperty("jf.product.home");
        }
        String message = assertThrows(IllegalStateException.class,
                () -> new SysConfig.Builder().withMockEnvVars(Map.of()).build()).getMessage();
        assertTrue(message.contains("'JF_PRODUCT_HOME'") && message.contains("'jf.product.home'"), message);
    }

    @Test
    void readsSystemYamlFromHomeEtcOrGivenSource() throws Exception {
        // Nesting gives dotted keys; the yaml number 9000 comes back as the text "9000", and
        // router.empty, whose value is null, is not stored at all.
        write("etc/system.yaml", "shared:\n  node:\n    id: n1\nrouter:\n  entrypoints:\n    internalPort: 9000\n  empty:\n");
        SysConfig fromHome = config(Map.of(), null);
        assertEquals(Optional.of("n1"), fromHome.get("shared.node.id"));
        assertEquals(Optional.of("9000"), fromHome.get("router.entrypoints.internalPort"));
        assertEquals(Optional.empty(), fromHome.get("router.empty"));

        // A stream given to withSystemYaml is read instead of etc/system.yaml, so n2 and not n1 is
        // found.
        SysConfig fromStream = builder(Map.of())
                .withSystemYaml(new ByteArrayInputStream("shared: {node: {id: n2}}".getBytes(StandardCharsets.UTF_8))).build();
        assertEquals(Optional.of("n2"), fromStream.get("shared.node.id"));
        // A file that does not exist is expected to leave etc/system.yaml in use, so n1 is still
        // found.
        SysConfig missingFile = builder(Map.of()).withSystemYaml(new File(home.toFile(), "missing.yaml")).build();
        assertEquals(Optional.of("n1"), missingFile.get("shared.node.id"));
        // An empty stream still counts as given: the yaml loads as null, no values are kept, and
        // the home file is not read.
        SysConfig emptyDocument = builder(Map.of()).withSystemYaml(new ByteArrayInputStream(new byte[0])).build();
        assertEquals(Optional.empty(), emptyDocument.get("shared.node.id"));
    }

    @Test
    void looksUpPropertyEnvironmentYamlThenSharedKeyThenDefaults() throws Exception {
        // One key is set in every source, then sources are removed one at a time: property,
        // environment, yaml, shared yaml, default, shared default.
        String key = "xray.node.id";
        Map<String, String> env = Map.of("JF_XRAY_NODE_ID", "env");
        Map<String, String> defaults = Map.of(key, "default");
        write("etc/system.yaml", "xray: {node: {id: yaml}}");
        System.setProperty("jf.xray.node.id", "property");
        try {
            assertEquals("property", config(env, defaults).getOrFail(key));
        } finally {
            System.clearProperty("jf.xray.node.id");
        }
        assertEquals("env", config(env, defaults).getOrFail(key));
        assertEquals("yaml", config(Map.of(), defaults).getOrFail(key));

        // The rewritten yaml has no xray.node.id, so the lookup falls back to shared.node.id
        // there, which still beats the xray default.
        write("etc/system.yaml", "shared: {node: {id: shared-yaml}}");
        assertEquals("shared-yaml", config(Map.of(), defaults).getOrFail(key));
        Files.delete(home.resolve("etc/system.yaml"));
        assertEquals("default", config(Map.of(), defaults).getOrFail(key));
        // With no yaml, a default for shared.node.id serves xray.node.id when that key has no
        // default of its own.
        assertEquals("shared-default", config(Map.of(), Map.of("shared.node.id", "shared-default")).getOrFail(key));
        MissingKeyException missing = assertThrows(MissingKeyException.class, () -> config(Map.of(), null).getOrFail(key));
        assertTrue(missing.getMessage().contains(key));
    }

    @Test
    void typedGettersParseValuesOrUseTheDefault() {
        // 5000000000 is past the int range, so it only fits getLong; TRUE, in any case, reads as
        // true.
        SysConfig config = config(Map.of("JF_A_INT", "42", "JF_A_LONG", "5000000000", "JF_A_TRUE", "TRUE", "JF_A_YES", "yes",
                "JF_A_BAD", "x"), null);
        assertEquals(42, config.getInt("a.int", 1));
        assertEquals(7, config.getInt("a.missing", 7));
        assertEquals(5000000000L, config.getLong("a.long", 1));
        assertTrue(config.getBoolean("a.true", false));
        // yes is not read as true, and the default true is not used either, since a value is
        // present.
        assertFalse(config.getBoolean("a.yes", true));
        assertEquals("fallback", config.get("a.missing", "fallback"));
        assertThrows(NumberFormatException.class, () -> config.getInt("a.bad", 1));
    }

    @Test
    void printableEffectiveConfigListsDefaultKeysSortedAndMasksSecrets() throws Exception {
        // not.a.default exists only in the yaml and is absent from the expected output, so only
        // keys with a default are listed.
        write("etc/system.yaml", "b: {port: 2}\nnot: {a: {default: shown}}");
        Map<String, String> env = Map.of("JF_C_ID", "e");
        Map<String, String> defaults = new HashMap<>(Map.of("c.id", "d", "b.port", "1", "a.password", "pw",
                "shared.security.masterKeyFile", "/mk", "x.apiTOKEN", "t"));
        // Lines are sorted by key and name the source of each value; a.password and x.apiTOKEN end
        // with password and token, ignoring case, so they are masked, while masterKeyFile ends
        // with File and is shown.
        assertEquals("a.password (Default Value): *****\n"
                        + "b.port (File): 2\n"
                        + "c.id (Environment Variable: JF_C_ID): e\n"
                        + "shared.security.masterKeyFile (Default Value): /mk\n"
                        + "x.apiTOKEN (Default Value): *****",
                config(env, defaults).printableEffectiveConfig());

        // A custom matcher takes over completely: a.password is now printed in clear and b.port is
        // masked.
        SysConfig custom = builder(env).withDefaults(Map.of("a.password", "pw", "b.port", "1"))
                .withSecretKeyMatcher(key -> key.startsWith("b.")).build();
        assertEquals("a.password (Default Value): pw\nb.port (File): *****", custom.printableEffectiveConfig());
    }

    @Test
    void getDecryptsEachEncryptedPartWithTheMasterKey() throws Exception {
        // The second plain text holds $ and a backslash, which quoteReplacement must escape or
        // appendReplacement would read them as a group reference and an escape.
        write("etc/system.yaml", "shared: {database: {url: \"db?u=" + encrypt("user") + "&p=" + encrypt("pa$s\\1") + "\"}}");
        SysConfig config = config(Map.of("JF_SHARED_SECURITY_MASTERKEY", MASTER_KEY), null);
        // Stored under shared.database.url but asked for as xray.database.url, the value comes
        // through the shared fallback and is still decrypted.
        assertEquals(Optional.of("db?u=user&p=pa$s\\1"), config.get("xray.database.url"));
    }

    @Test
    void failedDecryptionNamesTheKeyButNotTheValue() throws Exception {
        String encrypted = encrypt("plain");
        Map<String, String> env = Map.of("JF_A_PASSWORD", encrypted);
        // Both with no master key and with one other than the key encrypt used, reading must fail
        // with IllegalStateException.
        IllegalStateException noKey = assertThrows(IllegalStateException.class, () -> config(env, null).get("a.password"));
        write("etc/security/master.key", "ffeeddccbbaa99887766554433221100");
        IllegalStateException wrongKey = assertThrows(IllegalStateException.class, () -> config(env, null).get("a.password"));
        // Both messages must name the key in quotes yet never include the encrypted text.
        for (IllegalStateException e : new IllegalStateException[] {noKey, wrongKey}) {
            assertTrue(e.getMessage().contains("'a.password'") && !e.getMessage().contains(encrypted), e.getMessage());
        }
    }

    @Test
    void masterKeyIsReadFromTheDefaultFileTrimmed() throws Exception {
        write("etc/security/master.key", "  " + MASTER_KEY + "\n");
        assertEquals(Optional.of(MASTER_KEY), config(Map.of(), null).helper().getMasterKey());
    }

    @Test
    void masterKeyPrefersConfigThenConfiguredFileAndIsCachedOnceFound() throws Exception {
        Path configuredFile = write("elsewhere/mk", "configured\n");
        write("etc/security/master.key", "default");
        assertEquals(Optional.of("from-config"),
                config(Map.of("JF_SHARED_SECURITY_MASTERKEY", "from-config", "JF_SHARED_SECURITY_MASTERKEYFILE",
                        configuredFile.toString()), null).helper().getMasterKey());
        // With only masterKeyFile set, that file is read instead of etc/security/master.key, its
        // newline trimmed.
        assertEquals(Optional.of("configured"),
                config(Map.of("JF_SHARED_SECURITY_MASTERKEYFILE", configuredFile.toString()), null).helper().getMasterKey());

        // One helper is reused: an empty result is not cached, a file written later is found, and
        // once found the key is kept even after the file is deleted.
        SysConfigHelper helper = config(Map.of(), null).helper();
        Files.delete(home.resolve("etc/security/master.key"));
        assertEquals(Optional.empty(), helper.getMasterKey());
        write("etc/security/master.key", "later");
        assertEquals(Optional.of("later"), helper.getMasterKey());
        Files.delete(home.resolve("etc/security/master.key"));
        assertEquals(Optional.of("later"), helper.getMasterKey());
    }

    @Test
    void joinKeyPrefersConfiguredThenBootstrapThenJoinKeyFile() throws Exception {
        write("etc/security/master.key", MASTER_KEY);
        Path file = write("etc/security/join.key", encrypt("file-key") + "\n");
        Path bootstrap = write("bootstrap/access/etc/security/join.key", "  boot-key\n");
        SysConfigHelper configuredHelper = config(Map.of("JF_SHARED_SECURITY_JOINKEY", "conf-key"), null).helper();
        assertEquals(Optional.of("conf-key"), configuredHelper.getJoinKey());
        JoinKeyData configured = configuredHelper.getJoinKeyData().get();
        assertEquals(List.of("conf-key", "system resource", true),
                List.of(configured.getKey(), configured.getSource(), configured.isShouldVerify()));

        // Without config, the bootstrap file beats join.key; its key is trimmed, its path is the
        // source and verify is false.
        JoinKeyData fromBootstrap = config(Map.of(), null).helper().getJoinKeyData().get();
        assertEquals(List.of("boot-key", bootstrap.toString(), false),
                List.of(fromBootstrap.getKey(), fromBootstrap.getSource(), fromBootstrap.isShouldVerify()));

        // A bootstrap file of only whitespace counts as absent, so join.key is read, decrypted and
        // marked for verify.
        write("bootstrap/access/etc/security/join.key", " \n");
        SysConfigHelper helper = config(Map.of(), null).helper();
        JoinKeyData fromFile = helper.getJoinKeyData().get();
        assertEquals(List.of("file-key", file.toString(), true),
                List.of(fromFile.getKey(), fromFile.getSource(), fromFile.isShouldVerify()));
        assertEquals(Optional.of("file-key"), helper.getJoinKey());

        Files.delete(file);
        assertEquals(Optional.empty(), config(Map.of(), null).helper().getJoinKeyData());
        assertEquals(Optional.empty(), config(Map.of(), null).helper().getJoinKey());
    }

    @Test
    void routerPortGivesServiceUrls() {
        // No config gives internal port 8046, the base of the service URLs, and external port
        // 8082.
        SysConfigHelper defaults = config(Map.of(), null).helper();
        assertEquals("http://localhost:8046", defaults.getRouterUrl());
        assertEquals("http://localhost:8046/artifactory", defaults.getArtifactoryUrl());
        assertEquals(8082, defaults.getRouterExternalPort());
        SysConfigHelper configured = config(Map.of("JF_ROUTER_ENTRYPOINTS_INTERNALPORT", "9000"), null).helper();
        assertEquals(9000, configured.getRouterPort());
        assertEquals("http://localhost:9000/access", configured.getAccessUrl());
    }

    @Test
    void otherSettingsHaveDefaultsAndReadConfig() {
        SysConfigHelper defaults = config(Map.of(), null).helper();
        assertFalse(defaults.isJfrogColdStorageEnabled());
        assertEquals(Optional.empty(), defaults.getJfrogColdInstanceUrl());
        assertEquals(60000L, defaults.getBootstrapKeyReadTimeoutMs());
        assertTrue(defaults.exposeApplicationHeaders());
        // The timeout is configured in seconds and returned in milliseconds, so 30 becomes 30000.
        SysConfigHelper configured = config(Map.of("JF_SHARED_JFROGCOLDSTORAGE_COLDINSTANCEENABLED", "true",
                "JF_SHARED_JFROGCOLDSTORAGE_COLDINSTANCEURL", "http://cold", "JF_SHARED_SECURITY_BOOTSTRAPKEYSREADTIMEOUTSECS", "30",
                "JF_SHARED_SECURITY_EXPOSEAPPLICATIONHEADERS", "false"), null).helper();
        assertTrue(configured.isJfrogColdStorageEnabled());
        assertEquals(Optional.of("http://cold"), configured.getJfrogColdInstanceUrl());
        assertEquals(30000L, configured.getBootstrapKeyReadTimeoutMs());
        assertFalse(configured.exposeApplicationHeaders());
    }
}
