// Stand-in für die Paper-API: die Werttypen, die das Plugin in PDCs ablegt.
package org.bukkit.persistence;

/**
 * There are only three types here, while Paper also defines LONG, BOOLEAN, arrays and more.
 */
public record PersistentDataType<T>(Class<T> type) {

    public static final PersistentDataType<Byte>    BYTE    = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<String>  STRING  = new PersistentDataType<>(String.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
}
