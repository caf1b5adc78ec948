/*
 * Shows both caches in use: an ExpiringCache with a short lifetime, a size cap and a delegate
 * that reports each removal, then a WeakExpiringCache whose keys expire in the background.
 */
import oracle.jsp.util.ExpiringCache;
import oracle.jsp.util.WeakExpiringCache;

public class CacheExample {
    public static void main(String[] args) throws InterruptedException {
        ExpiringCache<String,Integer> cache = new ExpiringCache<String,Integer>(300, 0, 3,
            new ExpiringCache.ExpiringCacheDelegate<Integer>() {
                public boolean shouldDeleteValue(Integer value) {
                    System.out.println("may delete " + value + "?");
                    return true;
                }

                public void valueDeleted(Integer value) {
                    System.out.println("deleted " + value);
                }
            });
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        System.out.println("get a: " + cache.get("a"));
        // Over the cap of 3: b is now the least recently used, so it goes.
        cache.put("d", 4);
        System.out.println("values: " + cache.values());
        Thread.sleep(700);
        System.out.println("groom removed: " + cache.groom());
        System.out.println("values: " + cache.values());

        WeakExpiringCache<String,String> weak = new WeakExpiringCache<String,String>(300);
        String first = new String("key");
        String equal = new String("key");
        System.out.println("put: " + weak.put(first, "one"));
        System.out.println("put again: " + weak.put(equal, "two"));
        System.out.println("get: " + weak.get(equal));
        System.out.println("getKey is first key: " + (weak.getKey(equal) == first));
        Thread.sleep(1500);
        System.out.println("get after lifetime: " + weak.get(equal));
    }
}
