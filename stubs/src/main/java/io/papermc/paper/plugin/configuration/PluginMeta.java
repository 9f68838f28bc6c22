// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta: a plug-in's name and version.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
