// Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions: the header and copyDefaults that bStats sets.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public String header() { return header; }
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) { this.copyDefaults = copyDefaults; return this; }
    public boolean copyDefaults() { return copyDefaults; }
}
