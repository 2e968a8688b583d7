package com.jalrenor.sysconf.example;

import java.util.Map;

import com.jalrenor.sysconf.JoinKeyData;
import com.jalrenor.sysconf.SysConfig;

/**
 * Example: prints the effective config of the product home given as the first argument, its router URL,
 * the join key's source, and the value of each further key given.
 */
public class SysConfigExample {

    public static void main(String[] args) {
        // args[0] is required as the home. Only keys with defaults are printed, and
        // shared.database.password ends in "password", so it is masked.
        SysConfig config = new SysConfig.Builder()
                .withHome(args[0])
                .withDefaults(Map.of(
                        "shared.node.id", "node-1",
                        "router.entrypoints.internalPort", "8046",
                        "shared.database.password", "changeit"))
                .build();
        System.out.println(config.printableEffectiveConfig());
        System.out.println("router url: " + config.helper().getRouterUrl());
        System.out.println("join key source: " + config.helper().getJoinKeyData().map(JoinKeyData::getSource).orElse("none"));
        // Starts at 1 because args[0] is the home.
        for (int i = 1; i < args.length; i++) {
            System.out.println(args[i] + " = " + config.get(args[i]).orElse("(not set)"));
        }
    }
}
