package unnamed

/**
 * Mutable map that exposes its backing [map].
 */
public interface DelegatingMutableMap<K, V>: MutableMap<K, V>, MapDelegate<K, V> {
    /**
     * Narrowed to MutableMap, so writes through this map reach the backing map.
     */
    override val map: MutableMap<K, V>
}
