/*
 * Every implementer is a read-only Map that must also supply map.
 */
package unnamed

/**
 * A map that works through the backing [map] it exposes.
 */
public interface MapDelegate<K, V> : Map<K, V> {
    val map: Map<K, V>
}
