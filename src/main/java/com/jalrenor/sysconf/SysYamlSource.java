package com.jalrenor.sysconf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads config values from a yaml document, where nested maps make dotted keys: "shared:", "node:",
 * "id: n1" gives "shared.node.id" = "n1".
 */
class SysYamlSource {
    private final Map<String, String> values = new HashMap<>();

    /**
     * Reads and closes the stream. A null stream or an empty document holds no values.
     */
    SysYamlSource(InputStream in) {
        if (in == null) {
            return;
        }
        // Closes the stream that was passed in, even when parsing fails.
        try (in) {
            // An empty document loads as null. A document whose top level is not a map fails with
            // ClassCastException.
            Map<?, ?> document = new Yaml().load(in);
            if (document != null) {
                flatten("", document);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void flatten(String prefix, Map<?, ?> map) {
        map.forEach((name, value) -> {
            // Non-string names are joined as text, so a numeric name 1 gives the key "1".
            String key = prefix + name;
            if (value instanceof Map<?, ?> nested) {
                flatten(key + ".", nested);
            } else if (value != null) {
                // Scalars are stored as text, so 9000 is stored as "9000".
                values.put(key, String.valueOf(value));
            }
        });
    }

    String get(String key) {
        return values.get(key);
    }
}
