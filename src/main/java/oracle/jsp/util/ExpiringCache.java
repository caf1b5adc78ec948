/*
 * Caches values under keys in least-recently-used order, dropping entries that have sat unused
 * longer than a set time or that push the cache past a size cap. ExpiringCache wraps each value in
 * a timestamped Entry and stores it in an access-ordered ExpiringLinkedHashMap. Every lookup
 * through entryFor refreshes the timestamp and moves the entry to the newest end. Eviction runs
 * only inside the removeEldestEntry hook, which LinkedHashMap calls after inserting a new key, and
 * inside groom. Lookups and changes take the write lock of a shared ReadWriteLock, since even a
 * lookup reorders the map.
 */
package oracle.jsp.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A map that is backed by an access-ordered LinkedHashMap that holds the cached
 * entries along with a last-used timestamp used when deciding what entries have expired.
 * The length of time after which entries expire is defined by the millisToLive value
 * specified in the constructor. One can also specify two values relative to the
 * size of the cache:
 * <ul>
 * <li>maxEntryCount - the number of the entries in the cache above which the LRU entry is removed
 * <li>idleEntryCount - the number of the entries the cache keeps before expired entries are removed.
 * </ul>
 * <p>
 * Each entry holds the wrapped value and the time it was last put or retrieved.
 * An entry is expired once millisToLive has passed since that timestamp.
 * <p>
 * Expired entries are only removed when an entry is inserted with {@code put()} or
 * when {@code groom()} is called. If the least recently used entry has expired,
 * expired entries are removed in least recently used order until only
 * {@code idleEntryCount} entries remain or a non-expired entry is reached.
 * Otherwise, if the cache holds more than {@code maxEntryCount} entries,
 * the least recently used entry is removed regardless of its age.
 * <p>
 * Before an entry is removed the delegate is asked whether its value may be
 * deleted, and it is notified once the value has been deleted.
 * <p>
 * {@code remove()}, {@code containsValue()}, {@code putAll()}, {@code keySet()}
 * and {@code entrySet()} are not supported.
 */
public class ExpiringCache<K,V> implements Map<K,V> {
    /**
     * This delegate is used to give a caller of the cache control over
     * what to do with an entry before it is actually expunged from the cache.
     */
    public interface ExpiringCacheDelegate<V> {
        /**
         * Tells whether the cache entry can be deleted given the value of that
         * entry.
         */
        public boolean shouldDeleteValue(V value);
        
        /**
         * A callback that is issued when the cache entry is deleted from the cache.
         * The parameter is the value of the cache entry.
         */
        public void valueDeleted(V value);
    }

    /**
     * Wraps a cached value with the time it was created or last looked up through entryFor;
     * overwriting in put also refreshes it, because put looks the entry up first.
     */
    private static class Entry<V> {
        V value;
        long timestamp;

        private Entry(V value) {
            this.value = value;
            timestamp = System.currentTimeMillis();
        }
    }

    private static class ExpiringLinkedHashMap<K,V>  extends  LinkedHashMap<K,Entry<V>> {
        private long millisToLive;
        private int maxEntryCount;
        private int idleEntryCount;
        private ExpiringCacheDelegate delegate;

        public ExpiringLinkedHashMap(long millisToLive, int idleEntryCount, int maxEntryCount, 
                                     ExpiringCacheDelegate delegate) {
            // The initial capacity is one past the cap, the size at which removeEldestEntry starts
            // evicting; with no cap, maxEntryCount+1 would overflow to a negative number, so the
            // default 16 is used instead. The true flag makes iteration run from least to most
            // recently accessed.
            super(maxEntryCount == Integer.MAX_VALUE ? 16 : maxEntryCount+1,
                  0.75f, 
                  true /*accessOrderFlag*/);
            this.millisToLive = millisToLive;
            this.maxEntryCount = maxEntryCount;
            this.idleEntryCount = idleEntryCount;
            this.delegate = delegate;
        }

        /**
         * Receives the least recently used entry, from LinkedHashMap after a new key is inserted
         * or from groom. If that entry has expired, expired entries are removed oldest first down
         * to idleEntryCount; otherwise, only when size exceeds maxEntryCount, one entry is evicted
         * regardless of age. Returning false keeps LinkedHashMap from removing the eldest itself,
         * so every removal passes through the delegate.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<K,Entry<V>> eldest) {
            Entry<V> entry = eldest.getValue();

            if (entry.timestamp < System.currentTimeMillis() - millisToLive) {
                // With 10 entries and idleEntryCount 3, up to 7 expired entries are removed; when
                // size is at or below idleEntryCount the count is zero or negative and nothing is
                // removed.
                removeExpiredEntries(size() - idleEntryCount);
            }
            else if (size() > maxEntryCount) {
                // Get rid of the LRU entry
                long savedMillisToLive = millisToLive;
                // A zero lifetime makes the cutoff the current time, so every entry counts as
                // expired and removeExpiredEntries takes the first one the delegate accepts; the
                // real lifetime is restored afterward.
                millisToLive = 0;
                removeExpiredEntries(1);
                millisToLive = savedMillisToLive;
            }

            // Gives us control of the removal.
            return false;
        }

        /**
         * Walks from least recently used and removes up to count entries, stopping at the first
         * one newer than the cutoff, since entries after it were used later.
         */
        private void removeExpiredEntries(int count) {
            if (count <= 0) {
                return;
            }
            Iterator<Map.Entry<K,Entry<V>>> mapEntries = entriesInAccessedOrder();
            long expiry = System.currentTimeMillis() - millisToLive;

            while (mapEntries.hasNext() && count > 0) {
                Entry<V> entry = mapEntries.next().getValue();
                if (entry.timestamp > expiry) {
                    // freshest entry reached
                    return;
                }

                // An entry the delegate declines stays and is not counted, so the walk moves on
                // and may remove a newer expired entry instead; removing through the iterator
                // keeps the walk valid, and valueDeleted runs only after the entry is gone.
                if (delegate.shouldDeleteValue(entry.value)) {
                    mapEntries.remove();
                    delegate.valueDeleted(entry.value);
                    count--;
                }
            }
        }

        /**
         * Returns an iterator over the entries in access order.
         * Works only if accessOrder is true in the constructor.
         */
        private Iterator<Map.Entry<K, Entry<V>>> entriesInAccessedOrder() {
            // The LinkedHashMap entry set iterates in access order.
            return entrySet().iterator();
        }
    }

    private ExpiringLinkedHashMap<K, V> map;
    /**
     * Lets containsKey and values run alongside each other while get, put, clear and groom run
     * alone.
     */
    private ReadWriteLock rwl = new ReentrantReadWriteLock();
    
    // Uses a delegate that allows every expired value to be deleted.
    public ExpiringCache(long millisToLive, int idleEntryCount, int maxEntryCount) {
        // The default delegate approves every removal and does nothing afterward, so eviction
        // follows only the time and size rules.
        this(millisToLive, idleEntryCount, maxEntryCount,
             new ExpiringCacheDelegate<V>() {
                 public boolean shouldDeleteValue(V value) {
                     return true;
                 }

                 public void valueDeleted(V value) {
                 }
             });
    }
    public ExpiringCache(long millisToLive) {
        // No idle floor and no size cap: entries go only once expired, and each insert or groom
        // removes every expired entry up to the first fresh one.
        this(millisToLive, 0, Integer.MAX_VALUE);
    }

    /**
     * The millisToLive, idleEntryCount and maxEntryCount has the same meaning as
     * it is described in the class with the exception that when a cache entry
     * is about to be evicted, the cache delegate will give control to the caller
     * of the cache.
     * <br>
     * If the entry is to be evicted, and shouldDeleteValue returns true, it will
     * be removed from the cache as normal. If the value should be retained,
     * then shouldDeleteValue should return false, and the entry will be retained
     * in the cache.
     * <br>
     * The valueDeleted callback can be used by the caller to do some additional
     * operations, such as disconnection clean-up if the value cached is a
     * remote connection, or clean up if the value is anything else that
     * needs to be cleared.
     */
    public ExpiringCache(long millisToLive, int idleEntryCount, int maxEntryCount,
                         ExpiringCacheDelegate delegate) {

        map = new ExpiringLinkedHashMap<K,V>(millisToLive, idleEntryCount, maxEntryCount, delegate);
    }

    /**
     * @see     java.util.Map#get
     */
    public V get(Object key) {
        try {
            // A write lock is used since an access-ordered lookup reorders the
            // internal linked hash map and updates the entry timestamp.
            rwl.writeLock().lock();
            // entryFor refreshes the timestamp, so a successful get extends the entry's life by
            // millisToLive.
            Entry<V> entry = entryFor((K)key);
            
            return entry == null ? null : entry.value;
        }
        finally {
            rwl.writeLock().unlock();
        }
    }

    public boolean containsKey(Object key) {
      try {
        rwl.readLock().lock();
        // containsKey changes neither access order nor timestamp, so a read lock suffices and
        // checking a key does not keep it alive.
        return map.containsKey(key);
      }
      finally {
        rwl.readLock().unlock();
      }
    }

    /**
     * @see     java.util.Map#put
     */
    public V put(K key, V value) {
       try {
            rwl.writeLock().lock();
           // Looking up first refreshes an existing entry's timestamp and position, so an
           // overwrite counts as a use.
           Entry<V> entry = entryFor(key);

           if (entry == null) {
               // The map can expunge entries on inserts.
               map.put(key, new Entry<V>(value));
               // Only a new key reaches map.put, so only inserting a new key can trigger eviction;
               // overwrites never do.
               return null;
           }
           else {
               // Overwrite
               V oldValue = entry.value;
               entry.value = value;
               return oldValue; 
           }
        }
        finally {
            rwl.writeLock().unlock();
       }
    }

    /**
     * @see     java.util.Map#remove
     * not supported - call groom() periodically to remove old entries
     */
    public V remove(Object key)  {
        return null;
    }

    /**
     * @see     java.util.Map#clear
     */
    public void clear() {
        try {
            rwl.writeLock().lock();
            map.clear();
        }
        finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Remove expired entries and return # removed
     */
    public int groom() {
        int startSize;
        try {
            rwl.writeLock().lock();
            // The first entry in iteration order is the least recently used, which is what
            // removeEldestEntry expects, so groom runs the same eviction an insert would,
            // including a cap eviction when over maxEntryCount.
            Iterator<Map.Entry<K,ExpiringCache.Entry<V>>> mapEntryIterator = map.entrySet().iterator();
            if(mapEntryIterator.hasNext()) {
                startSize = map.size();
                map.removeEldestEntry(mapEntryIterator.next());
                // Returns the size difference, e.g. 12 entries before and 9 after gives 3; an
                // empty cache returns 0 without calling the hook.
                return startSize - map.size();
            }
            return 0;
        }
        finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * @see     java.util.Map#size
     */
    public int size() {
        return map.size();
    }

    /**
     * @see     java.util.Map#isEmpty
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * @see     java.util.Map#containsValue
     * not supported
     */
    public boolean containsValue(Object value) {
        return false;
    }

    /**
     * @see     java.util.Map#putAll
     * ditto
     */
    public void putAll(Map<? extends K, ? extends V> m) {
    }

    /**
     * keySet
     * ditto
     */
    public Set<K> keySet() {
      return null;
    }

    /**
     * entrySet
     * ditto
     */
    public Set<Map.Entry<K, V>> entrySet() {
      return null;
    }

    /**
     * @see     java.util.Map#values
     */
    public Collection<V> values() {
        try {
            rwl.readLock().lock();
            // Values are copied into a new list under the read lock, giving a snapshot in least to
            // most recently used order that later cache changes do not affect.
            Collection<V> values = new LinkedList<V>();

            for (Entry<V> entry : map.values()) {
                values.add(entry.value);
            }
            return values;
        }
        finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Retrieves the entry from the map of entries for the given key.  If
     * the entry was found, the entry's timestamp is set to the current time.
     */
    private Entry<V> entryFor(K key) {
        // On the access-ordered map, get moves the entry to the newest end, and the fresh
        // timestamp keeps that end the newest.
        Entry<V> entry = map.get(key);

        if (entry != null) {
            entry.timestamp = System.currentTimeMillis();
        }

        return entry;
    }
}
