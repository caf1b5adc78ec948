/*
 * Keeps values alive only while their keys are recently used: a WeakHashMap holds each value under
 * a canonical key object, and a time-based ExpiringCache holds that same object strongly as both
 * key and value. Once the canonical key expires and is groomed out of the ExpiringCache, this
 * class no longer references it, so garbage collection can clear the WeakHashMap entry. A
 * background thread grooms periodically, and get and put run under a shared lock through Operation
 * objects.
 */
package oracle.jsp.util;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A cache whose values are held in a WeakHashMap. The keys of that map are
 * kept strongly reachable by a front-end ExpiringCache until they expire there,
 * after which the values can be garbage collected. Operations on the front-end
 * ExpiringCache are key based.
 */
public class WeakExpiringCache<K,V>
{
   /**
    * Runs under the write lock: besides ec.get reordering ec, WeakHashMap.get clears out entries
    * whose keys were collected, so gets must not run alongside each other.
    */
   private final Operation<V,K,V> GET_OP   = 
    new Operation<V,K,V>() {
     public V run(K first, V second) {
       return map.get(ec.get(first));
      }
    };

    private final Operation<K, K, V> GET_KEY_OP = 
        new Operation<K, K, V>() {
            public K run(K first, V second) {
                return ec.get(first);
            }
        };

    private final Operation<V,K,V> PUT_OP   = 
   new Operation<V,K,V>() {
     public V run(K first, V second) {
       // Looking up the canonical key also refreshes its expiry; the first key stored for an equal
       // key becomes canonical, and later equal keys reuse it.
       K origKey = ec.get(first);
       
       if(null == origKey) {
         // give us a lever on the ec
         origKey = first;
         ec.put(origKey, origKey);  // first serves as a key & value 
         // An equal key that expired from ec may still key the weak map, and put keeps an old key,
         // so that entry goes first and the new one is keyed on the object ec holds.
         map.remove(origKey);
       }
       return map.put(origKey, second);
      }
    };

  private ExpiringCache<K,K> ec;
  private WeakHashMap<K,V> map;
  
  private ReadWriteLock rwl = new ReentrantReadWriteLock();

  /**
   * Starts a background thread that grooms the front-end cache every
   * millisToWaitBeforeDeletion milliseconds.
   */
  public WeakExpiringCache(final int millisToWaitBeforeDeletion) {
   ec = new ExpiringCache<K,K>(millisToWaitBeforeDeletion);
   map = new WeakHashMap<K,V>();
   
   // Interrupts are swallowed, so the loop sleeps and grooms until the front-end cache is
   // collected. The thread holds that cache only weakly and not this object, and is a daemon, so
   // it keeps neither this cache nor the JVM alive.
   final WeakReference<ExpiringCache<K,K>> groomed = new WeakReference<ExpiringCache<K,K>>(ec);
   Thread ttl = new Thread(() -> {
       while(true) {
         try {
           Thread.sleep(millisToWaitBeforeDeletion);
         }
         catch(InterruptedException ie) {
         }
         ExpiringCache<K,K> cache = groomed.get();
         if(null == cache) {
           return;
         }
         cache.groom();
       }
   });
   ttl.setDaemon(true);
   ttl.start();
  }
   
  /**
   * @see     java.util.Map#get
   */
  public V get(K key) {
    return runWithLock(rwl.writeLock(), GET_OP, key, null);
  }  
  
  /**
   * Returns the canonical key held by the front-end cache for the given key.
   */
  public K getKey(K key) {
    return runWithLock(rwl.readLock(), GET_KEY_OP, key, null);
  }
   
  /**
   * @see     java.util.Map#put
   */
  public V put(K key, V value) { 
    return runWithLock(rwl.writeLock(), PUT_OP, key,value);
  }
  
  private <T> T runWithLock(Lock lock, Operation<T,K,V> oper, K first, V second) {
    try {
      lock.lock();
      return oper.run(first, second);
    }
    finally {
      lock.unlock();
    }
  }
  
  private interface Operation<T,K,V> {
    T run(K key, V value);
  }
}
