package com.jalrenor.sysconf;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replaces each encrypted part of a config value, written ENC(&lt;iv as hex&gt;:&lt;ciphertext in Base64&gt;),
 * with its plain text. Parts are encrypted with AES/CBC/PKCS5Padding, the AES key being the master key
 * decoded from hex.
 */
class SysConfigDecryptionHandler {
    /**
     * The ciphertext must use the standard Base64 alphabet. Text that does not fit this pattern,
     * even if it starts with ENC(, is left as it is.
     */
    private static final Pattern ENCRYPTED_PART = Pattern.compile("ENC\\(([0-9a-fA-F]+):([A-Za-z0-9+/]+=*)\\)");

    private final SysConfig config;

    SysConfigDecryptionHandler(SysConfig config) {
        // Only keeps the config: it is still being built, so nothing may be read from it here.
        this.config = config;
    }

    String decrypt(String key, String value) {
        // A null value, or one with no encrypted part, is returned unchanged, so no master key is
        // needed for it.
        if (value == null || !ENCRYPTED_PART.matcher(value).find()) {
            return value;
        }
        String masterKey = config.helper().getMasterKey().orElseThrow(
                () -> new IllegalStateException("No master key to decrypt config key '" + key + "'"));
        try {
            SecretKeySpec aesKey = new SecretKeySpec(HexFormat.of().parseHex(masterKey), "AES");
            Matcher part = ENCRYPTED_PART.matcher(value);
            StringBuilder plain = new StringBuilder();
            // One cipher serves every part. Each init resets it with that part's own IV.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            while (part.find()) {
                cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(HexFormat.of().parseHex(part.group(1))));
                byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(part.group(2)));
                // quoteReplacement keeps "$" and "\" in the plain text literal, as with "pa$s\1"
                // in the tests. The plain text is not searched again for ENC parts.
                part.appendReplacement(plain, Matcher.quoteReplacement(new String(decrypted, StandardCharsets.UTF_8)));
            }
            return part.appendTail(plain).toString();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Failed to decrypt config key '" + key + "'", e);
        }
    }
}
