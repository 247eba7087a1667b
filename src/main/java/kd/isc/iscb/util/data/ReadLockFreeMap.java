/*
 * Map whose reads go straight to a volatile snapshot with no locking, while put, remove and clear
 * build a replacement under the instance lock and publish it in one write.
 */
package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 读不加锁的 Map：读取当前快照，写入时复制一份新快照再替换（适合读多写少的缓存）
 */
public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {
	/**
	 * A published snapshot is never changed, so readers always see a consistent map; it starts as
	 * the shared empty map.
	 */
	private volatile Map<K, V> map = Collections.emptyMap();

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// Iteration works on the snapshot current at the call, and the view rejects changes.
		return Collections.unmodifiableMap(map).entrySet();
	}

	@Override
	public synchronized V put(K key, V value) {
		// Copying the whole map makes each write cost O(n), the price of lock-free reads.
		Map<K, V> copy = new HashMap<K, V>(map);
		V old = copy.put(key, value);
		map = copy;
		return old;
	}

	@Override
	public synchronized V remove(Object key) {
		// Removing an absent key skips the copy.
		if (!map.containsKey(key)) {
			return null;
		}
		Map<K, V> copy = new HashMap<K, V>(map);
		V old = copy.remove(key);
		map = copy;
		return old;
	}

	@Override
	public synchronized void clear() {
		// Clearing publishes the empty snapshot; readers already holding the old one keep it.
		map = Collections.emptyMap();
	}
}
