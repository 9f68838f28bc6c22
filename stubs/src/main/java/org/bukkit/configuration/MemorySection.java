// Stand-in for Paper's org.bukkit.configuration.MemorySection: nested values by dotted path, with the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected MemorySection defaults;
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) section.getKeys(true).forEach(child -> keys.add(key + "." + child));
        });
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return get(path, null) != null; }
    @Override public Object get(String path) { return get(path, root.defaults == null ? null : root.defaults.get(fullPath + path, null)); }

    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        return map.get(path.substring(0, dot)) instanceof MemorySection section ? section.get(path.substring(dot + 1), def) : def;
    }

    /** A null value removes the path; a map is kept as a plain value, as Bukkit does. */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(map.get(head) instanceof MemorySection)) {
            if (value == null) return;
            map.put(head, new MemorySection(root, fullPath + head + "."));
        }
        ((MemorySection) map.get(head)).set(path.substring(dot + 1), value);
    }

    /** Builds the sections for a map read from a file. */
    protected void load(Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                MemorySection section = new MemorySection(root, fullPath + key + ".");
                section.load(child);
                map.put(String.valueOf(key), section);
            } else {
                map.put(String.valueOf(key), value);
            }
        });
    }

    /** The values as plain nested maps, for writing. */
    protected Map<String, Object> values() {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> values.put(key, value instanceof MemorySection section ? section.values() : value));
        return values;
    }

    /**
     * A section present only in the defaults gives null here, whereas Bukkit creates a section at
     * that path and returns it.
     */
    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path, null) instanceof MemorySection section ? section : null; }
    @Override public String getString(String path) { Object value = get(path); return value == null ? null : value.toString(); }
    @Override public String getString(String path, String def) { Object value = get(path, def); return value == null ? null : value.toString(); }
    @Override public int getInt(String path) { return get(path) instanceof Number number ? number.intValue() : 0; }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number number ? number.intValue() : def; }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number number ? number.longValue() : def; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean value ? value : def; }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number number ? number.doubleValue() : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object value : list(path)) if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) result.add(String.valueOf(value));
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object value : list(path)) {
            if (value instanceof Number number) result.add(number.intValue());
            else if (value instanceof String text && text.trim().matches("-?\\d+")) result.add(Integer.parseInt(text.trim()));
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object value : list(path)) if (value instanceof Map<?, ?> entry) result.add(entry);
        return result;
    }

    private List<?> list(String path) { return get(path) instanceof List<?> list ? list : List.of(); }
}
