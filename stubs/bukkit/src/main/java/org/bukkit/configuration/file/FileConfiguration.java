package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for a loaded YAML configuration, read by dotted paths such as "proxy.port".
 */
public class FileConfiguration {

    private final Map<String, Object> root;

    public FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    /**
     * Unlike Bukkit, which keeps only string and primitive-wrapper items, this stub turns every
     * item, nulls and maps included, into text.
     */
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list
                ? list.stream().map(String::valueOf).collect(Collectors.toList())
                : List.of();
    }
}
