package com.jalrenor.sysconf;

/**
 * Reads config values from system properties, where each key is prefixed with "jf.".
 */
class SysPropsSource {

    /**
     * Case is kept, unlike environment variables: "xray.node.id" is read from "jf.xray.node.id".
     */
    static String toSysPropsKey(String key) {
        return "jf." + key;
    }

    String get(String key) {
        return System.getProperty(toSysPropsKey(key));
    }
}
