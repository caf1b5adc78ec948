/*
 * Checks each job of ExpiringCache: map use, expiry on insert, the idle floor, the size cap,
 * groom, and the delegate. Lifetimes of a minute stand where nothing should expire; where
 * something should, the lifetime is one second and the sleep more than twice that.
 */
package oracle.jsp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class ExpiringCacheTest {
    private static final long LONG_LIFE = 60000;
    private static final long SHORT_LIFE = 1000;
    private static final long PAST_SHORT_LIFE = 2500;

    /**
     * Each key's value is its 1-based position in keys, so filled(..., "a", "b") maps a to 1 and b
     * to 2, and the entries start in put order.
     */
    private static ExpiringCache<String,Integer> filled(long millisToLive, int idleEntryCount,
                                                       int maxEntryCount, String... keys) {
        ExpiringCache<String,Integer> cache =
            new ExpiringCache<String,Integer>(millisToLive, idleEntryCount, maxEntryCount);
        for (int i = 0; i < keys.length; i++) {
            cache.put(keys[i], i + 1);
        }
        return cache;
    }

    @Test
    public void actsAsMap() {
        ExpiringCache<String,Integer> cache = new ExpiringCache<String,Integer>(LONG_LIFE);
        assertTrue(cache.isEmpty());
        assertNull(cache.put("a", 1));
        assertNull(cache.put("b", 2));
        assertNull(cache.put("c", 3));
        assertEquals(Integer.valueOf(1), cache.get("a"));
        assertNull(cache.get("missing"));
        assertEquals(Integer.valueOf(2), cache.put("b", 20));
        assertTrue(cache.containsKey("c"));
        assertFalse(cache.containsKey("missing"));
        assertEquals(3, cache.size());

        // a and b were used after c, so c is now the least recently used.
        Collection<Integer> values = cache.values();
        // The values view lists the least recently used entry first, and the assert after the next
        // put requires the collection already taken to keep its contents rather than follow later
        // changes.
        assertEquals(Arrays.asList(3, 1, 20), values);
        cache.put("d", 4);
        assertEquals(Arrays.asList(3, 1, 20), values);

        cache.clear();
        assertTrue(cache.isEmpty());
        assertNull(cache.get("a"));
    }

    @Test
    public void insertRemovesExpiredEntriesUpToFirstFreshOne() throws InterruptedException {
        // The idle floor is 0 and there is no cap, so only expiry can remove anything here.
        ExpiringCache<String,Integer> cache = filled(SHORT_LIFE, 0, Integer.MAX_VALUE, "a", "b", "c");
        Thread.sleep(PAST_SHORT_LIFE);
        // After the sleep, a, b and c have all passed their lifetime; this get renews b and moves
        // it behind c.
        cache.get("b");
        assertTrue(cache.containsKey("c"));
        // The put removes a and c from the least recently used end and stops at b, the first fresh
        // entry, so containsKey must not have renewed c.
        cache.put("d", 4);
        assertEquals(Arrays.asList(2, 4), cache.values());
    }

    @Test
    public void expiredEntriesStayDownToIdleFloor() throws InterruptedException {
        ExpiringCache<String,Integer> cache = filled(SHORT_LIFE, 2, Integer.MAX_VALUE, "a", "b", "c", "d");
        Thread.sleep(PAST_SHORT_LIFE);
        // With a floor of 2, all four old entries are expired, but the put removes only a, b and
        // c, so d and the new e remain.
        cache.put("e", 5);
        assertEquals(Arrays.asList(4, 5), cache.values());
    }

    @Test
    public void putPastCapEvictsLeastRecentlyUsed() {
        ExpiringCache<String,Integer> cache = filled(LONG_LIFE, 0, 2, "a", "b");
        // Reading a makes b the least recently used entry, so b is the one the cap removes.
        cache.get("a");
        cache.put("c", 3);
        assertEquals(Arrays.asList(1, 3), cache.values());
        // Replacing an existing key returns the old value and causes no eviction, so the size
        // stays at the cap.
        assertEquals(Integer.valueOf(3), cache.put("c", 30));
        assertEquals(2, cache.size());
    }

    @Test
    public void groomRemovesExpiredEntriesAndCountsThem() throws InterruptedException {
        assertEquals(0, new ExpiringCache<String,Integer>(SHORT_LIFE).groom());
        assertEquals(0, filled(LONG_LIFE, 0, Integer.MAX_VALUE, "a", "b").groom());

        ExpiringCache<String,Integer> cache = filled(SHORT_LIFE, 0, Integer.MAX_VALUE, "a", "b", "c");
        Thread.sleep(PAST_SHORT_LIFE);
        assertEquals(3, cache.groom());
        assertTrue(cache.isEmpty());
    }

    @Test
    public void delegateDecidesAndHearsOfEachRemoval() {
        final List<Integer> deleted = new ArrayList<Integer>();
        ExpiringCache<String,Integer> cache = new ExpiringCache<String,Integer>(LONG_LIFE, 0, 2,
            new ExpiringCache.ExpiringCacheDelegate<Integer>() {
                public boolean shouldDeleteValue(Integer value) {
                    // The delegate refuses to delete 1, so eviction passes over a.
                    return value != 1;
                }

                public void valueDeleted(Integer value) {
                    deleted.add(value);
                }
            });
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        // With a cap of 2, putting c deletes b instead of the protected a, and putting d deletes
        // c, which leaves [1, 4] and records 2 and 3.
        cache.put("d", 4);
        assertEquals(Arrays.asList(1, 4), cache.values());
        assertEquals(Arrays.asList(2, 3), deleted);
    }
}
