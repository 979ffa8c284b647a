// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.node.api.cache;

public interface Cache<K, V> {
    String getName();

    V get(K key);

    void put(K key, V value);

    void clear();
}
