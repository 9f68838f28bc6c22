// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: the members this plug-in and bStats call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    boolean isSet(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path, long def);
    boolean getBoolean(String path, boolean def);
    double getDouble(String path, double def);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
    List<Map<?, ?>> getMapList(String path);
}
