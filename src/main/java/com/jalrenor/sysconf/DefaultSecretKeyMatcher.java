package com.jalrenor.sysconf;

import java.util.regex.Pattern;

/**
 * A key is secret when it ends, ignoring case, with password, secret, token or key.
 */
class DefaultSecretKeyMatcher implements SysConfig.SecretKeyMatcher {
    private static final Pattern SECRET_KEY = Pattern.compile(".*(password|secret|token|key)", Pattern.CASE_INSENSITIVE);

    @Override
    public boolean isSecretKey(String key) {
        // matches() must cover the whole key, so the word has to come last: "x.apiTOKEN" is
        // secret, "shared.security.masterKeyFile" is not.
        return SECRET_KEY.matcher(key).matches();
    }
}
