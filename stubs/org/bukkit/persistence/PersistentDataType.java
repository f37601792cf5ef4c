// Stand-in for the Spigot API's PersistentDataType: the type of a stored value.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Boolean> BOOLEAN = () -> Boolean.class;

    Class<C> getComplexType();
}
