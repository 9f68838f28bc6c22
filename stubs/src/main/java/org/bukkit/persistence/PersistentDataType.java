// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: the STRING type this plug-in stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
