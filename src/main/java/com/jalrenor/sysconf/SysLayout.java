package com.jalrenor.sysconf;

import java.io.File;

/**
 * The folders of a product home: etc holds system.yaml, etc/security holds master.key and join.key.
 */
class SysLayout {
    private final File homeDir;

    /**
     * The product name is not part of any folder this layout gives.
     */
    SysLayout(File homeDir, String productName) {
        // productName is accepted but never stored.
        this.homeDir = homeDir;
    }

    File getHomeDir() {
        return homeDir;
    }

    File getProductEtc() {
        // Built new on each call. Nothing checks that the folder exists.
        return new File(homeDir, "etc");
    }

    File getProductEtcSecurity() {
        return new File(getProductEtc(), "security");
    }

    File getProductBootstrapAccessEtcSecurity() {
        // This sits directly under the home, not under etc.
        return new File(homeDir, "bootstrap/access/etc/security");
    }
}
