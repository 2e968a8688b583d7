/*
 * Holds config key names, derived system property and environment variable names, and default
 * values read through SysConfig and SysConfigHelper. Interface fields are implicitly public static
 * final, so each derived name is computed once from its key by the source classes' converters, and
 * changing a key string changes its derived names too.
 */
package com.jalrenor.sysconf;

public interface SysConfigConstants {
    // jfrog product home key + systemProp + envVar
    String KEY_JF_PRODUCT_HOME = "product.home";
    String ENV_JF_PRODUCT_HOME = EnvVarsSource.toEnvVarKey(KEY_JF_PRODUCT_HOME);
    String SYS_JF_PRODUCT_HOME = SysPropsSource.toSysPropsKey(KEY_JF_PRODUCT_HOME);

    // node id keys
    String KEY_NODE_ID = "shared.node.id";
    String ENV_NODE_ID = EnvVarsSource.toEnvVarKey(KEY_NODE_ID);
    String SYS_NODE_ID = SysPropsSource.toSysPropsKey(KEY_NODE_ID);

    // node ip keys
    String KEY_NODE_IP = "shared.node.ip";
    String ENV_NODE_IP = EnvVarsSource.toEnvVarKey(KEY_NODE_IP);
    String SYS_NODE_IP = SysPropsSource.toSysPropsKey(KEY_NODE_IP);

    // task affinity
    String KEY_NODE_TASK_AFFINITY = "artifactory.node.taskAffinity";

    // callhome config
    String KEY_CALLHOME_MAX_CALLS_TRACK = "artifactory.callhome.maxCallsToTrack";

    // master key config keys
    String KEY_MASTER_KEY = "shared.security.masterKey";
    String ENV_MASTER_KEY = EnvVarsSource.toEnvVarKey(KEY_MASTER_KEY);
    /**
     * When this key is unset, SysConfigHelper reads the master key from master.key in the product
     * etc security folder instead.
     */
    String KEY_MASTER_KEY_FILE = "shared.security.masterKeyFile";
    String KEY_MASTER_KEY_EXTERNAL = "shared.security.masterKeyExternal";
    boolean KEY_MASTER_KEY_EXTERNAL_DEFAULT = false;

    // JFrog cold storage keys
    String KEY_JFROG_COLD_STORAGE_MODE_ENABLED = "shared.jfrogColdStorage.coldInstanceEnabled";
    String KEY_JFROG_COLD_STORAGE_INSTANCE_URL = "shared.jfrogColdStorage.coldInstanceUrl";

    // denylist keys
    String KEY_DENYLIST_ENABLED = "shared.security.denylist.enabled";
    /**
     * Keys that already start with "shared." are left unchanged by SysConfig's shared-key mapping,
     * so defaults are their only fallback.
     */
    String KEY_DENYLIST_BLOCK_LOOPBACK = "shared.security.denylist.block.loopback";
    String KEY_DENYLIST_BLOCK_PRIVATE_RANGE= "shared.security.denylist.block.private.range";
    String KEY_DENYLIST_ADDRESSES = "shared.security.denylist.addresses";
    String KEY_DENYLIST_REDIRECT_ADDRESSES = "shared.security.denylist.redirect.addresses";
    String KEY_DENYLIST_SHADOW_MODE = "shared.security.denylist.shadowMode";
    String KEY_DENYLIST_SHALLOW_BLOCK = "shared.security.denylist.shallowBlock";

    // servicelist
    String KEY_SERVICELIST = "shared.security.servicelist";
    String KEY_SERVICELIST_SERVICES = "shared.security.servicelist.services";

    // join key config keys
    String KEY_JOIN_KEY = "shared.security.joinKey";
    String ENV_JOIN_KEY = EnvVarsSource.toEnvVarKey(KEY_JOIN_KEY);
    String SYS_JOIN_KEY = SysPropsSource.toSysPropsKey(KEY_JOIN_KEY);
    String KEY_JOIN_KEY_FILE = "shared.security.joinKeyFile";

    String KEY_BOOTSTRAP_KEY_READ_TIMEOUT = "shared.security.bootstrapKeysReadTimeoutSecs";
    /**
     * Given in seconds. SysConfigHelper converts it with TimeUnit, so this default gives a timeout
     * of 60000 ms.
     */
    long BOOTSTRAP_KEY_READ_TIMEOUT_DEFAULT = 60;

    // Allow exposing application-specific response headers
    String KEY_EXPOSE_APPLICATION_HEADERS = "shared.security.exposeApplicationHeaders";

    // router config keys
    String KEY_ROUTER_INTERNAL_PORT = "router.entrypoints.internalPort";
    /**
     * This is not a shared key, so when it is missing SysConfig falls back to
     * shared.entrypoints.internalPort.
     */
    String SYS_ROUTER_INTERNAL_PORT = SysPropsSource.toSysPropsKey(KEY_ROUTER_INTERNAL_PORT);
    String KEY_ROUTER_EXTERNAL_PORT = "router.entrypoints.externalPort";
    String KEY_ROUTER_ENABLED = "router.enabled";
    String SYS_ROUTER_ENABLED = SysPropsSource.toSysPropsKey(KEY_ROUTER_ENABLED);

    int ROUTER_DEFAULT_INTERNAL_PORT = 8046;
    /**
     * Default for the external port, which the helper returns but never uses to build a URL.
     */
    int ROUTER_DEFAULT_EXTERNAL_PORT = 8082;

    // Enable jfconnect
    String KEY_JFCONNECT_ENABLED = "jfconnect.enabled";

    // Enable jflink
    String KEY_JFLINK_ENABLED = "jflink.enabled";

    // service url suffixes
    String ARTIFACTORY_SUFFIX = "/artifactory";
    String ACCESS_SUFFIX = "/access";
    String XRAY_SUFFIX = "/xray";
    String DISTRIBUTION_SUFFIX = "/distribution";
    String METADATA_SUFFIX = "/metadata";
    String REPLICATOR_SUFFIX = "/replicator";
}
