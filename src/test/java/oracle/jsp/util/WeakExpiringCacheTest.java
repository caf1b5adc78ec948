/*
 * Checks the jobs of WeakExpiringCache: canonical keys on put and get, the background thread that
 * lets an unused key's value be garbage collected and ends with its cache, and a value put again
 * after its key expired.
 */
package oracle.jsp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class WeakExpiringCacheTest {
    @Test
    public void putAndGetShareFirstKey() {
        WeakExpiringCache<String,String> cache = new WeakExpiringCache<String,String>(60000);
        String first = new String("k");
        assertNull(cache.put(first, "one"));
        assertEquals("one", cache.put(new String("k"), "two"));
        assertEquals("two", cache.get(new String("k")));
        assertSame(first, cache.getKey(new String("k")));
        assertNull(cache.get("missing"));
        assertNull(cache.getKey("missing"));
    }

    @Test
    public void unusedKeyIsGroomedAndValueReleased() throws InterruptedException {
        WeakExpiringCache<String,Object> cache = new WeakExpiringCache<String,Object>(300);
        WeakReference<Object> value = putFresh(cache);
        // Touching another key lets the weak map drop cleared entries without refreshing "k".
        for (int i = 0; i < 50 && value.get() != null; i++) {
            Thread.sleep(200);
            cache.get("other");
            System.gc();
        }
        assertNull(cache.get("k"));
        assertNull(value.get());
    }

    @Test
    public void keyPutAfterEqualKeyExpiredKeepsValue() throws InterruptedException {
        WeakExpiringCache<String,String> cache = new WeakExpiringCache<String,String>(1000);
        String expired = new String("k");
        cache.put(expired, "one");
        // Grooms run each second, so the second or third one removes the expired key.
        Thread.sleep(3000);
        String fresh = new String("k");
        cache.put(fresh, "two");
        assertSame(fresh, cache.getKey(fresh));
        expired = null;
        for (int i = 0; i < 5; i++) {
            System.gc();
        }
        assertEquals("two", cache.get(fresh));
    }

    @Test
    public void unusedCacheLetsItsDaemonThreadEnd() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new WeakExpiringCache<String,String>(100);
        Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertFalse(started.isEmpty());
        // Once the cache is collected, its grooming thread ends at its next wake-up.
        for (Thread thread : started) {
            assertTrue(thread.isDaemon());
            for (int i = 0; i < 50 && thread.isAlive(); i++) {
                System.gc();
                thread.join(200);
            }
            assertFalse(thread.isAlive());
        }
    }

    private static WeakReference<Object> putFresh(WeakExpiringCache<String,Object> cache) {
        Object value = new Object();
        cache.put(new String("k"), value);
        return new WeakReference<Object>(value);
    }
}
